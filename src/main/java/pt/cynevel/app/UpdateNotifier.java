/*
 * Posts one high-priority notification announcing a new version: tapping its body opens
 * MainActivity, and its Atualizar action launches UpdateInstallActivity with the APK URL. Calling
 * show again replaces the same notification because NOTIFICATION_ID is fixed.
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

/** Publishes the "new version available" notification and its intents. */
public final class UpdateNotifier {

    public static final String CHANNEL_ID = "cynevel-updates";
    public static final int NOTIFICATION_ID = 7150;

    private UpdateNotifier() { /* utility */ }

    public static void show(Context context, String latestName, String apkUrl) {
        Context appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Channels are required from Android 8.0; recreating an existing channel on each call
        // keeps the user's chosen importance and only refreshes its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Atualizações", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Avisa quando há uma versão nova da app para instalar.");
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(appContext, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct request codes 1 and 2 keep the two PendingIntents separate, and
        // FLAG_UPDATE_CURRENT makes a re-posted notification carry the latest extras, such as a
        // newer apkUrl.
        PendingIntent openPendingIntent = PendingIntent.getActivity(appContext, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent update = new Intent(appContext, UpdateInstallActivity.class);
        update.putExtra(UpdateInstallActivity.EXTRA_URL, apkUrl);
        update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Immutable PendingIntents are required from Android 12, and nothing here needs to be
        // filled in by the system.
        PendingIntent updatePendingIntent = PendingIntent.getActivity(appContext, 2, update,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = "A versão " + latestName + " está disponível.";
        Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_cynevel)
                .setColor(0xFF0F2E4D)
                .setContentTitle("Nova versão do EM Ponto")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text + " Toque em Atualizar para a instalar."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPendingIntent)
                .addAction(0, "Atualizar", updatePendingIntent)
                .build();
        // setOnlyAlertOnce keeps a re-post under the same ID from sounding again, and with
        // auto-cancel off a tap on the body leaves the notification in place.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
