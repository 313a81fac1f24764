/*
 * Downloads an update APK from the URL in the launching intent and opens the system installer on
 * it. onCreate checks the URL, then either starts the download or sends the user to the
 * unknown-sources settings, and onActivityResult resumes once permission exists. The download runs
 * on a background thread and writes a partial cache file, then renames it and posts openInstaller
 * to the UI thread. The cancelled flag, set in onDestroy, stops both the read loop and any later
 * UI calls.
 */
package pt.cynevel.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the published APK and opens the system package installer through
 * a temporary read-only {@link FileProvider} URI.
 */
public class UpdateInstallActivity extends Activity {

    public static final String EXTRA_URL = "url";
    private static final int REQUEST_UNKNOWN_SOURCES = 4401;
    // Upper bound for the download; anything larger is rejected rather than
    // filling the cache.
    private static final int MAX_BYTES = 80 * 1024 * 1024;

    private String url;
    /**
     * Written on the UI thread by onDestroy and read on the download thread, so it is volatile to
     * make the change visible across the two threads.
     */
    private volatile boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(EXTRA_URL);
        if (!AppVersionClient.allowedApkUrl(url)) {
            toast("O endereço da atualização não é válido.");
            finish();
            return;
        }
        setContentView(R.layout.activity_update);
        // Without permission the download waits; onActivityResult starts it after the user comes
        // back from the settings screen.
        if (!canInstall()) {
            askInstallPermission();
            return;
        }
        beginDownload();
    }

    @Override
    protected void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_UNKNOWN_SOURCES) return;
        if (canInstall()) {
            beginDownload();
        } else {
            toast("Para atualizar, permita a instalação de aplicações desconhecidas.");
            finish();
        }
    }

    private boolean canInstall() {
        // Before Android 8.0 there is no per-app install permission to query, so this reports true
        // and askInstallPermission is never reached on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getPackageManager().canRequestPackageInstalls();
    }

    private void askInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_UNKNOWN_SOURCES);
    }

    private void beginDownload() {
        setStatus("A transferir a atualização…");
        new Thread(() -> {
            // Data goes to a .partial file first, so the final APK name only ever holds a complete
            // download that passed the signature and size checks.
            File partFile = new File(getCacheDir(), "EMPonto-update.apk.partial");
            File apkFile = new File(getCacheDir(), "EMPonto-update.apk");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(60_000);
                connection.setInstanceFollowRedirects(true);

                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) throw new IllegalStateException("http " + status);

                int total = connection.getContentLength();
                byte[] magic = new byte[2];
                int magicPos = 0;
                int done = 0;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        // Returns without a toast; try-with-resources closes both streams and the
                        // finally block disconnects.
                        if (cancelled) return;
                        // An APK is a ZIP archive and must start with "PK".
                        if (magicPos < 2) {
                            // A read may return fewer than two bytes, so the signature is
                            // assembled across reads: a first read of 1 byte fills magic[0], the
                            // next read supplies magic[1], and only then are they compared.
                            int copied = Math.min(2 - magicPos, count);
                            System.arraycopy(buffer, 0, magic, magicPos, copied);
                            magicPos += copied;
                            if (magicPos == 2 && ((magic[0] & 0xFF) != 0x50
                                    || (magic[1] & 0xFF) != 0x4B)) {
                                throw new IllegalStateException("not an apk");
                            }
                        }
                        done += count;
                        // Checked before writing, so a chunk that crosses the cap of 83,886,080
                        // bytes is never written to the file.
                        if (done > MAX_BYTES) throw new IllegalStateException("too large");
                        out.write(buffer, 0, count);
                        if (total > 0) {
                            // The long cast keeps done*100 from overflowing int near the cap; for
                            // example 4,000,000 of 16,000,000 bytes gives 25, and min holds it at
                            // 100 if the server sends more than it announced.
                            int percent = Math.min(100, (int) ((long) done * 100 / total));
                            runOnUiThread(() -> {
                                ProgressBar bar = findViewById(R.id.update_progress);
                                if (bar == null) return;
                                bar.setIndeterminate(false);
                                bar.setMax(100);
                                bar.setProgress(percent);
                                setStatus("A transferir a atualização… " + percent + "%");
                            });
                        }
                    }
                    // A response of zero or one byte never reaches the comparison inside the loop,
                    // so it is rejected here.
                    if (magicPos < 2) throw new IllegalStateException("not an apk");
                }
                // renameTo may not overwrite an existing file, so an APK left by an earlier run is
                // deleted first.
                if (apkFile.exists() && !apkFile.delete()) {
                    throw new IllegalStateException("replace");
                }
                if (!partFile.renameTo(apkFile)) {
                    throw new IllegalStateException("rename");
                }
                if (cancelled) return;
                runOnUiThread(() -> openInstaller(apkFile));
            } catch (Exception e) {
                // After onDestroy no toast or finish is posted for the failure.
                if (!cancelled) {
                    runOnUiThread(() -> {
                        toast("Não foi possível transferir a atualização. Tente novamente.");
                        finish();
                    });
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "cynevel-update-download").start();
    }

    private void openInstaller(File apk) {
        Uri uri = FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant, together with the URI in ClipData, gives the installer temporary access
        // to the cached file without exposing its path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("", uri));
        try {
            startActivity(intent);
        } catch (Exception cantOpen) {
            toast("Não foi possível abrir o instalador.");
        }
        // The system installer takes over; this screen's job is done.
        finish();
    }

    private void setStatus(String text) {
        TextView status = findViewById(R.id.update_status);
        if (status != null) status.setText(text);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
