/*
 * Checks a fixed remote endpoint for the latest published release and decides whether it should
 * replace the installed build. fetch downloads and parses the release JSON, and localVersionCode
 * reads the installed version code. isNewer compares the two, and allowedApkUrl limits the
 * download link to HTTPS .apk paths on three hard-coded hosts. All members are static and keep no
 * state.
 */
package pt.cynevel.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class AppVersionClient {
    private static final String VERSION_URL = "https://timeclock.example/api/app/version";

    private AppVersionClient() {}

    /**
     * Parsed release descriptor. Fields missing from the JSON arrive as empty strings, 0 or false,
     * which makes isNewer return false.
     */
    public static final class Release {
        public final String versionName;
        public final int versionCode;
        public final String url;
        public final boolean available;

        Release(String versionName, int versionCode, String url, boolean available) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.url = url;
            this.available = available;
        }
    }

    /**
     * Performs blocking network I/O, so Android requires it to run off the main thread. The
     * connect and read timeouts are 15 seconds each.
     */
    public static Release fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(VERSION_URL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setInstanceFollowRedirects(true);
        try {
            int status = connection.getResponseCode();
            // On a non-2xx status the error stream is read first, and only then is the status
            // turned into an IllegalStateException.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = read(stream);
            if (status < 200 || status >= 300) throw new IllegalStateException("version http " + status);
            JSONObject json = new JSONObject(body);
            return new Release(
                    json.optString("versionName", ""),
                    json.optInt("versionCode", 0),
                    json.optString("url", ""),
                    json.optBoolean("available", false)
            );
        } finally {
            connection.disconnect();
        }
    }

    public static long localVersionCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 the long version code is used; older releases expose only the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * All four checks must pass. A null release, available=false, a code equal to or below the
     * local one, or a rejected URL each give false. Example: local 41 and release 42 at an https
     * .apk path on an allowed host give true.
     */
    public static boolean isNewer(Release release, long localCode) {
        return release != null
                && release.available
                && release.versionCode > localCode
                && allowedApkUrl(release.url);
    }

    /**
     * Malformed URLs, other schemes, other hosts (compared case-insensitively) and paths not
     * ending in .apk all return false. A query string is not checked, because only the path is
     * tested.
     */
    public static boolean allowedApkUrl(String raw) {
        try {
            if (raw == null || raw.isEmpty()) return false;
            URL url = new URL(raw);
            if (!"https".equalsIgnoreCase(url.getProtocol())) return false;
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            boolean allowedHost = host.equals("timeclock.example")
                    || host.equals("www.timeclock.example")
                    || host.equals("backend.timeclock.example");
            String path = url.getPath();
            return allowedHost && path != null && path.endsWith(".apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads until end of stream and decodes the bytes as UTF-8. A null stream yields an empty
     * body.
     */
    static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
