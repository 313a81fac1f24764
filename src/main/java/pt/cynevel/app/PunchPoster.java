/*
 * Sends one punch to the timeclock API. post writes the punch JSON with the worker's bearer token
 * and turns the answer into a Response: the HTTP status plus, for an error, the server's error
 * code and message, and for a success, the id and status of the punch the server holds. Only
 * network failures throw; every HTTP status comes back as a Response. All members are static and
 * keep no state.
 */
package pt.cynevel.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PunchPoster {
    private static final String PUNCHES_URL = "https://timeclock.example/api/punches";

    private PunchPoster() {}

    /**
     * The server's answer. Fields the body does not carry, including every field of an empty or
     * unparsable body, are empty strings.
     */
    static final class Response {
        final int status;
        final String error;
        final String message;
        final String punchId;
        final String punchStatus;

        Response(int status, String error, String message, String punchId, String punchStatus) {
            this.status = status;
            this.error = error;
            this.message = message;
            this.punchId = punchId;
            this.punchStatus = punchStatus;
        }

        /** 201 for a new punch and 200 for one the server already held both count as posted. */
        boolean posted() {
            return status >= 200 && status < 300;
        }
    }

    /**
     * Performs blocking network I/O, so it must run off the main thread. The connect and read
     * timeouts are 15 seconds each.
     */
    static Response post(String token, String punchJson) throws Exception {
        HttpURLConnection connection = send(PUNCHES_URL, token, punchJson);
        try {
            int status = connection.getResponseCode();
            boolean posted = status >= 200 && status < 300;
            // On a non-2xx status the error body is read, as AppVersionClient does.
            InputStream stream = posted ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = parse(AppVersionClient.read(stream));
            // A success carries the stored punch; an error carries {"error", "message"}.
            return new Response(
                    status,
                    posted ? "" : json.optString("error", ""),
                    posted ? "" : json.optString("message", ""),
                    posted ? json.optString("id", "") : "",
                    posted ? json.optString("status", "") : ""
            );
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs the JSON body with the 15 second timeouts, with a bearer token when one is given, and
     * returns the connection for the caller to read and disconnect.
     */
    static HttpURLConnection send(String url, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
        return connection;
    }

    /** An empty or unparsable body reads as an empty object. */
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
