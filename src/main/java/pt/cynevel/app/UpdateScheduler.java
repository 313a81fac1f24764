/*
 * Registers two WorkManager jobs that run UpdateCheckWorker once a network connection is
 * available: a recurring check every four hours and a one-off check right away. Both use unique
 * names, so calling ensure repeatedly does not stack duplicate jobs.
 */
package pt.cynevel.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Keeps the background update check scheduled under WorkManager. */
public final class UpdateScheduler {

    private static final String PERIODIC = "cynevel-app-update";
    private static final String NOW = "cynevel-app-update-now";

    private UpdateScheduler() { /* utility */ }

    public static void ensure(Context context) {
        Context appContext = context.getApplicationContext();
        Constraints connected = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                UpdateCheckWorker.class, 4, TimeUnit.HOURS)
                .setConstraints(connected)
                .build();
        // UPDATE keeps an existing periodic job and its timing but applies this request's
        // settings, so calling ensure on every start does not restart the four-hour cycle.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic);
        // Also check once right away instead of waiting for the first periodic run.
        OneTimeWorkRequest immediate = new OneTimeWorkRequest.Builder(UpdateCheckWorker.class)
                .setConstraints(connected)
                .build();
        // REPLACE cancels any pending immediate check and enqueues this one in its place.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.REPLACE, immediate);
    }
}
