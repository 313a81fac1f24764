/*
 * Stores the punch id carried by an alert's launch intent in private preferences and hands it to
 * the WebView exactly once.
 */
package pt.cynevel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Hands the punch id carried by an alert's launch intent over to the WebView
 * the first time it asks, since the app may be a cold start with nothing
 * listening yet.
 */
public final class JustificationBridge {

    /**
     * Intent extra that capture reads the punch id from.
     */
    public static final String EXTRA_PUNCH_ID = "justifyPunchId";

    private static final String PREFS = "cynevel.justify";
    private static final String KEY = "punchId";

    private JustificationBridge() {}

    public static void capture(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String id = intent.getStringExtra(EXTRA_PUNCH_ID);
        // An intent without an id leaves any previously stored id in place.
        if (id == null || id.isEmpty()) return;

        // apply writes asynchronously; a later capture overwrites an id that was not yet consumed.
        context
            .getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, id)
            .apply();
    }

    /** Returns the pending punch id once, then forgets it. */
    public static String consume(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context
            .getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, "");
        // Only a non-empty id is removed, so consuming with nothing pending writes nothing.
        if (id != null && !id.isEmpty()) {
            prefs.edit().remove(KEY).apply();
        }
        return id == null ? "" : id;
    }
}
