/*
 * On each periodic run, resyncs the geofences through GeofenceRegistrar.sync with the flag true,
 * and always reports success.
 */
package pt.cynevel.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ShiftWindowWorker extends Worker {
    public ShiftWindowWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override public Result doWork() {
        GeofenceRegistrar.sync(getApplicationContext(), true);
        return Result.success();
    }
}
