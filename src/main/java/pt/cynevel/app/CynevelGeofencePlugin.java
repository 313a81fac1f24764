/*
 * Exposes native geofencing, the offline punch queue and permission state to the web layer through
 * Capacitor plugin methods, and relays native punch-posted broadcasts back to it as punchPosted
 * events. Most methods first write through GeofenceProfile and then ask GeofenceRegistrar,
 * PendingPunches or ShiftWatchService to act, so the stored state changes before those calls run.
 * A broadcast receiver is registered once in load and unregistered in handleOnDestroy, with
 * receiverRegistered tracking whether that happened. status() builds one snapshot of permissions,
 * registration, Play services, token, version and stored diagnostics, which sync, status and
 * diagnostics all return.
 */
package pt.cynevel.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between the web layer and the native geofence layer.
 */
@CapacitorPlugin(
    name = "CynevelGeofence",
    permissions = {
        @Permission(alias = "activity", strings = { Manifest.permission.ACTIVITY_RECOGNITION }),
    }
)
public class CynevelGeofencePlugin extends Plugin {

    // Set only when registerReceiver returned without throwing, so handleOnDestroy never
    // unregisters a receiver that was not registered; it stays false if registration failed in
    // load.
    private boolean receiverRegistered;

    // Turns each matching broadcast into a punchPosted event carrying its type string and eventAt
    // millis; eventAt becomes 0 when the extra is absent, and a null intent emits nothing.
    private final BroadcastReceiver punchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent payload) {
            if (payload == null) return;
            JSObject result = new JSObject();
            result.put("type", payload.getStringExtra("type"));
            result.put("eventAt", payload.getLongExtra("eventAt", 0L));
            notifyListeners("punchPosted", result);
        }
    };

    @Override
    public void load() {
        // Only intents with this exact action reach punchReceiver.
        IntentFilter filter = new IntentFilter(GeofenceProfile.PUNCH_POSTED);
        try {
            // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, while older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(
                    punchReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                getContext().registerReceiver(punchReceiver, filter);
            }
            // Reached only if registration did not throw; a failure is swallowed and leaves the
            // flag false, and then no punchPosted events reach the web.
            receiverRegistered = true;
        } catch (Exception ignored) {}
    }

    @Override
    protected void handleOnDestroy() {
        if (receiverRegistered) {
            try {
                getContext().unregisterReceiver(punchReceiver);
            } catch (Exception ignored) {}
            // Cleared even when unregister threw, so a repeated destroy does not try to unregister
            // again.
            receiverRegistered = false;
        }
        super.handleOnDestroy();
    }

    /** Take (and clear) a punch the user started by tapping the alert. */
    @PluginMethod
    public void pendingJustification(PluginCall call) {
        JSObject result = new JSObject();
        // consume returns an empty string when nothing is pending and removes a stored id, so a
        // second call right after also gets an empty string.
        result.put("punchId", JustificationBridge.consume(getContext()));
        call.resolve(result);
    }

    /** Store the shift profile, register the fence, top up the pending queue. */
    @PluginMethod
    public void sync(PluginCall call) {
        // Applied before the registrar, flush and keepalive calls below, so anything they load
        // from GeofenceProfile is already the new profile.
        GeofenceProfile.applySync(getContext(), call.getData());
        // Fresh shift window: forget last session's notify flag.
        GeofenceProfile.setSessionNotified(getContext(), false);
        // Passes false, whereas MainActivity.onCreate calls the same sync with true.
        GeofenceRegistrar.sync(getContext(), false);
        PendingPunches.flushAsync(getContext()); // punches could have queued offline
        ShiftWatchService.requestKeepalive(getContext());
        // Resolves with the same snapshot that status returns; the flush started just above runs
        // on its own executor and may still be in progress.
        call.resolve(status());
    }

    /** The web has given up its session; tell the worker natively. */
    @PluginMethod
    public void sessionEnded(PluginCall call) {
        PunchNotifier.sessionExpired(getContext());
        call.resolve();
    }

    /** Attempt offline punches against the network immediately. */
    @PluginMethod
    public void flushPunches(PluginCall call) {
        // The network attempts run off the bridge thread.
        Context appContext = getContext().getApplicationContext();
        // The blocking flush runs on a plain thread and the call resolves when it returns; flush
        // reports no result, so the web learns nothing about how many punches were sent.
        new Thread(() -> {
            PendingPunches.flush(appContext);
            call.resolve();
        }).start();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // The profile is cleared before the fence is removed and the watch service resynced, so
        // that resync runs without a stored shift.
        GeofenceProfile.clear(getContext());
        GeofenceRegistrar.remove(getContext());
        ShiftWatchService.sync(getContext()); // no shift ⇒ stand down
        call.resolve();
    }

    /** Mirror the session's last punch so an early-finish can be detected. */
    @PluginMethod
    public void rememberPunch(PluginCall call) {
        JSONObject data = call.getData();
        // A missing or JSON-null type or day becomes an empty string, not the text "null" that
        // optString gives for a JSON null.
        String type = data == null || data.isNull("type") ? "" : data.optString("type");
        String day = data == null || data.isNull("day") ? "" : data.optString("day");
        // JS numbers arrive as doubles, so at is read with optDouble and cast; epoch millis such
        // as 1.7e12 lie far below 2^53 and survive the cast exactly. Missing data or a missing at
        // uses the current time.
        long at = data == null ? System.currentTimeMillis() : (long) data.optDouble("at", System.currentTimeMillis());
        GeofenceProfile.rememberPunch(getContext(), type, day, at);
        ShiftWatchService.sync(getContext());
        call.resolve();
    }

    /** Forget a remembered punch once the server deleted it. */
    @PluginMethod
    public void dropPunch(PluginCall call) {
        JSONObject data = call.getData();
        // A missing body or missing at becomes 0, and that value is passed to dropPunchAt
        // unchanged.
        long at = data == null ? 0L : (long) data.optDouble("at", 0);
        GeofenceProfile.dropPunchAt(getContext(), at);
        ShiftWatchService.sync(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    // Returns exactly the same snapshot as status.
    @PluginMethod
    public void diagnostics(PluginCall call) {
        call.resolve(status());
    }

    /** Ask for the activity recognition permission. */
    @PluginMethod
    public void requestActivity(PluginCall call) {
        JSObject result = new JSObject();
        // Before Android 10 (Q) activity recognition is not a runtime permission, so it is
        // reported as granted without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activityGranted()) {
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        requestPermissionForAlias("activity", call, "onActivityPermission");
    }

    // Resolves first, then resyncs the watch service only when the grant now holds; a denial just
    // reports false and changes nothing.
    @PermissionCallback
    private void onActivityPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", activityGranted());
        call.resolve(result);
        if (activityGranted()) {
            ShiftWatchService.sync(getContext());
        }
    }

    /** Ask the OS to exempt us from battery optimisation (background reliability). */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        // Already exempt: no settings screen is opened and the call resolves true.
        if (ignoringBatteryOptimizations(context)) {
            result.put("unrestricted", true);
            call.resolve(result);
            return;
        }

        try {
            // Direct per-app exemption prompt; the package: URI names this app.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Without an attached activity the plugin context is used, and starting an activity
            // from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // If the direct prompt cannot be launched, the general battery optimisation list opens
            // instead; a failure there is also ignored and the call still resolves.
            try {
                Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Exception ignored) {}
        }
        // The call resolves as soon as a screen is launched, not when the user returns, so the
        // actual outcome shows up only in a later status snapshot's batteryUnrestricted.
        result.put("unrestricted", false); // decided later by the user
        call.resolve(result);
    }

    // Combines live permission, power and Play services checks with the stored profile and diag
    // JSON; missing diag keys fall back to the opt defaults, an empty string for text and 0 for
    // numbers, except fix distance and accuracy, which default to -1 so an absent reading differs
    // from a zero one.
    private JSObject status() {
        Context context = getContext();
        JSONObject profile = GeofenceProfile.load(context);
        boolean fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location counts only together with fine location; before Android 10 there is
        // no separate background permission, so fine alone implies it.
        boolean background =
            fine &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        JSObject result = new JSObject();
        result.put("fine", fine);
        result.put("background", background);
        result.put("batteryUnrestricted", ignoringBatteryOptimizations(context));
        // True only when the stored profile has a non-empty registeredFingerprint; a null profile
        // reports false.
        result.put(
            "registered",
            profile != null && !profile.optString("registeredFingerprint").isEmpty()
        );
        result.put(
            "playServices",
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
        );
        result.put("tokenPresent", GeofenceProfile.token(context) != null);
        result.put("versionName", versionName(context));

        // Last recorded geofence, fix, post and activity diagnostics.
        JSONObject diag = GeofenceProfile.diag(context);
        result.put("lastGeofenceKind", diag.optString("lastGeofenceKind"));
        result.put("lastGeofenceAt", diag.optLong("lastGeofenceAt"));
        result.put("lastGeofenceId", diag.optString("lastGeofenceId"));
        result.put("lastGeofenceDropped", diag.optString("lastGeofenceDropped"));
        result.put("lastFixAt", diag.optLong("lastFixAt"));
        result.put("lastFixInside", diag.optString("lastFixInside"));
        result.put("lastFixDistance", diag.optDouble("lastFixDistance", -1));
        result.put("lastFixAccuracy", diag.optDouble("lastFixAccuracy", -1));
        result.put("lastFixError", diag.optString("lastFixError"));
        result.put("lastPostSource", diag.optString("lastPostSource"));
        result.put("lastPostType", diag.optString("lastPostType"));
        result.put("lastPostEventAt", diag.optLong("lastPostEventAt"));
        result.put("lastPostHttp", diag.optInt("lastPostHttp"));
        result.put("lastPostError", diag.optString("lastPostError"));
        result.put("lastPostAt", diag.optLong("lastPostAt"));
        result.put("activityGranted", activityGranted());
        result.put("lastActivity", diag.optString("lastActivity"));
        result.put("lastActivityConfidence", diag.optInt("lastActivityConfidence"));
        result.put("lastActivityAt", diag.optLong("lastActivityAt"));
        result.put("lastExitReason", diag.optString("lastExitReason"));
        result.put("lastExitReadings", diag.optInt("lastExitReadings"));
        // These two come from the profile loaded above, not from the diag record.
        result.put("exitReadings", GeofenceProfile.exitReadingCount(profile));
        result.put("exitPending", GeofenceProfile.exitPending(profile));
        JSONArray ticks = diag.optJSONArray("sampleTicks");
        // The tick array is sent as a JSON string, "[]" when absent, so the web side parses it
        // itself.
        result.put("sampleTicksJson", ticks == null ? "[]" : ticks.toString());
        return result;
    }

    private boolean activityGranted() {
        // Below Android 10 there is no runtime activity permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        // Either Capacitor's grant state or the platform check counts.
        return (
            getPermissionState("activity") == PermissionState.GRANTED ||
            granted(getContext(), Manifest.permission.ACTIVITY_RECOGNITION)
        );
    }

    // Returns an empty string when the package lookup throws or versionName is unset, so building
    // the snapshot never fails here.
    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED;
    }

    private static boolean ignoringBatteryOptimizations(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not exempt.
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
