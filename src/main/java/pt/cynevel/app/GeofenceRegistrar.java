/*
 * Keeps the Play services geofences in line with the stored profile. sync registers one geofence
 * per usable location, delivered to GeofenceBroadcastReceiver's PendingIntent, and stores the
 * locations' fingerprint once Play services accepts them, so an unchanged profile is not
 * registered again unless forced; without a profile, fine location or a usable location it
 * removes them instead. Every sync ends with ShiftWatchService.sync, which starts or stops the
 * watch for the shift window. remove unregisters this app's geofences and forgets the
 * fingerprint. Play services answers asynchronously or not at all, so the stored fingerprint is ""
 * (not registered) until a registration succeeds.
 */
package pt.cynevel.app;

import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeofenceRegistrar {
    /**
     * Time spent inside a fence before Play services reports a dwell, which the receiver treats as
     * an enter.
     */
    private static final int LOITERING_DELAY_MS = 60000;

    private GeofenceRegistrar() {}

    static void sync(Context context, boolean force) {
        Context app = context.getApplicationContext();
        JSONObject profile = GeofenceProfile.load(app);
        if (profile == null || !ShiftWatchService.hasFineLocation(app)) {
            remove(app);
        } else {
            String fingerprint = GeofenceProfile.locationFingerprint(profile);
            // Unless forced, an unchanged set of locations that is already registered is left
            // alone.
            if (force || !fingerprint.equals(profile.optString("registeredFingerprint"))) {
                register(app, profile, fingerprint);
            }
        }
        ShiftWatchService.sync(app);
    }

    static void remove(Context context) {
        Context app = context.getApplicationContext();
        try {
            LocationServices.getGeofencingClient(app)
                    .removeGeofences(GeofenceBroadcastReceiver.pendingIntent(app));
        } catch (Exception ignored) {
            // Without Play services there is nothing registered to remove.
        }
        GeofenceProfile.rememberFingerprint(app, "");
    }

    private static void register(Context app, JSONObject profile, String fingerprint) {
        // Marked as not registered until Play services confirms, so a request that fails or never
        // gets an answer leaves status reporting false and the next sync trying again.
        GeofenceProfile.rememberFingerprint(app, "");
        try {
            List<Geofence> fences = geofences(profile);
            // GeofencingRequest refuses an empty list, and a profile with no usable location has
            // nothing to watch, so it is handled like a missing profile.
            if (fences.isEmpty()) {
                remove(app);
                return;
            }
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(fences)
                    .build();
            LocationServices.getGeofencingClient(app)
                    .addGeofences(request, GeofenceBroadcastReceiver.pendingIntent(app))
                    .addOnSuccessListener(
                            ignored -> GeofenceProfile.rememberFingerprint(app, fingerprint))
                    .addOnFailureListener(error -> GeofenceProfile.rememberFingerprint(app, ""));
        } catch (Exception ignored) {
            // A coordinate out of range, a missing permission (SecurityException) or missing Play
            // services: nothing is registered, and the fingerprint stored above is already "".
        }
    }

    /**
     * One geofence per location with a non-empty id, both coordinates and a positive radius (the
     * same entries ShiftWatchService.onFix uses), with the radius raised to the hardware minimum.
     */
    private static List<Geofence> geofences(JSONObject profile) {
        List<Geofence> fences = new ArrayList<>();
        JSONArray locations = profile.optJSONArray("locations");
        if (locations == null) return fences;
        for (int i = 0; i < locations.length(); i += 1) {
            JSONObject item = locations.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            double radius = item.optDouble("radiusMeters", Double.NaN);
            double lat = item.optDouble("latitude", Double.NaN);
            double lng = item.optDouble("longitude", Double.NaN);
            if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lng) || !(radius > 0)) continue;
            fences.add(new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(lat, lng, AutoPunchRules.hardwareRadius(radius))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                            | Geofence.GEOFENCE_TRANSITION_EXIT
                            | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(LOITERING_DELAY_MS)
                    .build());
        }
        return fences;
    }
}
