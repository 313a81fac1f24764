/*
 * Lets the web layer check for a newer release, show an update notification and start an APK
 * install, and ensures the update scheduler when the plugin loads. check fetches release data on
 * its own thread and compares its version code with the installed one. notifyUpdate and install
 * both refuse any URL that AppVersionClient.allowedApkUrl rejects before passing it to
 * UpdateNotifier or UpdateInstallActivity.
 */
package pt.cynevel.app;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges the WebView to native update check + APK install.
 */
@CapacitorPlugin(name = "CynevelUpdate")
public class CynevelUpdatePlugin extends Plugin {
    @Override
    public void load() {
        UpdateScheduler.ensure(getContext());
    }

    @PluginMethod
    public void check(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Não foi possível verificar atualizações.");
            return;
        }

        // The fetch runs on a named thread so the bridge thread is not blocked; any exception from
        // fetching or comparing rejects with one generic message.
        new Thread(
            () -> {
                try {
                    AppVersionClient.Release release = AppVersionClient.fetch();
                    long installed = AppVersionClient.localVersionCode(context);
                    JSObject result = new JSObject();
                    result.put("versionName", release.versionName);
                    result.put("versionCode", release.versionCode);
                    result.put("url", release.url);
                    result.put("available", release.available);
                    result.put("newer", AppVersionClient.isNewer(release, installed));
                    call.resolve(result);
                } catch (Exception e) {
                    call.reject("Não foi possível verificar atualizações.");
                }
            },
            "cynevel-update-check"
        ).start();
    }

    @PluginMethod
    public void notifyUpdate(PluginCall call) {
        String url = call.getString("url", "");
        String label = call.getString("versionName", "");
        // An empty version label is rejected as well as a disallowed URL.
        if (!AppVersionClient.allowedApkUrl(url) || label.isEmpty()) {
            call.reject("Atualização inválida.");
            return;
        }

        UpdateNotifier.show(getContext(), label, url);
        call.resolve();
    }

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url", "");
        if (!AppVersionClient.allowedApkUrl(url)) {
            call.reject("O endereço da atualização não é válido.");
            return;
        }

        Intent intent = new Intent(getContext(), UpdateInstallActivity.class);
        intent.putExtra(UpdateInstallActivity.EXTRA_URL, url);
        // Started from the plugin context rather than an activity, which requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }
}
