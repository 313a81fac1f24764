/*
 * The README's start command: MainActivity under Robolectric, with Host doing the host's part
 * (startup provider, WebView package, the stub backend from stubs/). A justification punch id
 * given as -Djustify=<id> goes in the launch intent, as an alert's tap would put it there. It
 * prints what onCreate set going: the registered plugins, the captured justification, the
 * enqueued work and the geofence status the web layer would read.
 */
package pt.cynevel.app;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String justify = System.getProperty("justify", "");
        if (!justify.isEmpty()) launch.putExtra(JustificationBridge.EXTRA_PUNCH_ID, justify);
        MainActivity activity = Host.start(launch).get();
        Host.Web web = new Host.Web(activity);

        System.out.println("== MainActivity started under Robolectric");
        for (String plugin : new String[] {"CynevelLocation", "CynevelAttest", "CynevelUpdate", "CynevelGeofence"}) {
            System.out.println("plugin " + plugin + ": "
                    + (activity.getBridge().getPlugin(plugin) != null ? "registered" : "MISSING"));
        }
        System.out.println("pendingJustification: "
                + web.call("CynevelGeofence", "pendingJustification", null));
        WorkManager work = WorkManager.getInstance(activity);
        for (String name : new String[] {"cynevel-app-update", "cynevel-shift-window"}) {
            for (WorkInfo info : work.getWorkInfosForUniqueWork(name).get()) {
                System.out.println("work " + name + ": " + info.getState());
            }
        }
        System.out.println("status: " + web.call("CynevelGeofence", "status", null));
    }
}
