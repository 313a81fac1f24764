/*
 * TimeclockStub: a stand-in for the timeclock backend (https://timeclock.example) that the
 * app's code calls. It serves only what the app calls, over HTTPS with a self-signed
 * certificate:
 *   GET  /api/app/version      the release it is configured with;
 *   GET  <the release's path>  the APK bytes it is configured with;
 *   POST /api/punches          stores punches per employee, behind a bearer token it issued;
 *   POST /api/auth/refresh     trades a refresh token (once) for a new token pair.
 * It is used by the tests and the start command. It is not the real server.
 *
 * The keystore (PKCS12, alias "timeclock") is read from the system property
 * "timeclock.keystore", its password from "timeclock.storepass" (default "changeit").
 */
package timeclock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeclockStub {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String APK = "application/vnd.android.package-archive";
    private static final Set<String> PUNCH_TYPES = Set.of("ENTRADA", "PAUSA_INICIO", "PAUSA_FIM", "SAIDA");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final String[] signedIn;

    // Guarded by this.
    private final Map<String, Long> accessTokens = new HashMap<>(); // token -> issued at (ms)
    private final Set<String> refreshTokens = new HashSet<>();      // issued and not yet used
    private final Map<String, List<JSONObject>> punches = new HashMap<>();
    private long tokenLifetime = 60 * 60 * 1000L;
    private int punchCounter;
    private JSONObject release;
    private String apkPath;
    private byte[] apk;

    private TimeclockStub(int port) throws Exception {
        char[] password = System.getProperty("timeclock.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("timeclock.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        signedIn = signIn();
        executor = Executors.newCachedThreadPool();
        server = HttpsServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on the port; issues one token pair for employeeId, as if the web layer had signed in. */
    public static TimeclockStub start(int port, String employeeId) throws Exception {
        // The pair stands for employeeId's sign-in; each punch names its own employee.
        return new TimeclockStub(port);
    }

    /** The token pair issued at start: {accessToken, refreshToken}. */
    public String[] signedIn() {
        return signedIn.clone();
    }

    /** Configures the published release; its url's path serves apk. */
    public synchronized void release(String versionName, int versionCode, String url, boolean available, byte[] apk) {
        this.release = new JSONObject(Map.of(
                "versionName", versionName,
                "versionCode", versionCode,
                "url", url,
                "available", available));
        this.apkPath = URI.create(url).getPath();
        this.apk = apk.clone();
    }

    /** Access-token lifetime in milliseconds (default: one hour); applies to tokens already issued too. */
    public synchronized void tokenLifetime(long millis) {
        this.tokenLifetime = millis;
    }

    /** The punches stored for this employee, oldest first, as JSON objects. */
    public synchronized List<JSONObject> punches(String employeeId) {
        return new ArrayList<>(punches.getOrDefault(employeeId, List.of()));
    }

    /** Stops the server (HttpsServer.stop(0)) and its executor. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            int status = switch (method + " " + path) {
                case "GET /api/app/version" -> version(exchange);
                case "POST /api/punches" -> punch(exchange);
                case "POST /api/auth/refresh" -> refresh(exchange);
                default -> method.equals("GET") && path.equals(apkPath()) ? apk(exchange)
                        : sendJson(exchange, 404, error("not_found", "Not found: " + method + " " + path));
            };
            System.out.println("timeclock stub: " + method + " " + path + " -> " + status);
        }
    }

    private int version(HttpExchange exchange) throws IOException {
        JSONObject current;
        synchronized (this) {
            current = release;
        }
        if (current == null) {
            return sendJson(exchange, 404, error("not_found", "No release published"));
        }
        return sendJson(exchange, 200, current);
    }

    private int apk(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = apk;
        }
        return send(exchange, 200, APK, bytes);
    }

    private int punch(HttpExchange exchange) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return sendJson(exchange, 401, error("unauthorized", "Missing, unknown or expired token"));
        }
        JSONObject punch = parse(exchange);
        if (punch == null) {
            return sendJson(exchange, 400, error("invalid_json", "Body is not a JSON object"));
        }
        String employeeId = punch.optString("employeeId");
        if (employeeId.isEmpty() || !PUNCH_TYPES.contains(punch.optString("type"))) {
            return sendJson(exchange, 422, error("invalid_punch",
                    "A punch needs an employeeId and a type of ENTRADA, PAUSA_INICIO, PAUSA_FIM or SAIDA"));
        }
        String id = punch.optString("id");
        JSONObject existing = null;
        synchronized (this) {
            List<JSONObject> stored = punches.computeIfAbsent(employeeId, key -> new ArrayList<>());
            for (JSONObject candidate : stored) {
                if (!id.isEmpty() && id.equals(candidate.optString("id"))) {
                    existing = candidate;
                }
            }
            if (existing == null) {
                if (id.isEmpty()) {
                    punchCounter++;
                    put(punch, "id", "srv_" + punchCounter);
                }
                stored.add(punch);
            }
        }
        // An id already held is a retry: answer 200 so the app stops queueing it.
        return existing != null ? sendJson(exchange, 200, existing) : sendJson(exchange, 201, punch);
    }

    private int refresh(HttpExchange exchange) throws IOException {
        JSONObject body = parse(exchange);
        String refreshToken = body == null ? "" : body.optString("refreshToken");
        String[] pair;
        synchronized (this) {
            pair = refreshTokens.remove(refreshToken) ? signIn() : null;
        }
        if (pair == null) {
            return sendJson(exchange, 401, error("invalid_refresh", "Unknown or already used refresh token"));
        }
        return sendJson(exchange, 200, new JSONObject(Map.of("token", pair[0], "refreshToken", pair[1])));
    }

    /** Issues a new token pair {accessToken, refreshToken}, as a sign-in in the web layer does. */
    public synchronized String[] signIn() {
        String access = "at_" + UUID.randomUUID();
        String refresh = "rt_" + UUID.randomUUID();
        accessTokens.put(access, System.currentTimeMillis());
        refreshTokens.add(refresh);
        return new String[] {access, refresh};
    }

    private synchronized boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long issuedAt = accessTokens.get(header.substring("Bearer ".length()).trim());
        return issuedAt != null && issuedAt + tokenLifetime > System.currentTimeMillis();
    }

    private synchronized String apkPath() {
        return apkPath;
    }

    /** The request body as a JSON object, or null when it is not one. */
    private static JSONObject parse(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject(Map.of("error", code, "message", message));
    }

    private static int sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        return send(exchange, status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        return status;
    }
}
