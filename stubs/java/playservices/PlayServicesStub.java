/*
 * A stand-in for the device's Play services, the on-device service behind the client library,
 * which these machines lack. Installed as Robolectric shadows (robolectric.properties `shadows=`),
 * it answers that Play services is available and hands the app clients that hold, for the calls
 * the app makes and no others, its geofences with their PendingIntent, its location callbacks and
 * its activity-update requests. moveTo is the device itself: it sets the position, hands it to each
 * held callback as a LocationResult, and sends each geofence whose side changed its PendingIntent
 * with the GeofencingEvent extras; a first position inside a fence, or one already held when a
 * fence is added, counts as an enter, as INITIAL_TRIGGER_ENTER asks. getCurrentLocation answers the
 * position. Each test's application is a new device.
 */
package playservices;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServicesStub {
    private static final String EXTRA = "com.google.android.location.intent.extra.";

    /** A registered geofence, the PendingIntent it reports to, and its side: null before a fix. */
    private static final class Held {
        final Geofence fence;
        final PendingIntent intent;
        Boolean inside;

        Held(Geofence fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
        }
    }

    private static Application device;
    private static Location position;
    private static final List<Held> geofences = new ArrayList<>();
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    private static final Set<PendingIntent> activityUpdates = new HashSet<>();

    private PlayServicesStub() {}

    /** The device moves: held callbacks get the fix, fences whose side changed report it. */
    public static synchronized void moveTo(double latitude, double longitude, float accuracy, long time) {
        claim();
        position = new Location("fused");
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setAccuracy(accuracy);
        position.setTime(time);
        LocationResult result = LocationResult.create(List.of(new Location(position)));
        callbacks.forEach((callback, looper) -> new Handler(looper).post(() -> callback.onLocationResult(result)));
        cross(geofences);
    }

    /** The request ids of the geofences held now. */
    public static synchronized List<String> geofences() {
        claim();
        List<String> ids = new ArrayList<>();
        for (Held held : geofences) ids.add(held.fence.getRequestId());
        return ids;
    }

    /** Whether an activity-updates request is held. */
    public static synchronized boolean activityUpdates() {
        claim();
        return !activityUpdates.isEmpty();
    }

    /** A new application is a new device, with nothing held and no position yet. */
    private static void claim() {
        if (device == RuntimeEnvironment.getApplication()) return;
        device = RuntimeEnvironment.getApplication();
        position = null;
        geofences.clear();
        callbacks.clear();
        activityUpdates.clear();
    }

    private static void cross(List<Held> fences) {
        if (position == null) return;
        for (Held held : fences) {
            float[] distance = new float[1];
            Location.distanceBetween(position.getLatitude(), position.getLongitude(),
                    held.fence.getLatitude(), held.fence.getLongitude(), distance);
            boolean inside = distance[0] <= held.fence.getRadius();
            boolean changed = held.inside == null ? inside : held.inside != inside;
            held.inside = inside;
            if (!changed) continue;
            Parcel parcel = Parcel.obtain();
            ((Parcelable) held.fence).writeToParcel(parcel, 0);
            ArrayList<byte[]> list = new ArrayList<>(List.of(parcel.marshall()));
            parcel.recycle();
            Intent event = new Intent()
                    .putExtra(EXTRA + "transition", inside
                            ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)
                    .putExtra(EXTRA + "geofence_list", list)
                    .putExtra(EXTRA + "triggering_location", new Location(position));
            try {
                held.intent.send(device, 0, event);
            } catch (PendingIntent.CanceledException ignored) {
                // The app cancelled it: nothing to report to.
            }
        }
    }

    /** The client calls the app makes; a completed Task answers each. */
    private static synchronized Object call(String name, Object[] args) {
        claim();
        switch (name) {
            case "addGeofences":
                List<Held> added = new ArrayList<>();
                for (Geofence fence : ((GeofencingRequest) args[0]).getGeofences()) {
                    geofences.removeIf(held -> held.fence.getRequestId().equals(fence.getRequestId()));
                    added.add(new Held(fence, (PendingIntent) args[1]));
                }
                geofences.addAll(added);
                cross(added);
                break;
            case "removeGeofences":
                geofences.removeIf(held -> held.intent.equals(args[0]));
                break;
            case "requestLocationUpdates":
                callbacks.put((LocationCallback) args[1], (Looper) args[2]);
                break;
            case "removeLocationUpdates":
                callbacks.remove(args[0]);
                break;
            case "getCurrentLocation":
                return Tasks.forResult(position == null ? null : new Location(position));
            case "requestActivityUpdates":
                activityUpdates.add((PendingIntent) args[1]);
                break;
            case "removeActivityUpdates":
                activityUpdates.remove(args[0]);
                break;
            default:
                throw new UnsupportedOperationException(name);
        }
        return Tasks.forResult(null);
    }

    private static <T> T client(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> call(method.getName(), args)));
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return client(GeofencingClient.class);
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return client(FusedLocationProviderClient.class);
        }
    }

    @Implements(ActivityRecognition.class)
    public static class ShadowActivityRecognition {
        @Implementation
        protected static ActivityRecognitionClient getClient(Context context) {
            return client(ActivityRecognitionClient.class);
        }
    }
}
