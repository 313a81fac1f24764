/*
 * Builds and shows the notifications of the automatic punch pipeline: the ongoing one that keeps
 * the shift watch in the foreground, the prompt that asks before a punch is registered, the alert
 * for a registered punch, which opens the app on that punch's justification, and the notice that
 * the session expired. The ongoing one goes to a quiet channel and the rest to a high-importance
 * one; both channels are created before each use from Android 8.
 */
package pt.cynevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Publishes the shift-watch, punch and session notifications. */
public final class PunchNotifier {

    public static final String WATCH_CHANNEL_ID = "cynevel-watch";
    public static final String PUNCH_CHANNEL_ID = "cynevel-punches";
    public static final int REGISTERED_NOTIFICATION_ID = 7210;
    public static final int SESSION_NOTIFICATION_ID = 7220;
    /**
     * Ask prompts get ids from ASK_ID_BASE up, so they never meet UpdateNotifier's 7150, the
     * foreground 7200 or the fixed ids above.
     */
    private static final int ASK_ID_BASE = 10000;
    private static final int ASK_ID_SPAN = 1000000;

    // Request codes of the activity intents with fixed codes. UpdateNotifier uses 1 and 2, and
    // code 1 with the same MainActivity intent would be the same PendingIntent.
    private static final int OPEN_WATCH_REQUEST = 3;
    private static final int OPEN_SESSION_REQUEST = 4;
    private static final int OPEN_ASK_REQUEST = 5;

    private PunchNotifier() { /* utility */ }

    /** The ongoing notification shown while ShiftWatchService runs in the foreground. */
    public static Notification watching(Context context) {
        Context appContext = context.getApplicationContext();
        // The channel must exist before startForeground, or Android 8+ rejects the notification.
        createChannels(appContext);
        return new NotificationCompat.Builder(appContext, WATCH_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_cynevel)
                .setColor(0xFF0F2E4D)
                .setContentTitle("Picagem automática ativa")
                .setContentText("A acompanhar o turno para registar as picagens.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openApp(appContext, OPEN_WATCH_REQUEST, null))
                .build();
    }

    /**
     * Stable for a given punch id, so the prompt can be found again to dismiss it; a null id maps
     * to ASK_ID_BASE.
     */
    public static int askNotificationId(String punchId) {
        int hash = punchId == null ? 0 : punchId.hashCode();
        // Masking the sign bit keeps the remainder non-negative.
        return ASK_ID_BASE + (hash & 0x7fffffff) % ASK_ID_SPAN;
    }

    public static void cancel(Context context, int id) {
        NotificationManager manager = (NotificationManager)
                context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.cancel(id);
    }

    /**
     * Asks before registering a punch. register is the broadcast for AutoPunchActionReceiver that
     * the "Registar" action sends; it is wrapped with the prompt's own id as request code, so each
     * prompt keeps its own extras.
     */
    static void ask(Context context, String punchId, String type, Intent register) {
        Context appContext = context.getApplicationContext();
        NotificationManager manager = manager(appContext);
        if (manager == null) return;
        int id = askNotificationId(punchId);
        PendingIntent registerPendingIntent = PendingIntent.getBroadcast(appContext, id, register,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = AutoPunchRules.askMessage(type);
        Notification notification = punch(appContext, "Picagem automática", text, text)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                // Stays until answered: AutoPunchActionReceiver dismisses it after "Registar".
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(appContext, OPEN_ASK_REQUEST, null))
                .addAction(0, "Registar", registerPendingIntent)
                .build();
        manager.notify(id, notification);
    }

    /** Tells the worker a punch was registered; tapping it opens the punch's justification. */
    static void registered(Context context, String punchId, String type, long eventAt) {
        Context appContext = context.getApplicationContext();
        NotificationManager manager = manager(appContext);
        if (manager == null) return;
        String text = AutoPunchRules.registeredMessage(type, eventAt);
        // A request code per punch, so an older alert's intent keeps its own punch id.
        PendingIntent openPendingIntent = openApp(appContext, askNotificationId(punchId), punchId);
        Notification notification = punch(appContext, "Picagem registada", text,
                        text + ". Toque para justificar, se for preciso.")
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(openPendingIntent)
                .build();
        manager.notify(REGISTERED_NOTIFICATION_ID, notification);
    }

    /**
     * Shown at most once until CynevelGeofencePlugin.sync (or GeofenceProfile.clear) resets the
     * flag, so every failed background post does not ring again.
     */
    public static void sessionExpired(Context context) {
        if (GeofenceProfile.sessionNotified(context)) return;
        Context appContext = context.getApplicationContext();
        NotificationManager manager = manager(appContext);
        if (manager == null) return;
        String text = "Abra a app e volte a entrar para as picagens automáticas continuarem.";
        Notification notification = punch(appContext, "Sessão expirada", text, text)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(openApp(appContext, OPEN_SESSION_REQUEST, null))
                .build();
        manager.notify(SESSION_NOTIFICATION_ID, notification);
        GeofenceProfile.setSessionNotified(context, true);
    }

    /** A high-priority alert on the punch channel, its text expanded to bigText. */
    private static NotificationCompat.Builder punch(Context appContext, String title, String text,
            String bigText) {
        return new NotificationCompat.Builder(appContext, PUNCH_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_cynevel)
                .setColor(0xFF0F2E4D)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /** Opens MainActivity, carrying the punch id for a justification when one is given. */
    private static PendingIntent openApp(Context appContext, int requestCode, String punchId) {
        Intent open = new Intent(appContext, MainActivity.class);
        if (punchId != null) open.putExtra(JustificationBridge.EXTRA_PUNCH_ID, punchId);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(appContext, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static NotificationManager manager(Context appContext) {
        NotificationManager manager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) createChannels(appContext);
        return manager;
    }

    private static void createChannels(Context appContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel watch = new NotificationChannel(
                WATCH_CHANNEL_ID, "Acompanhamento do turno", NotificationManager.IMPORTANCE_LOW);
        watch.setDescription("Mantém a picagem automática ativa durante o turno.");
        manager.createNotificationChannel(watch);
        NotificationChannel punches = new NotificationChannel(
                PUNCH_CHANNEL_ID, "Picagens", NotificationManager.IMPORTANCE_HIGH);
        punches.setDescription("Pede confirmação das picagens, avisa quando são registadas "
                + "e quando é preciso voltar a entrar.");
        manager.createNotificationChannel(punches);
    }
}
