/*
 * Robolectric tests of the shift watch, covering location fixes from PlayServicesStub fed through
 * ShiftWatchService into punches, the exit-confirmation state kept in GeofenceProfile, concurrent
 * profile writes, the exit sample alarm, activity diagnostics, and ShiftWindowWorker's geofence
 * resync. Each test that needs fences calls profile, which stores two 100 m fences. Positions are
 * given as metres north of f1 and turned into latitudes by lat. Punches reach TimeclockStub
 * through PunchPipelineTest.signedIn and are read after drain.
 */
package pt.cynevel.app;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.PlayServicesStub;
import timeclock.TimeclockStub;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.cynevel.app.PunchPipelineTest.drain;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Every fence and fix shares this longitude, so the distance to a fence is just the difference
     * in metres north.
     */
    private static final double LNG = -9.14;
    /** Monday 2024-03-04 10:00 in Lisbon, in the default shift, before lunch. */
    private static final long MONDAY_1000 = 1709546400000L;
    /**
     * PlayServicesStub treats each new application as a new device, so no geofences, callbacks or
     * position carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void watchServiceInTheForegroundTurnsFixesIntoAnEnterAndOneConfirmedExit() throws Exception {
        TimeclockStub stub = PunchPipelineTest.signedIn(app);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION);
        profile("emp-w-svc", aroundNow());
        // Wall-clock time, because aroundNow builds the shift window from the real clock. The
        // fixes are stamped 3, 2 and 1 s in the past so they arrive in ascending order.
        long now = System.currentTimeMillis();
        // 20 m north lies inside f1's 100 m radius. The position is set before the service starts
        // so that its one-shot getCurrentLocation sample finds it.
        move(20, now - 3000);
        // The start's one-shot sample reads the device's position: the worker is in.
        ShiftWatchService service = Robolectric.buildService(ShiftWatchService.class,
                new Intent(app, ShiftWatchService.class)).create().startCommand(0, 1).get();
        // The service must be in the foreground on the watch channel before any punch is checked.
        assertEquals(PunchNotifier.WATCH_CHANNEL_ID, shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(PlayServicesStub.activityUpdates());
        drain();
        assertEquals("ENTRADA", stub.punches("emp-w-svc").get(0).getString("type"));
        JSONObject profile = GeofenceProfile.load(app);
        assertEquals("in", profile.getJSONObject("fenceSides").getString("f1"));
        // lastInside remembers the 20 m distance from the starting sample.
        assertEquals(20, GeofenceProfile.lastInside(profile, "f1").distance, 0.01);

        // The location updates the watch requested follow the device out.
        move(130, now - 2000);
        // Both 130 m and 140 m are beyond the 100 m radius, so two outside readings arrive, as in
        // the next test where two confirm an exit.
        move(140, now - 1000);
        drain();
        // Exactly two punches: the exit is punched once even though two outside fixes arrived.
        assertEquals(2, stub.punches("emp-w-svc").size());
        assertEquals("SAIDA", stub.punches("emp-w-svc").get(1).getString("type"));
        JSONObject diag = GeofenceProfile.diag(app);
        assertEquals("confirmed", diag.getString("lastExitReason"));
        String ticks = diag.getJSONArray("sampleTicks").toString();
        assertTrue(ticks, ticks.contains("\"inside\"") && ticks.contains("\"outside\""));
    }

    @Test
    public void storedReadingsConfirmAnExitOnceAtTheCrossingNeverBeforeTheEntry() throws Exception {
        TimeclockStub stub = PunchPipelineTest.signedIn(app);
        profile("emp-w-exit", new JSONObject().put("lastPunchType", "ENTRADA")
                .put("lastPunchAt", MONDAY_1000).put("lastPunchDay", "2024-03-04"));
        // The last inside point is 80 m out at +60 s. Exit timing is measured from this point.
        GeofenceProfile.rememberLastInside(app, "f1", lat(80), LNG, 10, MONDAY_1000 + 60000, 80);
        // A single outside reading, 120 m at +120 s, leaves the exit pending.
        ShiftWatchService.ingestExitFix(app, "f1", lat(120), LNG, 10, MONDAY_1000 + 120000);
        assertTrue(GeofenceProfile.exitPending(GeofenceProfile.load(app)));
        assertEquals("pending", GeofenceProfile.diag(app).getString("lastExitReason"));
        ShiftWatchService.ingestExitFix(app, "f1", lat(130), LNG, 10, MONDAY_1000 + 180000);
        assertEquals("confirmed", GeofenceProfile.diag(app).getString("lastExitReason"));
        // Latched: a later reading, even one far out, confirms nothing more.
        ShiftWatchService.ingestExitFix(app, "f1", lat(200), LNG, 10, MONDAY_1000 + 240000);
        // The count stays at 2 because the fourth reading, at 200 m, arrives after the exit has
        // latched.
        assertEquals(2, GeofenceProfile.diag(app).getInt("lastExitReadings"));
        assertFalse(GeofenceProfile.exitPending(GeofenceProfile.load(app)));
        drain();
        assertEquals(1, stub.punches("emp-w-exit").size());
        assertEquals("SAIDA", stub.punches("emp-w-exit").get(0).getString("type"));
        // Halfway from the last inside point (80 m) to the first outside reading (120 m).
        assertEquals(MONDAY_1000 + 90000, stub.punches("emp-w-exit").get(0).getLong("eventAt"), 5);

        // In again at 10:10, after f2's last inside point: one reading 60 m out confirms alone.
        GeofenceProfile.rememberPunch(app, "ENTRADA", "2024-03-04", MONDAY_1000 + 600000);
        // f2 sits at 1000 m, so 1090 m is 90 m from its centre, inside the radius. This point is
        // recorded at +500 s, before the entry at +600 s.
        GeofenceProfile.rememberLastInside(app, "f2", lat(1090), LNG, 10, MONDAY_1000 + 500000, 90);
        // 1160 m is 160 m from f2, 60 m beyond the radius.
        ShiftWatchService.ingestExitFix(app, "f2", lat(1160), LNG, 10, MONDAY_1000 + 660000);
        drain();
        // The midpoint of +500 000 and +660 000 is +580 000, which falls before the entry, so the
        // exit is placed at the entry time of +600 000.
        assertEquals(MONDAY_1000 + 600000, stub.punches("emp-w-exit").get(1).getLong("eventAt"));
    }

    @Test
    public void insideReadingsOnTheWatchThreadLoseNoExitStateWrittenMeanwhile() throws Exception {
        profile("emp-w-race", new JSONObject());
        // The watch thread writes f1's lastInside 100 times with at = i. Meanwhile this thread
        // writes 100 distinct exitWatch keys.
        Thread watch = new Thread(() -> {
            for (int i = 1; i <= 100; i++) GeofenceProfile.rememberLastInside(app, "f1", lat(10), LNG, 10, i, 10);
        });
        watch.start();
        for (int i = 1; i <= 100; i++) {
            GeofenceProfile.saveExitWatch(app, "x" + i, true,
                    List.of(new ExitConfirmation.Reading(i, 120, 10, lat(120), LNG)));
        }
        watch.join();
        JSONObject profile = GeofenceProfile.load(app);
        // All 100 keys survive, so no lastInside write replaced the profile with a copy that was
        // missing exitWatch entries.
        assertEquals(100, profile.getJSONObject("exitWatch").length());
        assertEquals(100, GeofenceProfile.lastInside(profile, "f1").at);
    }

    @Test
    public void exitSampleAlarmWakesTheWatchForAFastSample() throws Exception {
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Scheduling a second time replaces the first alarm instead of adding another.
        ExitSampleAlarm.schedule(app, false);
        ExitSampleAlarm.schedule(app, true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's saved intent is delivered by hand, as the system would when the alarm fires.
        new ExitSampleAlarm().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        Intent started = watch(shadowOf(app).getNextStartedService());
        assertTrue(started.getBooleanExtra("sample", false) && started.getBooleanExtra("fast", false));
        ExitSampleAlarm.cancel(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void activityRecognitionBroadcastReachesTheDiagnostics() throws Exception {
        // The result travels under the extra the Play services library reads. ON_FOOT at
        // confidence 80 should show up as WALKING.
        new ActivityBroadcastReceiver().onReceive(app, new Intent(ActivityBroadcastReceiver.ACTION).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                        new DetectedActivity(DetectedActivity.ON_FOOT, 80), System.currentTimeMillis(), 1000L)));
        JSONObject diag = GeofenceProfile.diag(app);
        assertEquals("WALKING", diag.getString("lastActivity"));
        assertEquals(80, diag.getInt("lastActivityConfidence"));
    }

    @Test
    public void shiftWindowWorkerResyncsAndAnUnchangedFingerprintIsSkippedUnlessForced() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        runWorker();
        // With no profile the worker still succeeds, and it stops the watch service.
        watch(shadowOf(app).getNextStoppedService()); // no profile: no watch

        profile("emp-w-window", aroundNow());
        String fingerprint = GeofenceProfile.locationFingerprint(GeofenceProfile.load(app));
        // Storing the current fingerprint makes an unforced sync treat the registration as
        // unchanged, so no geofences are added.
        GeofenceProfile.rememberFingerprint(app, fingerprint);
        GeofenceRegistrar.sync(app, false);
        assertTrue(PlayServicesStub.geofences().isEmpty());
        // The worker forces the registration and starts the watch.
        shadowOf(app).clearStartedServices();
        runWorker();
        assertEquals(List.of("f1", "f2"), PlayServicesStub.geofences());
        // The registered fingerprint is checked through Host.await with a 5000 ms limit rather
        // than read once.
        assertTrue(Host.await(() -> fingerprint.equals(registered()), 5000));
        watch(shadowOf(app).getNextStartedService());

        // Without fine location even an unforced sync clears the registered fingerprint and
        // removes the geofences.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        GeofenceRegistrar.sync(app, false);
        assertEquals("", registered());
        assertTrue(PlayServicesStub.geofences().isEmpty());
    }

    /** A shift window around now, every day, lunch three hours later. */
    private static JSONObject aroundNow() throws Exception {
        long now = System.currentTimeMillis();
        // Lunch starts and ends at the same minute, three hours from now.
        String lunch = AutoPunchRules.hm(now + 10800000);
        // The window runs from one hour before now to two hours after, and all seven work days are
        // listed so the weekday never matters.
        return new JSONObject().put("shiftStart", AutoPunchRules.hm(now - 3600000))
                .put("shiftEnd", AutoPunchRules.hm(now + 7200000)).put("lunchStart", lunch)
                .put("lunchEnd", lunch).put("workDays", new JSONArray("[0,1,2,3,4,5,6]"));
    }

    /** Fences f1 and f2 (1000 m north of f1), both 100 m, with the given schedule fields. */
    private void profile(String employee, JSONObject fields) throws Exception {
        JSONArray fences = new JSONArray();
        // f1 is at lat(0) and f2 at lat(1000), both on LNG.
        for (int i = 0; i < 2; i++) {
            fences.put(new JSONObject().put("id", "f" + (i + 1)).put("latitude", lat(1000 * i))
                    .put("longitude", LNG).put("radiusMeters", 100));
        }
        // This puts the employee, the "auto" exit policy and the fences into the caller's fields
        // object itself, then hands it to applySync.
        GeofenceProfile.applySync(app, fields.put("employeeId", employee).put("zoneExitPolicy", "auto")
                .put("locations", fences));
    }

    /** The latitude this many metres north of f1 (111194.93 m a degree on FenceSample's sphere). */
    private static double lat(double meters) {
        // For example, lat(100) = 38.7 + 100 / 111194.93 ≈ 38.70089932.
        return 38.7 + meters / 111194.93;
    }

    /** The device, on f1's meridian this many metres north of f1. */
    private static void move(double metersNorth, long at) {
        // Each fix reports 10 m accuracy.
        PlayServicesStub.moveTo(lat(metersNorth), LNG, 10, at);
    }

    static Intent watch(Intent intent) {
        // This asserts that the started or stopped intent targets ShiftWatchService, then returns
        // the intent so the caller can check its extras.
        assertEquals(ShiftWatchService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String registered() {
        // This returns "" when no fingerprint is stored, which is what the denied-permission check
        // expects.
        return GeofenceProfile.load(app).optString("registeredFingerprint");
    }

    private void runWorker() throws Exception {
        // get() blocks until the worker finishes, and the test fails unless the result is success.
        assertEquals(ListenableWorker.Result.success(),
                TestListenableWorkerBuilder.from(app, ShiftWindowWorker.class).build().startWork().get());
    }
}
