/*
 * Receives the geofence transitions that GeofenceRegistrar registers with Play services and is the
 * single path for every punch side effect. onReceive records an error or an unknown transition in
 * the diagnostics and drops it, and turns each triggering geofence into an enqueue. enqueue hands
 * the event to a single background thread, which drops it without a profile or as a repeat of the
 * remembered transition, turns an unconfirmed exit into an exit watch for ShiftWatchService,
 * decides the punch type, and then either asks the worker first or posts the punch, queueing it in
 * PendingPunches when it cannot be delivered now.
 */
package pt.cynevel.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "pt.cynevel.app.GEOFENCE";

    // Runs queued events one at a time, in the order they were enqueued, off the caller's thread.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Request code 8 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent for this action. From
     * API 31 it is made mutable so Play services can attach the geofencing event extras.
     */
    public static PendingIntent pendingIntent(Context context) {
        Intent i = new Intent(context, GeofenceBroadcastReceiver.class);
        i.setAction(ACTION);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 8, i, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent gives null for a null intent or one without a geofencing event.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) return;
        long now = System.currentTimeMillis();
        if (event.hasError()) {
            GeofenceProfile.mergeDiag(context, ShiftWatchService.diag("lastGeofenceKind", "error",
                    "lastGeofenceAt", now, "lastGeofenceId", "",
                    "lastGeofenceDropped", "error " + event.getErrorCode()));
            return;
        }
        List<Geofence> fences = event.getTriggeringGeofences();
        int code = event.getGeofenceTransition();
        String transition = null;
        if (code == Geofence.GEOFENCE_TRANSITION_ENTER
                || code == Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = "enter";
        } else if (code == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = "exit";
        }
        if (transition == null) {
            String id = fences == null || fences.isEmpty() ? "" : fences.get(0).getRequestId();
            GeofenceProfile.mergeDiag(context, ShiftWatchService.diag("lastGeofenceKind", "unknown",
                    "lastGeofenceAt", now, "lastGeofenceId", id,
                    "lastGeofenceDropped", "transition " + code));
            return;
        }
        if (fences == null) return;
        // The triggering location may be absent: coordinates then become NaN and accuracy 100, as
        // in AutoPunchActionReceiver, and the event is stamped with the receipt time.
        Location location = event.getTriggeringLocation();
        double latitude = location == null ? Double.NaN : location.getLatitude();
        double longitude = location == null ? Double.NaN : location.getLongitude();
        double accuracy = location != null && location.hasAccuracy() ? location.getAccuracy() : 100;
        long eventAt = location != null && location.getTime() > 0 ? location.getTime() : now;
        for (Geofence fence : fences) {
            enqueue(context, transition, fence.getRequestId(), latitude, longitude, accuracy,
                    eventAt, "", false, "geofence");
        }
    }

    public static void enqueue(Context context, String transition, String geofenceId,
            double latitude, double longitude, double accuracy, long eventAt, String forcedType,
            boolean forced, String source) {
        enqueue(context, transition, geofenceId, latitude, longitude, accuracy, eventAt,
                forcedType, forced, source, null, 0L, false);
    }

    public static void enqueue(Context context, String transition, String geofenceId,
            double latitude, double longitude, double accuracy, long eventAt, String forcedType,
            boolean forced, String source, String samples) {
        enqueue(context, transition, geofenceId, latitude, longitude, accuracy, eventAt,
                forcedType, forced, source, samples, 0L, false);
    }

    /**
     * exitConfirmed marks an exit that ShiftWatchService already confirmed from fixes. sampleAt is
     * not read: the confirming reading's time already travels inside samples.
     */
    public static void enqueue(Context context, String transition, String geofenceId,
            double latitude, double longitude, double accuracy, long eventAt, String forcedType,
            boolean forced, String source, String samples, long sampleAt, boolean exitConfirmed) {
        // The application context is captured so the queued task does not hold a receiver or
        // service context.
        final Context app = context.getApplicationContext();
        WORK.execute(() -> handle(app, transition, geofenceId, latitude, longitude, accuracy,
                eventAt, forcedType, forced, source, samples, exitConfirmed));
    }

    private static void handle(Context context, String transition, String geofenceId,
            double latitude, double longitude, double accuracy, long eventAt, String forcedType,
            boolean forced, String source, String samples, boolean exitConfirmed) {
        try {
            JSONObject profile = GeofenceProfile.load(context);
            if (profile == null) {
                GeofenceProfile.mergeDiag(context,
                        ShiftWatchService.diag("lastGeofenceDropped", "no-profile"));
                return;
            }

            // The key names the fence and the direction, so an enter never debounces an exit.
            String key = geofenceId + ":" + transition;
            if (!forced && !exitConfirmed && AutoPunchRules.sameTransitionDebounced(
                    profile.optString("lastTransitionKey"), profile.optLong("lastTransitionAt"),
                    key, eventAt)) {
                return;
            }
            GeofenceProfile.rememberTransition(context, key, eventAt);

            // A hardware exit is only a hint: ShiftWatchService confirms it from real fixes
            // (ingestExitFix) and enqueues the confirmed exit back here.
            if ("exit".equals(transition) && !forced && !exitConfirmed) {
                GeofenceProfile.armExit(context, geofenceId, eventAt);
                ShiftWatchService.requestSample(context);
                return;
            }

            String type = forcedType != null && !forcedType.isEmpty()
                    ? forcedType
                    : AutoPunchRules.decide(transition, eventAt, GeofenceProfile.snapshot(profile));
            if (type == null) return;

            JSONObject location = GeofenceProfile.locationById(profile, geofenceId);
            // isNull first, because optString turns a JSON null into the text "null".
            String placeId = location == null || location.isNull("placeId")
                    ? "" : location.optString("placeId");
            String punchId = AutoPunchRules.punchId(geofenceId,
                    placeId.isEmpty() ? null : placeId, eventAt);

            // applySync stores anything but "auto" as "ask", so a missing policy asks too.
            if ("ask".equals(profile.optString("zoneExitPolicy", "ask")) && !forced) {
                if (GeofenceProfile.alreadyNotified(context, punchId)) return;
                GeofenceProfile.rememberNotified(context, punchId);
                PunchNotifier.ask(context, punchId, type, registerIntent(context, punchId, type,
                        transition, geofenceId, latitude, longitude, accuracy, eventAt, source,
                        samples));
                return;
            }

            post(context, profile, punchId, type, geofenceId, latitude, longitude, accuracy,
                    eventAt, source, samples);
        } catch (Exception ignored) {
            // An exception escaping this thread would crash the app; the event is lost instead.
        }
    }

    /**
     * The broadcast behind the prompt's "Registar" action. It carries everything
     * AutoPunchActionReceiver reads, so the tap comes back through enqueue forced with the decided
     * type and the original event time, which yields the same punch id.
     */
    private static Intent registerIntent(Context context, String punchId, String type,
            String transition, String geofenceId, double latitude, double longitude,
            double accuracy, long eventAt, String source, String samples) {
        Intent register = new Intent(context, AutoPunchActionReceiver.class);
        register.setAction(AutoPunchActionReceiver.ACTION);
        register.putExtra("forcedType", type);
        register.putExtra("eventAt", eventAt);
        register.putExtra("transition", transition);
        register.putExtra("geofenceId", geofenceId);
        register.putExtra("lat", latitude);
        register.putExtra("lng", longitude);
        register.putExtra("accuracy", accuracy);
        register.putExtra("source", source);
        register.putExtra("samples", samples);
        register.putExtra("punchId", punchId);
        return register;
    }

    /**
     * Posts the punch, retrying once after a 401 that a refresh renews, as PendingPunches.flush
     * does. A delivered punch is remembered, announced and notified; one that could not be
     * delivered now is queued and still remembered so the rules move on; one the server refused
     * for good (400/404/422) is neither.
     */
    private static void post(Context context, JSONObject profile, String punchId, String type,
            String geofenceId, double latitude, double longitude, double accuracy, long eventAt,
            String source, String samples) throws Exception {
        String day = AutoPunchRules.dateKey(eventAt);
        JSONObject punch = new JSONObject();
        punch.put("id", punchId);
        punch.put("employeeId", profile.optString("employeeId"));
        punch.put("companyId", profile.optString("companyId"));
        punch.put("locationId", geofenceId);
        punch.put("type", type);
        punch.put("status", AutoPunchRules.punchStatus(type));
        punch.put("notes", AutoPunchRules.punchNotes(type));
        punch.put("eventAt", eventAt);
        punch.put("dateFormatted", day + " " + AutoPunchRules.hms(eventAt));
        // JSON has no NaN, which put rejects: missing coordinates are sent as null.
        punch.put("latitude", number(latitude));
        punch.put("longitude", number(longitude));
        punch.put("accuracy", number(accuracy));
        punch.put("source", source);
        if (samples != null && !samples.isEmpty()) punch.put("samples", samples);
        String json = punch.toString();

        PunchPoster.Response response = null;
        String error = "";
        SessionRefresh.Outcome session = SessionRefresh.ensure(context);
        if (session == SessionRefresh.Outcome.CURRENT
                || session == SessionRefresh.Outcome.RENEWED) {
            try {
                response = PunchPoster.post(GeofenceProfile.token(context), json);
                if (response.status == 401) {
                    session = SessionRefresh.refresh(context);
                    if (session == SessionRefresh.Outcome.RENEWED) {
                        response = PunchPoster.post(GeofenceProfile.token(context), json);
                    }
                }
                error = response.error;
            } catch (Exception e) {
                // Network failure, including on the retry: nothing was delivered.
                response = null;
                error = e.getClass().getSimpleName();
            }
        } else {
            error = "session " + session;
        }

        GeofenceProfile.mergeDiag(context, ShiftWatchService.diag(
                "lastPostSource", source == null ? "" : source,
                "lastPostType", type,
                "lastPostEventAt", eventAt,
                "lastPostHttp", response == null ? 0 : response.status,
                "lastPostError", error,
                "lastPostAt", System.currentTimeMillis()));

        if (response != null && response.posted()) {
            GeofenceProfile.rememberPunch(context, type, day, eventAt);
            Intent posted = new Intent(GeofenceProfile.PUNCH_POSTED)
                    .setPackage(context.getPackageName());
            posted.putExtra("type", type);
            posted.putExtra("eventAt", eventAt);
            context.sendBroadcast(posted);
            // The id the server answers is the one a justification refers to; ours is the
            // fallback.
            PunchNotifier.registered(context,
                    response.punchId.isEmpty() ? punchId : response.punchId, type, eventAt);
            ShiftWatchService.sync(context);
            return;
        }
        if (response != null
                && (response.status == 400 || response.status == 404 || response.status == 422)) {
            return;
        }
        // Network error, 5xx, any other status, or a session that could not be renewed.
        PendingPunches.add(context, json);
        GeofenceProfile.rememberPunch(context, type, day, eventAt);
        if (session == SessionRefresh.Outcome.EXPIRED) PunchNotifier.sessionExpired(context);
    }

    private static Object number(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? JSONObject.NULL : value;
    }
}
