/*
 * Drives the CynevelGeofence plugin the way the web layer would, through Host.Web posting bridge
 * messages to a MainActivity started under Robolectric, with the stub backend and PlayServicesStub
 * standing in for the network and Play services. Each test seeds state straight through
 * GeofenceProfile or PendingPunches, calls plugin methods, then checks the stored profile,
 * registered geofences, notifications, started or stopped services and the answers the bridge
 * sends back. The helpers ok, profile and punch build the inputs and unwrap the answers.
 */
package pt.cynevel.app;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.PlayServicesStub;
import timeclock.TimeclockStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofencePluginTest {
    private static final String GEO = "CynevelGeofence";
    /**
     * Fixed epoch milliseconds used as the punch time; AT + 60000 is one minute later.
     */
    private static final long AT = 1741000000000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncMergesProfileRegistersFlushesWakesWatchAndAnswersStatus() throws Exception {
        // Both grants are needed for the status answer to report fine and background as true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Host.Web web = start();
        TimeclockStub stub = Host.stub();
        // Stores a token pair the stub accepts, so the flush started by the sync can post and
        // tokenPresent is true.
        Host.signIn(app, stub.signIn());
        String emp = "emp-geo-sync";
        // The service's own state: a later punch than the app knows.
        GeofenceProfile.applySync(app, profile(emp));
        // The app later syncs a SAIDA at AT, one minute earlier, so the merge must keep this
        // ENTRADA at AT + 60000 while still taking the app's shiftEnd.
        GeofenceProfile.rememberPunch(app, "ENTRADA", "2025-03-03", AT + 60000);
        PendingPunches.add(app, punch("gs-1", emp, "ENTRADA", "2025-03-03 08:30:00"));
        // Drops services started during setup, so the check at the end only sees services the sync
        // started.
        shadowOf(app).clearStartedServices();

        // The synced profile changes shiftEnd from 18:00 to 19:00 and carries the older SAIDA
        // punch.
        JSONObject status = ok(web.call(GEO, "sync", profile(emp).put("shiftEnd", "19:00")
                .put("lastPunchType", "SAIDA").put("lastPunchDay", "2025-03-03").put("lastPunchAt", AT)));

        JSONObject stored = GeofenceProfile.load(app);
        assertEquals("19:00", stored.getString("shiftEnd"));
        assertEquals("ENTRADA", stored.getString("lastPunchType"));
        assertEquals(AT + 60000, stored.getLong("lastPunchAt"));
        // loc-1 is the single office location in the profile.
        assertEquals(List.of("loc-1"), PlayServicesStub.geofences());
        assertTrue(status.getBoolean("playServices"));
        assertTrue(status.getBoolean("fine"));
        assertTrue(status.getBoolean("background"));
        assertTrue(status.getBoolean("tokenPresent"));
        assertEquals("1.4.1", status.getString("versionName"));
        // The queued punch is flushed in the background, so the test waits up to 10 seconds for
        // the stub to hold it and the queue to read as an empty array.
        assertTrue(Host.await(() -> stub.punches(emp).size() == 1
                && "[]".equals(GeofenceProfile.pendingPunches(app)), 10000));
        // The sync must have started ShiftWatchService with the sample extra set.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(intent -> intent.getBooleanExtra("sample", false)
                && ShiftWatchService.class.getName().equals(intent.getComponent().getClassName())));
    }

    @Test
    public void sessionEndedNotifiesOnceUntilTheNextSync() throws Exception {
        Host.Web web = start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ok(web.call(GEO, "sessionEnded", null));
        assertNotNull(shadowOf(notifications).getNotification(PunchNotifier.SESSION_NOTIFICATION_ID));
        notifications.cancel(PunchNotifier.SESSION_NOTIFICATION_ID);
        // After the notification is cancelled, a second sessionEnded must not post it again.
        ok(web.call(GEO, "sessionEnded", null));
        assertNull(shadowOf(notifications).getNotification(PunchNotifier.SESSION_NOTIFICATION_ID));

        // A sync re-arms the session notification, so the next sessionEnded posts it again.
        ok(web.call(GEO, "sync", profile("emp-geo-session")));
        ok(web.call(GEO, "sessionEnded", null));
        assertNotNull(shadowOf(notifications).getNotification(PunchNotifier.SESSION_NOTIFICATION_ID));
    }

    @Test
    public void flushPunchesResolvesAfterTheQueueWasPosted() throws Exception {
        Host.Web web = start();
        TimeclockStub stub = Host.stub();
        Host.signIn(app, stub.signIn());
        String emp = "emp-geo-flush";
        GeofenceProfile.applySync(app, profile(emp));
        PendingPunches.add(app, punch("gf-1", emp, "ENTRADA", "2025-03-03 08:30:00"));
        PendingPunches.add(app, punch("gf-2", emp, "SAIDA", "2025-03-03 18:00:00"));

        // The call answers only after the queue was posted, so the assertions below need no
        // waiting.
        ok(web.call(GEO, "flushPunches", null));

        List<String> sent = new ArrayList<>();
        stub.punches(emp).forEach(punch -> sent.add(punch.optString("id")));
        // The stub must receive the punches in the order they were queued.
        assertEquals(List.of("gf-1", "gf-2"), sent);
        assertEquals("[]", GeofenceProfile.pendingPunches(app));
    }

    @Test
    public void clearForgetsTheProfileUnregistersAndStopsTheWatch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.Web web = start();
        ok(web.call(GEO, "sync", profile("emp-geo-clear")));
        // Lets the registration result reach the plugin before status reads the registered flag.
        shadowOf(Looper.getMainLooper()).idle(); // Play services' answer
        assertTrue(ok(web.call(GEO, "status", null)).getBoolean("registered"));
        // Drains the stops queued during startup, so the stop read at the end belongs to the
        // clear.
        while (shadowOf(app).getNextStoppedService() != null) {
            // drop the stops of the start
        }

        ok(web.call(GEO, "clear", null));

        assertNull(GeofenceProfile.load(app));
        assertTrue(PlayServicesStub.geofences().isEmpty());
        assertFalse(ok(web.call(GEO, "status", null)).getBoolean("registered"));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ShiftWatchService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void rememberPunchMirrorsItAndDropPunchVoidsItForLaterSyncs() throws Exception {
        Host.Web web = start();
        String emp = "emp-geo-punch";
        GeofenceProfile.applySync(app, profile(emp));
        JSONObject punch = new JSONObject().put("type", "ENTRADA").put("day", "2025-03-03").put("at", AT);

        ok(web.call(GEO, "rememberPunch", punch));
        JSONObject stored = GeofenceProfile.load(app);
        assertEquals("ENTRADA", stored.getString("lastPunchType"));
        assertEquals("2025-03-03", stored.getString("lastPunchDay"));
        assertEquals(AT, stored.getLong("lastPunchAt"));

        ok(web.call(GEO, "dropPunch", new JSONObject().put("at", AT)));
        // dropPunch with the matching time resets lastPunchAt to 0.
        assertEquals(0, GeofenceProfile.load(app).getLong("lastPunchAt"));
        // A later sync that carries the dropped punch must not bring it back: its type stays empty
        // and its time stays 0.
        ok(web.call(GEO, "sync", profile(emp).put("lastPunchType", "ENTRADA")
                .put("lastPunchDay", "2025-03-03").put("lastPunchAt", AT)));
        stored = GeofenceProfile.load(app);
        assertEquals(0, stored.getLong("lastPunchAt"));
        assertEquals("", stored.getString("lastPunchType"));
    }

    @Test
    public void statusAndDiagnosticsReportTheStoredDiagnostics() throws Exception {
        Host.Web web = start();
        JSONArray ticks = new JSONArray().put(new JSONObject().put("at", AT).put("result", "inside"));
        // Seeds the diagnostics directly instead of producing them through real samples and posts.
        GeofenceProfile.mergeDiag(app, new JSONObject().put("lastPostHttp", 201).put("sampleTicks", ticks));

        JSONObject status = ok(web.call(GEO, "status", null));
        assertEquals(201, status.getInt("lastPostHttp"));
        // sampleTicks come back serialized as a JSON string rather than as an array.
        assertEquals(ticks.toString(), status.getString("sampleTicksJson"));
        // With no fix stored, the distance is reported as -1.
        assertEquals(-1, status.getDouble("lastFixDistance"), 0);
        // diagnostics must answer with exactly the same object as status.
        assertEquals(status.toString(), ok(web.call(GEO, "diagnostics", null)).toString());
    }

    @Test
    public void requestActivityWhenGrantedAndBatteryExemptionOpensSettings() throws Exception {
        // Granting the permission beforehand lets requestActivity answer granted without
        // prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Host.Web web = start();
        assertTrue(ok(web.call(GEO, "requestActivity", null)).getBoolean("granted"));

        // The app is not exempt here, so the plugin answers false and opens the system request
        // screen for this package.
        assertFalse(ok(web.call(GEO, "requestBatteryExemption", null)).getBoolean("unrestricted"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:pt.cynevel.app", settings.getDataString());
    }

    @Test
    public void punchPostedBroadcastReachesTheListener() throws Exception {
        Host.Web web = start();
        // post is used instead of call because the listener answers once per event, collected
        // under its callback id.
        String listener = web.post(GEO, "addListener", new JSONObject().put("eventName", "punchPosted"));
        // Plugin calls are handled in order, so once status has answered the listener is
        // registered.
        ok(web.call(GEO, "status", null)); // plugin calls run in order: the listener is in place

        app.sendBroadcast(new Intent(GeofenceProfile.PUNCH_POSTED).setPackage(app.getPackageName())
                .putExtra("type", "SAIDA").putExtra("eventAt", AT));

        // The broadcast reaches the plugin through the main looper, which await keeps running.
        assertTrue(Host.await(() -> !web.answers(listener).isEmpty(), 5000));
        JSONObject event = ok(web.answers(listener).get(0));
        assertEquals("SAIDA", event.getString("type"));
        assertEquals(AT, event.getLong("eventAt"));
    }

    private Host.Web start() throws Exception {
        // start returns the activity controller, and get hands over the MainActivity the bridge
        // belongs to.
        return new Host.Web(Host.start(new Intent(app, MainActivity.class)).get());
    }

    /**
     * A failed call fails the test with the whole answer as its message; a success without data
     * reads as an empty object.
     */
    private static JSONObject ok(JSONObject answer) throws JSONException {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }

    /**
     * A profile with one office location of 150 m radius, auto exit policy and a 09:00 to 18:00
     * shift, which tests extend with put.
     */
    static JSONObject profile(String employee) throws JSONException {
        JSONObject office = new JSONObject().put("id", "loc-1").put("latitude", 38.7223)
                .put("longitude", -9.1393).put("radiusMeters", 150);
        return new JSONObject().put("employeeId", employee).put("companyId", "co-1")
                .put("zoneExitPolicy", "auto").put("shiftStart", "09:00").put("shiftEnd", "18:00")
                .put("locations", new JSONArray().put(office));
    }

    /**
     * A punch serialized the way PendingPunches.add receives it.
     */
    static String punch(String id, String employee, String type, String dateFormatted) throws JSONException {
        return new JSONObject().put("id", id).put("employeeId", employee).put("companyId", "co-1")
                .put("type", type).put("dateFormatted", dateFormatted).toString();
    }
}
