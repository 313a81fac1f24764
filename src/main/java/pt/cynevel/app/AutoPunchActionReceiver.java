/*
 * Handles the REGISTER_AUTO_PUNCH broadcast. It rebuilds the geofence event from the intent extras
 * and queues it through GeofenceBroadcastReceiver.enqueue with the given punch type forced, then
 * dismisses the matching prompt notification.
 */
package pt.cynevel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoPunchActionReceiver extends BroadcastReceiver {
    public static final String ACTION = "pt.cynevel.app.REGISTER_AUTO_PUNCH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String forcedType = intent.getStringExtra("forcedType");
        long clickedAt = intent.getLongExtra("eventAt", 0L);
        if (forcedType == null || forcedType.isEmpty() || clickedAt <= 0L) return;
        // Runs only with a non-empty forcedType and a positive eventAt; otherwise nothing is
        // queued and the prompt stays visible. Missing coordinates become NaN, and a missing
        // accuracy becomes 100.
        GeofenceBroadcastReceiver.enqueue(
                context,
                intent.getStringExtra("transition"),
                intent.getStringExtra("geofenceId"),
                intent.getDoubleExtra("lat", Double.NaN),
                intent.getDoubleExtra("lng", Double.NaN),
                intent.getDoubleExtra("accuracy", 100),
                clickedAt,
                forcedType,
                true,
                intent.getStringExtra("source"),
                intent.getStringExtra("samples")
        );
        // The prompt to dismiss is identified from the punchId extra.
        PunchNotifier.cancel(context, PunchNotifier.askNotificationId(intent.getStringExtra("punchId")));
    }
}
