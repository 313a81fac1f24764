/*
 * Keeps the worker's API session usable from the background. ensure accepts a stored access token
 * as it is and otherwise refreshes; refresh trades the stored refresh token for a new token pair
 * and stores it through GeofenceProfile. A refused or missing refresh token clears both tokens,
 * because the session is gone until the worker signs in again; network errors and server failures
 * leave the tokens alone so a later attempt can try again.
 */
package pt.cynevel.app;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

final class SessionRefresh {
    private static final String REFRESH_URL = "https://timeclock.example/api/auth/refresh";

    private SessionRefresh() {}

    enum Outcome {
        /** An access token is stored; a refusal of it shows up later as a 401. */
        CURRENT,
        /** A new token pair was stored. */
        RENEWED,
        /** The refresh could not be settled now (network error or any other status). */
        TRANSIENT,
        /** The session is gone and the tokens were cleared; the worker has to sign in again. */
        EXPIRED
    }

    static Outcome ensure(Context context) {
        if (GeofenceProfile.token(context) != null) return Outcome.CURRENT;
        return refresh(context);
    }

    /**
     * Performs blocking network I/O, so it must run off the main thread. Synchronized because the
     * pending-punch flush and the punch worker run on different threads: with a rotating refresh
     * token, two refreshes racing on the same token would make the second one look refused and
     * clear the pair the first one had just stored.
     */
    static synchronized Outcome refresh(Context context) {
        String refreshToken = GeofenceProfile.refreshToken(context);
        if (refreshToken == null) {
            GeofenceProfile.clearTokens(context);
            return Outcome.EXPIRED;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("refreshToken", refreshToken);
            HttpURLConnection connection =
                    PunchPoster.send(REFRESH_URL, null, request.toString());
            try {
                int status = connection.getResponseCode();
                InputStream stream = status >= 200 && status < 300
                        ? connection.getInputStream() : connection.getErrorStream();
                String body = AppVersionClient.read(stream);
                if (status >= 200 && status < 300) {
                    // An unparsable body throws here and counts as TRANSIENT below.
                    JSONObject json = new JSONObject(body);
                    GeofenceProfile.saveTokens(context, json.optString("token"),
                            json.optString("refreshToken"));
                    return Outcome.RENEWED;
                }
                if (status == 400 || status == 401 || status == 403) {
                    GeofenceProfile.clearTokens(context);
                    return Outcome.EXPIRED;
                }
                return Outcome.TRANSIENT;
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            return Outcome.TRANSIENT;
        }
    }
}
