/*
 * Robolectric test of what MainActivity sets up when it starts: the four plugins on its bridge,
 * the status answer, two unique WorkManager jobs and the justification punch id taken from the
 * launch intent. The bridge is reached through Host.Web, the work through WorkManager's
 * unique-work queries.
 */
package pt.cynevel.app;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsEnqueuesWorkAndHandsOnTheJustification() throws Exception {
        // The punch id rides in the launch intent the same way an alert's tap would deliver it.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(JustificationBridge.EXTRA_PUNCH_ID, "geo_f1_loc_1700000000000");
        MainActivity activity = Host.start(launch).get();
        Host.Web web = new Host.Web(activity);

        for (String plugin : new String[] {"CynevelLocation", "CynevelAttest", "CynevelUpdate", "CynevelGeofence"}) {
            assertTrue(plugin, activity.getBridge().getPlugin(plugin) != null);
        }
        JSONObject status = web.call("CynevelGeofence", "status", null);
        assertTrue(status.toString(), status.getBoolean("success"));
        // The installed versionName that status reports; UpdateTest's check compares releases
        // against this value.
        assertEquals("1.4.1", status.getJSONObject("data").getString("versionName"));

        WorkManager work = WorkManager.getInstance(activity);
        for (String name : new String[] {"cynevel-app-update", "cynevel-shift-window"}) {
            // Each unique name must hold exactly one job that is still pending or running.
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
            assertEquals(name, 1, infos.size());
            assertFalse(name, infos.get(0).getState().isFinished());
        }

        JSONObject first = web.call("CynevelGeofence", "pendingJustification", null);
        assertEquals("geo_f1_loc_1700000000000", first.getJSONObject("data").getString("punchId"));
        // The id is handed over once: a second query returns an empty punchId.
        JSONObject second = web.call("CynevelGeofence", "pendingJustification", null);
        assertEquals("", second.getJSONObject("data").getString("punchId"));
    }
}
