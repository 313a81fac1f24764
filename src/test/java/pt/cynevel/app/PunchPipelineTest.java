/*
 * Robolectric tests of the geofence punch pipeline, from a Play services transition to the
 * Timeclock stub. profile stores an employee with fence f1 and registers it, move places the
 * device inside or 300 m outside the fence at a given time, and drain flushes the main looper and
 * then the receiver's single-thread executor before anything is checked. The tests cover the auto
 * and ask exit policies, a failed post that is queued and later flushed, and error and refusal
 * handling, observed through the stub, notifications, stored profile fields and diag.
 */
package pt.cynevel.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.PlayServicesStub;
import timeclock.TimeclockStub;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PunchPipelineTest {
    /** Monday 2024-03-04 08:30 in Lisbon, in the default shift's arrival window. */
    private static final long MONDAY_0830 = 1709541000000L;
    /**
     * The fence id f1 and place id place-1 both come from profile, followed by the event time.
     */
    private static final String PUNCH_ID = "geo_f1_place-1_" + MONDAY_0830;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void autoEnterIsPostedRememberedNotifiedAndRelayedWhileAnExitArmsTheWatch() throws Exception {
        // The activity starts first so the plugin exists before the listener is added.
        MainActivity activity = Host.start(new Intent(app, MainActivity.class)).get();
        TimeclockStub stub = signedIn(app);
        profile("emp-pp-auto", "auto");
        Host.Web web = new Host.Web(activity);
        // A listener call stays open: each relayed event arrives as one more answer under the same
        // id.
        String listener = web.post("CynevelGeofence", "addListener", new JSONObject().put("eventName", "punchPosted"));
        web.call("CynevelGeofence", "status", null); // the listener is in place

        move(true, MONDAY_0830);
        drain();
        // Exactly one relay, and the stub received the ENTRADA under PUNCH_ID.
        assertTrue("relayed", Host.await(() -> web.answers(listener).size() == 1, 5000));
        JSONObject punch = stub.punches("emp-pp-auto").get(0);
        assertEquals("ENTRADA", punch.getString("type"));
        assertEquals(PUNCH_ID, punch.getString("id"));
        JSONObject event = web.answers(listener).get(0).getJSONObject("data");
        assertEquals("ENTRADA", event.getString("type"));
        assertEquals(MONDAY_0830, event.getLong("eventAt"));
        assertEquals("ENTRADA", stored().getString("lastPunchType"));
        Notification registered = notification(PunchNotifier.REGISTERED_NOTIFICATION_ID);
        // The registered notification states the punch type and its local time.
        assertEquals("Entrada registada às 08:30", registered.extras.get(Notification.EXTRA_TEXT).toString());
        // Tapping the notification hands PUNCH_ID on for a justification.
        assertEquals(PUNCH_ID, shadowOf(registered.contentIntent).getSavedIntent()
                .getStringExtra(JustificationBridge.EXTRA_PUNCH_ID));

        // The worker is in, so an exit would be SAIDA: unconfirmed, it only arms the exit watch.
        shadowOf(app).clearStartedServices();
        // One hour later the device is 300 m north, outside the 100 m fence.
        move(false, MONDAY_0830 + 3600000);
        drain();
        assertTrue(GeofenceProfile.exitArmed(stored(), "f1"));
        Intent sample = WatchTest.watch(shadowOf(app).getNextStartedService());
        assertTrue(sample.getBooleanExtra("sample", false) && sample.getBooleanExtra("fast", false));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // The exit armed the watch, started a fast sample, scheduled an alarm and posted nothing
        // more.
        assertEquals(1, stub.punches("emp-pp-auto").size());
    }

    @Test
    public void askPromptsOnceAndItsActionPostsTheForcedPunchAndDismissesIt() throws Exception {
        TimeclockStub stub = signedIn(app);
        profile("emp-pp-ask", "ask");
        // The prompt's notification id is derived from the punch id, so one event maps to one
        // prompt.
        int prompt = PunchNotifier.askNotificationId(PUNCH_ID);
        move(true, MONDAY_0830);
        drain();
        Notification first = notification(prompt);
        assertEquals("Registar", first.actions[0].title.toString());

        // A repeat within the debounce window (a forced registration reports the enter again),
        // and the same event again once another transition came between, prompt nothing new.
        move(true, MONDAY_0830 + 60000);
        GeofenceRegistrar.sync(app, true);
        drain();
        move(false, MONDAY_0830 + 60000);
        move(true, MONDAY_0830);
        drain();
        // No prompt exists for the later event's id, and the first prompt is the same object, so
        // it was not posted again.
        assertNull(notification(PunchNotifier.askNotificationId("geo_f1_place-1_" + (MONDAY_0830 + 60000))));
        assertSame(first, notification(prompt));
        assertTrue(stub.punches("emp-pp-ask").isEmpty());

        // The action's saved intent goes straight to the receiver, as tapping Registar would.
        new AutoPunchActionReceiver().onReceive(app, shadowOf(first.actions[0].actionIntent).getSavedIntent());
        // The prompt is dismissed at once; the post itself runs on the worker and is checked after
        // drain.
        assertNull(notification(prompt));
        drain();
        assertEquals("ENTRADA", stored().getString("lastPunchType"));
        assertEquals(1, stub.punches("emp-pp-ask").size());
        assertEquals(PUNCH_ID, stub.punches("emp-pp-ask").get(0).getString("id"));
    }

    @Test
    public void aFailedPostIsQueuedRememberedAndFlushedLater() throws Exception {
        MainActivity activity = Host.start(new Intent(app, MainActivity.class)).get();
        TimeclockStub stub = Host.stub();
        // An empty access token with a refresh token the stub does not know makes the post fail
        // and asks for a new session.
        Host.signIn(app, new String[] {"", "rt-unknown"});
        profile("emp-pp-queue", "auto");
        move(true, MONDAY_0830);
        drain();
        assertNotNull(notification(PunchNotifier.SESSION_NOTIFICATION_ID));
        assertTrue(GeofenceProfile.pendingPunches(app).contains(PUNCH_ID));
        // The punch is remembered as the last type and queued even though it never reached the
        // stub.
        assertEquals("ENTRADA", stored().getString("lastPunchType"));
        assertTrue(stub.punches("emp-pp-queue").isEmpty());

        Host.signIn(app, stub.signIn());
        // After a real sign-in the bridge flush posts the queued punch and empties the queue.
        assertTrue(new Host.Web(activity).call("CynevelGeofence", "flushPunches", null).getBoolean("success"));
        assertEquals(PUNCH_ID, stub.punches("emp-pp-queue").get(0).getString("id"));
        assertEquals("[]", GeofenceProfile.pendingPunches(app));
    }

    @Test
    public void errorsAreRecordedAndDroppedAndPermanentRefusalsNotRemembered() throws Exception {
        signedIn(app);
        profile("emp-pp-rules", "auto");
        new GeofenceBroadcastReceiver().onReceive(app,
                new Intent(GeofenceBroadcastReceiver.ACTION).putExtra("gms_error_code", 1000));
        assertEquals("error", GeofenceProfile.diag(app).getString("lastGeofenceKind"));

        // The stub answers 422 for a type it does not know.
        GeofenceBroadcastReceiver.enqueue(app, "enter", "f1", 38.7, -9.14, 12, MONDAY_0830, "INTERVALO",
                true, "geofence");
        drain();
        assertEquals(422, GeofenceProfile.diag(app).getInt("lastPostHttp"));
        assertEquals("", stored().getString("lastPunchType"));
        // A 422 refusal is recorded in diag, but the punch is neither remembered nor queued.
        assertEquals("[]", GeofenceProfile.pendingPunches(app));
    }

    static TimeclockStub signedIn(Application app) throws Exception {
        // Signs in with fresh tokens issued by the stub and returns that same stub.
        Host.signIn(app, Host.stub().signIn());
        return Host.stub();
    }

    /** Fence f1, registered with Play services as the profile's sync does. */
    private void profile(String employee, String policy) throws Exception {
        // Fine location is granted before the sync registers the fence.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        GeofenceProfile.applySync(app, new JSONObject().put("employeeId", employee).put("companyId", "co-1")
                .put("zoneExitPolicy", policy).put("locations", new JSONArray().put(new JSONObject()
                        .put("id", "f1").put("latitude", 38.7).put("longitude", -9.14)
                        .put("radiusMeters", 100).put("placeId", "place-1"))));
        GeofenceRegistrar.sync(app, false);
    }

    /** The device at f1's centre, or 300 m north of it. */
    private static void move(boolean inside, long at) {
        // 0.0027 degrees of latitude is about 300 m (0.0027 × 111 km), well outside the 100 m
        // radius; the fix accuracy is 10 m.
        PlayServicesStub.moveTo(inside ? 38.7 : 38.7027, -9.14, 10, at);
    }

    /**
     * Delivers what the main thread holds (broadcasts, Play services' answers), then waits until
     * the receiver's single worker thread has handled everything enqueued so far.
     */
    static void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // WORK is private and static, so it is read by reflection; an empty task submitted to the
        // single-thread executor runs only after every earlier task, so waiting on it up to 30 s
        // waits for them.
        Field work = GeofenceBroadcastReceiver.class.getDeclaredField("WORK");
        work.setAccessible(true);
        ((ExecutorService) work.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private JSONObject stored() {
        // The stored profile JSON, where lastPunchType and the exit-watch state are kept.
        return GeofenceProfile.load(app);
    }

    private Notification notification(int id) {
        // Returns null when no notification with this id is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }
}
