/*
 * Registers ShiftWindowWorker as unique periodic work under one fixed name, running every 15
 * minutes; the UPDATE policy updates an existing registration instead of adding a second one, so
 * ensure can be called repeatedly.
 */
package pt.cynevel.app;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class ShiftWindowScheduler {
    private static final String NAME = "cynevel-shift-window";

    private ShiftWindowScheduler() { }

    public static void ensure(Context context) {
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                ShiftWindowWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, work);
    }
}
