/*
 * Lets the web layer read a single location fix and request foreground or background location
 * permission. getCurrentPosition checks or requests the location alias, then readFix listens on
 * GPS, or on the network provider when GPS is off, and the first fix resolves the call. A 12
 * second timer races that listener through a shared AtomicBoolean so exactly one of them settles
 * the call, the timer falling back to the last known location or rejecting with TIMEOUT. Each fix
 * is returned as coordinates, accuracy, time and a mock flag.
 */
package pt.cynevel.app;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot GPS reader for the WebView.
 */
@CapacitorPlugin(
    name = "CynevelLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            }
        ),
        @Permission(
            alias = "background",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        ),
    }
)
public class CynevelLocationPlugin extends Plugin {
    // Without the grant the call is held and resumed in onLocationPermission after the system
    // prompt.
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "onLocationPermission");
            return;
        }
        readFix(call);
    }

    @PermissionCallback
    private void onLocationPermission(PluginCall call) {
        // Still denied after the prompt: rejected with NOT_AUTHORIZED instead of prompting again.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Sem permissão de localização.", "NOT_AUTHORIZED");
            return;
        }
        readFix(call);
    }

    @PluginMethod
    public void requestBackground(PluginCall call) {
        JSObject result = new JSObject();
        // Before Android 10 background access comes with the foreground grant, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        if (getPermissionState("background") == PermissionState.GRANTED) {
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        requestPermissionForAlias("background", call, "onBackgroundPermission");
    }

    @PermissionCallback
    private void onBackgroundPermission(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the state after the prompt as true or false; this call is never rejected.
        result.put("granted", getPermissionState("background") == PermissionState.GRANTED);
        call.resolve(result);
    }

    private void readFix(PluginCall call) {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            call.reject("GPS indisponível.");
            return;
        }

        // GPS is preferred; the network provider is used only when GPS is disabled, and with both
        // off the call is rejected with NOT_AUTHORIZED.
        String provider = LocationManager.GPS_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            provider = LocationManager.NETWORK_PROVIDER;
            if (!manager.isProviderEnabled(provider)) {
                call.reject("Ligue a localização do telemóvel.", "NOT_AUTHORIZED");
                return;
            }
        }

        // Shared by the listener and the timeout; compareAndSet lets whichever runs first claim
        // the call, so it is resolved or rejected exactly once.
        AtomicBoolean done = new AtomicBoolean(false);
        String chosenProvider = provider;
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!done.compareAndSet(false, true)) return;
                // Unregistered after the first fix, so no further updates arrive for this call.
                manager.removeUpdates(this);
                call.resolve(toJs(location));
            }
        };

        try {
            // Zero interval and distance make any update count; callbacks run on the main looper,
            // the same thread as the timeout handler below.
            manager.requestLocationUpdates(chosenProvider, 0L, 0.0F, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            call.reject("Sem permissão de localização.", "NOT_AUTHORIZED");
            return;
        }

        // No fix in time: fall back to the last known location.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!done.compareAndSet(false, true)) return;
            // The live request is stopped before the fallback is tried.
            manager.removeUpdates(listener);
            try {
                // Last known location from the same provider, which may be old; its own timestamp
                // is returned so the caller can judge its age.
                Location last = manager.getLastKnownLocation(chosenProvider);
                if (last != null) {
                    call.resolve(toJs(last));
                    return;
                }
            } catch (SecurityException ignored) {}
            call.reject("Não foi possível obter o GPS.", "TIMEOUT");
        }, 12000L);
    }

    private JSObject toJs(Location location) {
        // Either check can mark the fix mocked; isMock is only called on Android 12 (S) and later,
        // where it exists.
        boolean mocked = location.isFromMockProvider();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mocked = mocked || location.isMock();
        }
        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        // A fix without accuracy reports 0.0.
        result.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0.0);
        result.put("timestamp", location.getTime());
        result.put("isMock", mocked);
        return result;
    }
}
