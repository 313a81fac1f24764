/*
 * Fetches the published release, compares it with the installed version code and shows an update
 * notification when the release is newer.
 */
package pt.cynevel.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class UpdateCheckWorker extends Worker {
    public UpdateCheckWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override public Result doWork() {
        try {
            AppVersionClient.Release release = AppVersionClient.fetch();
            long local = AppVersionClient.localVersionCode(getApplicationContext());
            if (AppVersionClient.isNewer(release, local)) {
                UpdateNotifier.show(getApplicationContext(), release.versionName, release.url);
            }
            return Result.success();
        } catch (Exception ignored) {
            // Any exception, including a failed fetch, asks WorkManager to retry the check later.
            return Result.retry();
        }
    }
}
