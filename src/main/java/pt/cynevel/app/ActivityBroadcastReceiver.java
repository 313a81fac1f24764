/*
 * Receives activity-recognition broadcasts and records the most probable activity, its confidence
 * and the receipt time as diagnostics merged through GeofenceProfile.mergeDiag. pendingIntent
 * builds the broadcast target that a caller registers for activity updates. onReceive handles each
 * delivery, and name turns the activity type into a text label.
 */
package pt.cynevel.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;

public class ActivityBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "pt.cynevel.app.ACTIVITY";

    /**
     * Request code 7 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent for this action. From
     * API 31 it is made mutable so the sender can attach the recognition result extras.
     */
    public static PendingIntent pendingIntent(Context context) {
        Intent i = new Intent(context, ActivityBroadcastReceiver.class);
        i.setAction(ACTION);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 7, i, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a recognition result, including a bare one for this action, is
        // ignored.
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) return;
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) return;
        DetectedActivity activity = result.getMostProbableActivity();
        JSONObject diag = new JSONObject();
        // Any failure while building or merging the diagnostics is swallowed, so a bad update
        // never crashes the receiver.
        try {
            diag.put("lastActivity", name(activity.getType()));
            diag.put("lastActivityConfidence", activity.getConfidence());
            diag.put("lastActivityAt", System.currentTimeMillis());
            GeofenceProfile.mergeDiag(context, diag);
        } catch (Exception ignored) {}
    }

    private static String name(int type) {
        if (type == DetectedActivity.STILL) return "STILL";
        // ON_FOOT is reported as WALKING. Any type not listed, including DetectedActivity.UNKNOWN
        // itself, yields UNKNOWN.
        if (type == DetectedActivity.WALKING || type == DetectedActivity.ON_FOOT) return "WALKING";
        if (type == DetectedActivity.ON_BICYCLE) return "ON_BICYCLE";
        if (type == DetectedActivity.IN_VEHICLE) return "IN_VEHICLE";
        if (type == DetectedActivity.RUNNING) return "RUNNING";
        if (type == DetectedActivity.TILTING) return "TILTING";
        return "UNKNOWN";
    }
}
