/*
 * Keeps a foreground location service running while a shift is watched and turns each location fix
 * into fence decisions, enter punches, last-inside points and exit confirmations. The static entry
 * points read the stored profile to decide whether to watch, arm the exit sample alarm and start
 * the service; onStartCommand repeats that check and then picks slow or fast sampling. Fixes from
 * the continuous request and from one-shot samples both arrive in onFix, which reloads the profile
 * after each stored change so that later steps see it. Exit confirmation keeps outside readings
 * per fence in the profile, and ingestExitFix needs only a Context, not the running service.
 */
package pt.cynevel.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Location-update form of the shift watch: contextual sampling plus exit fixes. All
// punch side effects pass through GeofenceBroadcastReceiver.enqueue.
public class ShiftWatchService extends Service {
    // Idle/watchful sampling. Fast mode is requested while an exit is pending or
    // when the last sample was close to the fence, so battery use stays low.
    private static final long UPDATE_INTERVAL_MS = 180000L;
    private static final long FAST_INTERVAL_MS = 30000L;
    private static final long FAST_MIN_INTERVAL_MS = 20000L;
    private static final long MIN_UPDATE_INTERVAL_MS = 120000L;
    /**
     * Fixes older than this are dropped as stale in onFix; it is twice UPDATE_INTERVAL_MS.
     */
    private static final long MAX_FIX_AGE_MS = 360000L;

    private FusedLocationProviderClient client;
    private LocationCallback callback;
    /**
     * True while a continuous location request is registered; ensureUpdates checks it so the
     * request is not registered twice, and setSampling clears it so the request can be registered
     * again with new parameters.
     */
    private boolean updatesStarted;
    /**
     * Set only after startForeground succeeds, so shutdown removes the notification only when it
     * was actually shown.
     */
    private boolean foreground;
    /**
     * setSampling always sets this together with fineSampling; either flag makes ensureUpdates
     * build the precise request.
     */
    private boolean fastUpdates;
    private boolean fineSampling;

    public static void requestSample(Context context) {
        // One-shot exit confirmation sample in fast mode; also arms the exit sample alarm.
        Context app = context.getApplicationContext();
        ExitSampleAlarm.schedule(app, true);
        // Both extras are set, so onStartCommand switches to fast sampling and also takes an
        // immediate one-shot fix.
        Intent intent = new Intent(app, ShiftWatchService.class);
        intent.putExtra("sample", true);
        intent.putExtra("fast", true);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (Exception ignored) {
            // A service-start race or a background restriction must not propagate.
        }
    }

    /**
     * Only the sample extra is sent, so the service takes one immediate fix but stays in slow
     * sampling unless an exit is already pending.
     */
    public static void requestKeepalive(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, ShiftWatchService.class);
        intent.putExtra("sample", true);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (Exception ignored) {
            // Keepalive is best effort.
        }
    }

    /**
     * Watching needs a stored profile and fine location permission. A pending exit keeps the watch
     * on even when the shift rules would end it, so the exit can still be confirmed.
     */
    static boolean shouldWatch(Context context) {
        JSONObject profile = GeofenceProfile.load(context);
        if (profile == null || !hasFineLocation(context)) return false;
        if (GeofenceProfile.exitPending(profile)) return true;
        long now = System.currentTimeMillis();
        return AutoPunchRules.shouldRunWatch(now, GeofenceProfile.snapshot(profile));
    }

    /**
     * When watching is not needed, cancels the exit sample alarm and stops the service; otherwise
     * arms the alarm in fast mode only while an exit is pending and then starts the service.
     */
    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, ShiftWatchService.class);
        if (!shouldWatch(app)) {
            ExitSampleAlarm.cancel(app);
            app.stopService(intent);
            return;
        }
        JSONObject profile = GeofenceProfile.load(app);
        ExitSampleAlarm.schedule(app, GeofenceProfile.exitPending(profile));
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (Exception ignored) {
            // Best effort; a later sync tries again.
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        client = LocationServices.getFusedLocationProviderClient(this);
        // Only the newest location of each delivered batch reaches onFix; earlier locations in the
        // same batch are ignored.
        callback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                if (result == null) return;
                onFix(result.getLastLocation());
            }
        };
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first, even when the service is about to shut down, because a
        // service launched with startForegroundService must enter the foreground promptly; the
        // location type is declared on Android 10 and later.
        try {
            Notification notification = PunchNotifier.watching(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(7200, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(7200, notification);
            }
            foreground = true;
        } catch (Exception ignored) {
            // A refused foreground start must stop cleanly.
            stopSelf();
            return START_NOT_STICKY;
        }

        JSONObject profile = GeofenceProfile.load(this);
        // The check is repeated because a sticky restart or an earlier queued start can arrive
        // after conditions have changed; shutdown then removes the notification that was just
        // shown.
        if (!shouldWatch(this)) { shutdown(); return START_NOT_STICKY; }
        // Fast sampling is chosen by the fast extra or by a pending exit; otherwise slow updates
        // run and the alarm is scheduled in slow mode.
        boolean wantsFastSampling = intent != null && intent.getBooleanExtra("fast", false);
        if (wantsFastSampling || GeofenceProfile.exitPending(profile)) {
            setSampling(true);
        } else {
            ensureUpdates();
            ExitSampleAlarm.schedule(this, false);
        }
        // A null intent comes from a sticky restart, which resumes updates without an extra
        // one-shot sample.
        if (intent != null && intent.getBooleanExtra("sample", false)) sampleNow();
        // Sticky, so the system restarts the watch after it kills the process; that restart
        // arrives with a null intent.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Activity updates are removed here, so they stop whenever the service is destroyed; a failure
     * to remove them is ignored.
     */
    @Override public void onDestroy() {
        if (client != null && callback != null) client.removeLocationUpdates(callback);
        try {
            ActivityRecognition.getClient(this).removeActivityUpdates(
                    ActivityBroadcastReceiver.pendingIntent(this));
        } catch (Exception ignored) { }
        updatesStarted = false;
        super.onDestroy();
    }

    private void ensureUpdates() {
        // Returns early when a request is already registered, so repeated calls do nothing;
        // changing the parameters needs setSampling to clear updatesStarted first.
        if (updatesStarted || client == null || callback == null || !hasFineLocation(this)) return;
        // Precise mode asks for fixes every 20 s, at most every 5 s, after 5 m of movement; idle
        // mode uses 180 s, 120 s and 20 m.
        boolean precise = fineSampling || fastUpdates;
        long interval = precise ? 20000L : UPDATE_INTERVAL_MS;
        long minInterval = precise ? 5000L : MIN_UPDATE_INTERVAL_MS;
        float minDistance = precise ? 5f : 20f;
        // A maximum update delay equal to the interval keeps batching from holding fixes back for
        // longer than one interval, and not waiting for an accurate location lets the first result
        // arrive promptly.
        LocationRequest.Builder builder =
                new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
                        .setMinUpdateIntervalMillis(minInterval)
                        .setMinUpdateDistanceMeters(minDistance)
                        .setMaxUpdateDelayMillis(interval)
                        .setWaitForAccurateLocation(false);
        // Fine granularity is requested only on Android 12 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setGranularity(Granularity.GRANULARITY_FINE);
        }
        client.requestLocationUpdates(builder.build(), callback, Looper.getMainLooper());
        // Each new registration is followed by an immediate one-shot fix, so a mode switch gets a
        // reading without waiting a full interval.
        sampleNow();
        watchActivity();
        updatesStarted = true;
    }

    private void setSampling(boolean fast) {
        // With the mode unchanged and updates running, only the alarm is refreshed, which avoids a
        // new registration on every fix.
        if (fast == fineSampling && updatesStarted) {
            ExitSampleAlarm.schedule(this, fast);
            return;
        }
        fineSampling = fast;
        fastUpdates = fast;
        // The old request is removed first because ensureUpdates would otherwise return early and
        // keep the previous intervals.
        if (client != null && callback != null && updatesStarted) {
            client.removeLocationUpdates(callback);
            updatesStarted = false;
        }
        ensureUpdates();
        ExitSampleAlarm.schedule(this, fast);
    }

    private void sampleNow() {
        if (client == null || !hasFineLocation(this)) return;
        // One-shot high-accuracy fix with no cancellation token; a null result and a failure are
        // both recorded in the sample audit with -1 for distance and accuracy.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    if (location == null) SampleAudit.record(this, "none", -1, -1);
                    else onFix(location);
                })
                .addOnFailureListener(error -> SampleAudit.record(this, "error", -1, -1));
    }

    private void watchActivity() {
        if (!hasActivityRecognition(this)) return;
        try {
            // Activity updates are requested every 120 s and delivered through
            // ActivityBroadcastReceiver's pending intent; a refused request is ignored.
            ActivityRecognition.getClient(this).requestActivityUpdates(
                    120000L, ActivityBroadcastReceiver.pendingIntent(this));
        } catch (Exception ignored) { }
    }

    private void onFix(Location location) {
        // Checks run in the order mock, stale, missing accuracy, missing profile, missing fence
        // list; each rejection records a diagnostic or an audit entry and returns before any fence
        // state changes.
        if (location == null) return;
        long now = System.currentTimeMillis();
        // Reject mock fixes before they can fabricate an exit path.
        if (isMock(location)) {
            GeofenceProfile.mergeDiag(this, diag("lastFixAt", now, "lastFixInside", "",
                    "lastFixError", "mock"));
            SampleAudit.record(this, "mock", -1, -1);
            return;
        }
        long fixAt = location.getTime();
        // A fix with a real timestamp is stale when it is older than MAX_FIX_AGE_MS or more than
        // 60 s ahead of the clock: at now = 1,000,000 ms, a fix at 600,000 ms is 400,000 ms old
        // and is rejected. A timestamp of zero or less passes this check and is replaced with now
        // further down.
        if (fixAt > 0 && (now - fixAt > MAX_FIX_AGE_MS || fixAt > now + 60000L)) {
            GeofenceProfile.mergeDiag(this, diag("lastFixAt", now, "lastFixError", "stale"));
            SampleAudit.record(this, "stale", -1, location.hasAccuracy() ? location.getAccuracy() : -1);
            return;
        }
        // The negated comparison also rejects a NaN accuracy, not only zero or negative values.
        if (!location.hasAccuracy() || !(location.getAccuracy() > 0f)) {
            GeofenceProfile.mergeDiag(this, diag("lastFixAt", now, "lastFixInside", "incerto",
                    "lastFixError", "accuracy"));
            SampleAudit.record(this, "accuracy", -1, -1);
            return;
        }
        JSONObject profile = GeofenceProfile.load(this);
        if (profile == null) { SampleAudit.record(this, "error", -1, location.getAccuracy()); return; }
        AutoPunchRules.Snapshot snapshot = GeofenceProfile.snapshot(profile);
        String day = AutoPunchRules.dateKey(now);
        // exitState means today's last punch was ENTRADA or PAUSA_FIM, and pauseState means it was
        // PAUSA_INICIO; a last punch from an earlier day sets neither.
        boolean sameDay = snapshot != null && day.equals(snapshot.lastPunchDay);
        boolean exitState = sameDay && ("ENTRADA".equals(snapshot.lastPunchType)
                || "PAUSA_FIM".equals(snapshot.lastPunchType));
        boolean pauseState = sameDay && "PAUSA_INICIO".equals(snapshot.lastPunchType);
        double accuracy = location.getAccuracy();
        JSONArray locations = profile.optJSONArray("locations");
        if (locations == null) { SampleAudit.record(this, "error", -1, accuracy); return; }
        // Fixes without a usable time are stamped with the current time.
        if (fixAt <= 0 || fixAt > now + 60000L) fixAt = now;
        String bestLocation = "";
        double bestDistance = Double.POSITIVE_INFINITY;
        double bestRadius = Double.NaN;
        boolean entered = false;
        String side = "incerto";
        // Entries with an empty id, missing coordinates or a radius that is not positive (NaN
        // included) are skipped.
        for (int i = 0; i < locations.length(); i += 1) {
            JSONObject item = locations.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            double radius = item.optDouble("radiusMeters", Double.NaN);
            double lat = item.optDouble("latitude", Double.NaN);
            double lng = item.optDouble("longitude", Double.NaN);
            if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lng) || !(radius > 0)) continue;
            double distance = FenceSample.distanceMeters(
                    location.getLatitude(), location.getLongitude(), lat, lng);
            // evaluate combines the side remembered for this fence today with the new distance and
            // accuracy, producing a settled side and possibly a transition.
            FenceSample.Decision decision = FenceSample.evaluate(
                    GeofenceProfile.fenceSide(profile, id, day, exitState),
                    distance, accuracy, radius, exitState, pauseState);
            if ("in".equals(decision.side) || "out".equals(decision.side)) {
                // After a settled in or out is stored, the profile is reloaded so that later
                // fences and later steps read the updated state; if the reload fails, the loop
                // stops and the exit step below is skipped.
                GeofenceProfile.rememberFence(this, id, decision.side, day);
                profile = GeofenceProfile.load(this);
                if (profile == null) break;
            }
            // The reported side follows the nearest fence and is classified from distance,
            // accuracy and radius alone; a null classification counts as incerto.
            String decisionSide = FenceSample.classify(distance, accuracy, radius);
            // For fences at 80 m and 300 m, the 80 m fence sets bestLocation, bestDistance, side
            // and bestRadius in either order; a farther fence leaves all four unchanged.
            if (distance < bestDistance) {
                bestDistance = distance;
                bestLocation = id;
                side = decisionSide != null ? decisionSide : "incerto";
                bestRadius = radius;
            }
            // A newly entered fence clears its exit watch and enqueues an enter.
            if ("enter".equals(decision.transition)) {
                GeofenceProfile.clearExitWatch(this, id);
                GeofenceBroadcastReceiver.enqueue(this, "enter", id, location.getLatitude(),
                        location.getLongitude(), accuracy, fixAt, "", false, "location");
                // Marks that a live enter was enqueued for this fix, which suppresses the catch-up
                // below.
                entered = true;
            }
        }
        // Only an accurate inside reading within the nearest radius becomes the last
        // inside point.
        if ("in".equals(side) && !bestLocation.isEmpty() && accuracy <= 50
                && bestDistance <= bestRadius) {
            GeofenceProfile.rememberLastInside(this, bestLocation, location.getLatitude(),
                    location.getLongitude(), accuracy, fixAt, bestDistance);
        }
        // An inside fix without a live enter transition may catch up a missed
        // ENTRADA/PAUSA_FIM.
        if (!entered && "in".equals(side) && !bestLocation.isEmpty()) {
            catchUpInside(bestLocation, location.getLatitude(), location.getLongitude(), accuracy, now);
        }
        // While working, an inside fix clears the exit watch and any other fix feeds
        // exit confirmation.
        if (profile != null && exitState && !bestLocation.isEmpty()) {
            if ("in".equals(side)) GeofenceProfile.noteFenceInside(this, bestLocation, fixAt);
            else confirmExit(bestLocation, location, fixAt);
        }
        // Distance is stored as -1 when no fence was usable, because bestDistance is then still
        // infinite.
        GeofenceProfile.mergeDiag(this, diag("lastFixAt", now, "lastFixInside", side,
                "lastFixDistance", bestDistance == Double.POSITIVE_INFINITY ? -1 : bestDistance,
                "lastFixAccuracy", accuracy, "lastFixLocationId", bestLocation, "lastFixError", ""));
        SampleAudit.record(this, sampleResult(side),
                bestDistance == Double.POSITIVE_INFINITY ? -1 : bestDistance, accuracy);
        // Stay in fast sampling while an exit is pending or the nearest fence needs
        // the finer distance filter.
        JSONObject refreshed = GeofenceProfile.load(this);
        boolean pending = refreshed != null && GeofenceProfile.exitPending(refreshed);
        // pendingStart keeps fast sampling while ExitConfirmation picks the 5 m distance filter
        // for the nearest fence; with no usable fence, bestRadius stays NaN and this is false.
        boolean pendingStart = bestRadius > 0 && bestDistance < Double.POSITIVE_INFINITY
                && ExitConfirmation.distanceFilterMeters(bestDistance, bestRadius)
                == ExitConfirmation.NEAR_EDGE_FILTER_METERS;
        // setSampling registers again only when the mode changes, so calling it on every fix does
        // not keep replacing the request.
        setSampling(pending || pendingStart);
    }

    /**
     * Enqueues a resume enter stamped with the current time rather than the fix time, and only
     * when AutoPunchRules says an enter now would be ENTRADA or PAUSA_FIM.
     */
    private void catchUpInside(String locationId, double latitude, double longitude,
            double accuracy, long now) {
        JSONObject profile = GeofenceProfile.load(this);
        // Limited to one catch-up per 120 s using the stored time of the last one: a catch-up at
        // 1,000,000 ms blocks another until 1,120,000 ms.
        if (profile == null || now - GeofenceProfile.lastCatchUpAt(profile) < 120000L) return;
        AutoPunchRules.Snapshot snapshot = GeofenceProfile.snapshot(profile);
        String type = AutoPunchRules.decide("enter", now, snapshot);
        if (!"ENTRADA".equals(type) && !"PAUSA_FIM".equals(type)) return;
        // The catch-up time is stored before enqueueing, so any inside fix in the next 120 s is
        // throttled.
        GeofenceProfile.rememberCatchUp(this, now);
        GeofenceBroadcastReceiver.enqueue(this, "enter", locationId, latitude, longitude, accuracy,
                now, type, false, "resume");
    }

    /**
     * Maps the fence side to the audit label; anything other than in or out, incerto included,
     * becomes uncertain.
     */
    private static String sampleResult(String side) {
        if ("in".equals(side)) return "inside";
        if ("out".equals(side)) return "outside";
        return "uncertain";
    }

    private void confirmExit(String locationId, Location location, long fixAt) {
        ingestExitFix(this, locationId, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), fixAt);
    }

    // Applies one exit-confirmation reading for a fence: an inside reading clears the
    // watch, outside readings accumulate until an exit can be confirmed from the last
    // inside point.
    static void ingestExitFix(Context context, String locationId, double latitude,
            double longitude, float accuracyMeters, long fixAt) {
        // The fence must exist in the stored profile with a positive radius and both coordinates;
        // otherwise the reading is dropped without a diagnostic.
        JSONObject profile = GeofenceProfile.load(context);
        JSONObject fence = GeofenceProfile.locationById(profile, locationId);
        if (fence == null) return;
        double radius = fence.optDouble("radiusMeters", Double.NaN);
        double fenceLat = fence.optDouble("latitude", Double.NaN);
        double fenceLng = fence.optDouble("longitude", Double.NaN);
        if (!(radius > 0) || Double.isNaN(fenceLat) || Double.isNaN(fenceLng)) return;
        // Readings without accuracy or worse than 50 m are not used.
        if (!(accuracyMeters > 0) || accuracyMeters > 50) {
            // The rejection still records the current stored reading count.
            GeofenceProfile.mergeDiag(context, diag("lastExitReason", "accuracy",
                    "lastExitReadings", GeofenceProfile.exitReadingCount(profile)));
            return;
        }
        double distance = FenceSample.distanceMeters(latitude, longitude, fenceLat, fenceLng);
        // An inside reading records the last inside point and notes the fence as inside at fixAt;
        // no confirmation is attempted.
        if (distance <= radius) {
            GeofenceProfile.rememberLastInside(context, locationId, latitude, longitude,
                    accuracyMeters, fixAt, distance);
            GeofenceProfile.noteFenceInside(context, locationId, fixAt);
            return;
        }
        JSONObject latest = GeofenceProfile.load(context);
        // An exit already confirmed for this fence is not confirmed again.
        if (GeofenceProfile.exitLatched(latest, locationId)) return;

        ExitConfirmation.Reading current = new ExitConfirmation.Reading(
                fixAt, distance, accuracyMeters, latitude, longitude);
        List<ExitConfirmation.Reading> existing = GeofenceProfile.exitReadings(latest, locationId);
        // A reading more than 50 m beyond the radius confirms on its own; otherwise the current
        // reading must be at least the second outside one. With a 100 m radius, a reading at 160 m
        // confirms alone, while one at 120 m needs an earlier stored reading.
        boolean clearlyOutside = distance > radius + 50.0;
        boolean confirmable = clearlyOutside || existing.size() + 1 >= 2;
        // Without a stored last inside point no crossing can be computed, so readings only
        // accumulate, with reason no-inside.
        ExitConfirmation.Reading lastInside = GeofenceProfile.lastInside(latest, locationId);
        if (lastInside != null && confirmable) {
            // The crossing is computed from the last inside point and the earliest outside
            // reading, so the exit time reflects the first departure rather than the confirming
            // reading.
            ExitConfirmation.Reading first = existing.isEmpty() ? current : existing.get(0);
            ExitConfirmation.Reading crossing = ExitConfirmation.crossing(lastInside, first, radius);
            long transitionAt = crossing.at;
            // Never place the exit before the ENTRADA/PAUSA_FIM that opened the
            // current period.
            AutoPunchRules.Snapshot snapshot = GeofenceProfile.snapshot(latest);
            // With ENTRADA at 5,000,000 ms and a computed crossing at 4,900,000 ms, the exit is
            // stamped 5,000,000 ms.
            if (snapshot != null && ("ENTRADA".equals(snapshot.lastPunchType)
                    || "PAUSA_FIM".equals(snapshot.lastPunchType))
                    && snapshot.lastPunchAt > 0 && transitionAt < snapshot.lastPunchAt) {
                transitionAt = snapshot.lastPunchAt;
            }
            // Clear and latch the watch, then enqueue the exit.
            GeofenceProfile.saveExitWatch(context, locationId, false,
                    Collections.emptyList());
            // Latching before enqueueing makes any later outside reading for this fence return at
            // the latch check instead of sending a second exit.
            GeofenceProfile.latchExit(context, locationId);
            GeofenceProfile.mergeDiag(context, diag("lastExitReason", "confirmed",
                    "lastExitReadings", existing.size() + 1));
            // The exit carries the crossing position and accuracy, the clamped transition time,
            // the confirming reading as JSON and that reading's time.
            GeofenceBroadcastReceiver.enqueue(context, "exit", locationId, crossing.latitude,
                    crossing.longitude, crossing.accuracy, transitionAt, "", false, "location",
                    samplesJson(Collections.singletonList(current)), current.at, true);
            return;
        }

        // A reading is appended only when it is newer than the last stored one, which keeps the
        // list in time order and drops duplicates and late arrivals; the watch is saved as active.
        List<ExitConfirmation.Reading> updated = new ArrayList<>(existing);
        if (updated.isEmpty() || current.at > updated.get(updated.size() - 1).at) updated.add(current);
        GeofenceProfile.saveExitWatch(context, locationId, true, updated);
        GeofenceProfile.mergeDiag(context, diag(
                "lastExitReason", lastInside == null ? "no-inside" : "pending",
                "lastExitReadings", updated.size()));
    }

    /**
     * Each reading is written with its time and whole-metre distance and accuracy; a failure
     * partway through returns the entries built so far.
     */
    private static String samplesJson(List<ExitConfirmation.Reading> readings) {
        JSONArray array = new JSONArray();
        try {
            for (ExitConfirmation.Reading reading : readings) {
                JSONObject item = new JSONObject();
                item.put("at", reading.at);
                item.put("distance", Math.round(reading.distance));
                item.put("accuracy", Math.round(reading.accuracy));
                array.put(item);
            }
        } catch (Exception ignored) { }
        return array.toString();
    }

    /**
     * Builds a JSON object from alternating key and value arguments, turning keys into strings; a
     * trailing unpaired key is ignored, so diag of a, 1, b gives only key a with value 1.
     */
    static JSONObject diag(Object... values) {
        JSONObject diagnostics = new JSONObject();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) {
                diagnostics.put(String.valueOf(values[i]), values[i + 1]);
            }
        } catch (Exception ignored) { }
        return diagnostics;
    }

    /**
     * Checks the older mock flag on every version and the newer one from Android 12 on; either one
     * marks the fix as mock.
     */
    private static boolean isMock(Location location) {
        if (location.isFromMockProvider()) return true;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && location.isMock();
    }

    /**
     * Stops location updates and the foreground state and resets both sampling flags, so a later
     * start begins in slow mode; activity updates are removed in onDestroy.
     */
    private void shutdown() {
        ExitSampleAlarm.cancel(this);
        fastUpdates = false;
        fineSampling = false;
        if (client != null && callback != null) client.removeLocationUpdates(callback);
        updatesStarted = false;
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        stopSelf();
    }

    static boolean hasFineLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Android 10, activity recognition has no runtime permission, so it is treated as
     * granted.
     */
    private static boolean hasActivityRecognition(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
