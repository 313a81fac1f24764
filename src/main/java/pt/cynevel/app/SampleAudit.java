/*
 * Records the outcome of each location sample the shift watch takes, stamped with the current
 * time, through GeofenceProfile.rememberSample. Those entries are the diagnostics' sampleTicks that
 * the plugin's status returns; a distance or accuracy of -1 means it was not known.
 */
package pt.cynevel.app;

import android.content.Context;

final class SampleAudit {
    private SampleAudit() {}

    static void record(Context context, String result, double distance, double accuracy) {
        GeofenceProfile.rememberSample(context, System.currentTimeMillis(), result, distance,
                accuracy);
    }
}
