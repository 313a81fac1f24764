/*
 * Robolectric tests of the CynevelUpdate plugin, the update notification, the download screen and
 * UpdateCheckWorker, all against releases published on the Timeclock stub. check compares the
 * published release with the installed versionName, notifyUpdate validates the URL and version
 * before showing a notification, and that notification's action (or the install call) starts
 * UpdateInstallActivity. install runs that screen to completion, and its outcome is read from the
 * installer intent it starts, its progress bar or a toast.
 */
package pt.cynevel.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * An https URL on the stub's host that ends in .apk, the only shape notifyUpdate and install
     * accept in these tests.
     */
    private static final String APK_URL = "https://timeclock.example/downloads/app-42.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * A zip archive whose only entry is AndroidManifest.xml, filled with 20000 zero bytes; the
     * screen treats it as an APK, unlike the HTML body used below.
     */
    private static byte[] apk() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[20000]);
        }
        return bytes.toByteArray();
    }

    private static JSONObject update(String url, String versionName) throws Exception {
        return new JSONObject().put("url", url).put("versionName", versionName);
    }

    /** Runs the download screen as Android would start it, until it finishes. */
    private UpdateInstallActivity install(Intent intent) throws Exception {
        // With the unknown-sources grant the screen downloads right away instead of asking for the
        // grant.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateInstallActivity activity = Robolectric.buildActivity(UpdateInstallActivity.class, intent).setup().get();
        // The screen finishes itself when the download succeeds or fails; this waits up to 20 s
        // for that.
        assertTrue(Host.await(activity::isFinishing, 20000));
        return activity;
    }

    @Test
    public void checkComparesThePublishedReleaseWithTheInstalledVersion() throws Exception {
        Host.Web web = new Host.Web(Host.start(new Intent()).get());
        Host.stub().release("1.4.2", 42, APK_URL, true, apk());
        JSONObject data = web.call("CynevelUpdate", "check", null).getJSONObject("data");
        // Worked case: 1.4.2 published against the installed 1.4.1 is newer, and check passes the
        // release fields through.
        assertTrue(data.getBoolean("newer"));
        assertEquals("1.4.2", data.getString("versionName"));
        assertEquals(42, data.getInt("versionCode"));
        assertEquals(APK_URL, data.getString("url"));

        Host.stub().release("1.4.1", 41, APK_URL, true, apk());
        // Publishing the installed version itself gives newer as false.
        assertFalse(web.call("CynevelUpdate", "check", null).getJSONObject("data").getBoolean("newer"));
    }

    @Test
    public void notifyUpdateShowsTheNotificationWhoseActionDownloadsAndOpensTheInstaller() throws Exception {
        Host.stub().release("1.4.1", 41, APK_URL, true, apk());
        Host.Web web = new Host.Web(Host.start(new Intent()).get());
        // Refused in turn: an http scheme, a foreign host, a non-.apk path and an empty
        // versionName.
        for (JSONObject bad : new JSONObject[] {update("http://timeclock.example/a.apk", "2"),
                update("https://evil.example/a.apk", "2"), update("https://timeclock.example/a.zip", "2"),
                update(APK_URL, "")}) {
            assertFalse(bad.toString(), web.call("CynevelUpdate", "notifyUpdate", bad).getBoolean("success"));
        }
        // None of the refused payloads showed a notification.
        assertTrue(notifications.getAllNotifications().isEmpty());

        assertTrue(web.call("CynevelUpdate", "notifyUpdate", update(APK_URL, "1.4.2")).getBoolean("success"));
        Notification shown = notifications.getNotification(UpdateNotifier.NOTIFICATION_ID);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1.4.2"));
        assertEquals("Atualizar", shown.actions[0].title.toString());
        Intent action = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(UpdateInstallActivity.class.getName(), action.getComponent().getClassName());
        // The Atualizar action opens the download screen with the release URL as an extra.
        assertEquals(APK_URL, action.getStringExtra(UpdateInstallActivity.EXTRA_URL));

        UpdateInstallActivity activity = install(action);
        // The progress bar ends at 100 once the download completes.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.update_progress)).getProgress());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("pt.cynevel.app.fileprovider", installer.getData().getAuthority());
        // The APK is handed to the installer as a content URI from the app's FileProvider, with
        // read permission granted to the receiving app.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installStartsTheDownloadScreenWhichRefusesAFileThatIsNotAnApk() throws Exception {
        Host.stub().release("1.4.1", 41, APK_URL, true, "<html>not found</html>".getBytes());
        Host.Web web = new Host.Web(Host.start(new Intent()).get());
        shadowOf(app).clearNextStartedActivities();
        // An http URL is refused before any screen starts.
        JSONObject refused = web.call("CynevelUpdate", "install", update("http://timeclock.example/a.apk", ""));
        assertFalse(refused.getBoolean("success"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(web.call("CynevelUpdate", "install", update(APK_URL, "")).getBoolean("success"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateInstallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APK_URL, started.getStringExtra(UpdateInstallActivity.EXTRA_URL));

        UpdateInstallActivity activity = install(started);
        // The HTML body is refused: no installer starts and a toast reports the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Não foi possível transferir a atualização. Tente novamente.",
                ShadowToast.getTextOfLatestToast());

        // Without the unknown-sources grant it asks for it first and downloads nothing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateInstallActivity asking = Robolectric.buildActivity(UpdateInstallActivity.class, started).setup().get();
        // The same intent without the grant opens the unknown-sources settings screen for a result
        // and stays open waiting for it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(asking).getNextStartedActivityForResult().intent.getAction());
        assertFalse(asking.isFinishing());
    }

    private ListenableWorker.Result check() {
        // Runs the worker synchronously on the test thread and returns its result.
        return TestListenableWorkerBuilder.from(app, UpdateCheckWorker.class).build().doWork();
    }

    @Test
    public void updateCheckWorkerNotifiesOnlyANewerRelease() throws Exception {
        Host.stub().release("1.4.1", 41, APK_URL, true, apk());
        assertEquals(ListenableWorker.Result.success(), check());
        // The same version as the installed one is a success that shows no notification.
        assertTrue(notifications.getAllNotifications().isEmpty());

        Host.stub().release("1.4.2", 42, APK_URL, true, apk());
        assertEquals(ListenableWorker.Result.success(), check());
        Notification shown = notifications.getNotification(UpdateNotifier.NOTIFICATION_ID);
        // A newer release is still a success and shows the update notification naming 1.4.2.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1.4.2"));
    }
}
