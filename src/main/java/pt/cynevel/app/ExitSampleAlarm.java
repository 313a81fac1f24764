/*
 * A one-shot AlarmManager alarm that wakes the shift watch again, and the receiver it fires.
 * schedule arms it in fast mode while an exit is pending and in slow mode otherwise, replacing any
 * earlier alarm because both modes share one PendingIntent; cancel removes it. When it fires,
 * onReceive asks ShiftWatchService for a fast sample or a keepalive, and the service arms the next
 * alarm. The alarm is inexact but allowed while idle, so no exact-alarm permission is needed. The
 * receiver is declared, not exported, in the manifest.
 */
package pt.cynevel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ExitSampleAlarm extends BroadcastReceiver {
    public static final String ACTION = "pt.cynevel.app.EXIT_SAMPLE";
    private static final String EXTRA_FAST = "fast";
    private static final int REQUEST_CODE = 7201;
    /** Matches ShiftWatchService's FAST_INTERVAL_MS. */
    private static final long FAST_DELAY_MS = 30000L;
    /**
     * Longer than the idle update interval (180 s): each processed fix re-arms the alarm, so it
     * fires only after no fix has arrived for this long, for example while the worker stands
     * still.
     */
    private static final long SLOW_DELAY_MS = 300000L;

    public static void schedule(Context context, boolean fast) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        Intent intent = intent(context);
        intent.putExtra(EXTRA_FAST, fast);
        // FLAG_UPDATE_CURRENT swaps in the new fast extra; the extra does not take part in intent
        // matching, so the same PendingIntent is reused and setting it replaces the earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = SystemClock.elapsedRealtime() + (fast ? FAST_DELAY_MS : SLOW_DELAY_MS);
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending);
    }

    public static void cancel(Context context) {
        // FLAG_IMMUTABLE must match the flags used in schedule, or the lookup misses the existing
        // PendingIntent; FLAG_NO_CREATE returns null when nothing is scheduled.
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent(context),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) return;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(pending);
        pending.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_FAST, false)) {
            ShiftWatchService.requestSample(context);
        } else {
            ShiftWatchService.requestKeepalive(context);
        }
    }

    private static Intent intent(Context context) {
        Intent intent = new Intent(context, ExitSampleAlarm.class);
        intent.setAction(ACTION);
        return intent;
    }
}
