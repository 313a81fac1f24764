/*
 * Registers the app's Capacitor plugins before the bridge starts, captures a justification punch
 * id from the launch intent and from each new intent, and on create ensures the update and
 * shift-window schedulers and resyncs the geofence.
 */
package pt.cynevel.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate creates the bridge, or the
        // web layer cannot reach them.
        registerPlugin(CynevelLocationPlugin.class);
        registerPlugin(CynevelAttestPlugin.class);
        registerPlugin(CynevelUpdatePlugin.class);
        registerPlugin(CynevelGeofencePlugin.class);
        super.onCreate(savedInstanceState);
        // An alert may have launched us straight into a justification.
        JustificationBridge.capture(this, getIntent());
        UpdateScheduler.ensure(this);
        ShiftWindowScheduler.ensure(this);
        GeofenceRegistrar.sync(this, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        JustificationBridge.capture(this, intent);
    }
}
