/*
 * Does the Android host's part for MainActivity under Robolectric, as a phone would and no more:
 * installs the manifest's androidx.startup provider (WorkManager), stands in for the device's
 * WebView package and its Service Worker controller, and runs the stub backend from stubs/ on this
 * machine. Web plays the web layer: it posts bridge messages naming plugin, method and options,
 * and collects the answers the bridge sends back.
 */
package pt.cynevel.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import timeclock.TimeclockStub;

import static org.robolectric.Shadows.shadowOf;

final class Host {
    static final String EMPLOYEE = "emp-1";
    private static TimeclockStub stub;

    private Host() {}

    /** The stub backend, started once on 443 with one employee signed in. */
    static synchronized TimeclockStub stub() throws Exception {
        if (stub == null) stub = TimeclockStub.start(443, EMPLOYEE);
        return stub;
    }

    /** Signs the web layer in: the token pair stored where GeofenceProfile reads it. */
    static void signIn(android.content.Context context, String[] tokens) {
        context.getSharedPreferences("CapacitorStorage", 0).edit()
                .putString("cynevel_token", tokens[0]).putString("cynevel_refresh", tokens[1]).commit();
    }

    static ActivityController<MainActivity> start(Intent launch) throws Exception {
        stub();
        // Each test is a new app process, as on a phone: the previous one's startup and
        // WorkManager singletons are gone.
        forget(AppInitializer.class, "sInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        forget(WorkManagerImpl.class, "sDelegatedInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "pt.cynevel.app.androidx-startup");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static void forget(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what the main thread has queued, until the condition holds or the time is up. */
    static boolean await(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The web layer's side of the bridge. */
    static final class Web extends MessageHandler {
        private final MainActivity activity;
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<String, java.util.List<JSONObject>> answers = new ConcurrentHashMap<>();

        Web(MainActivity activity) {
            super(activity.getBridge(), activity.getBridge().getWebView(), null);
            this.activity = activity;
        }

        /** Posts {type, callbackId, pluginId, methodName, options} as the web layer does. */
        String post(String plugin, String method, JSONObject options) throws Exception {
            String callbackId = String.valueOf(ids.incrementAndGet());
            answers.put(callbackId, new java.util.concurrent.CopyOnWriteArrayList<>());
            JSONObject message = new JSONObject()
                    .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
                    .put("methodName", method).put("options", options == null ? new JSONObject() : options);
            postMessage(message.toString());
            return callbackId;
        }

        /** Posts and waits for the first answer: {success, data | error}. */
        JSONObject call(String plugin, String method, JSONObject options) throws Exception {
            String id = post(plugin, method, options);
            if (!await(() -> !answers.get(id).isEmpty(), 20000)) throw new AssertionError(method + ": no answer");
            return answers.get(id).get(0);
        }

        java.util.List<JSONObject> answers(String callbackId) {
            return answers.get(callbackId);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                JSONObject answer = new JSONObject().put("success", error == null);
                if (error != null) answer.put("error", new JSONObject(error.toString()));
                else if (success != null) answer.put("data", new JSONObject(success.toString()));
                answers.get(call.getCallbackId()).add(answer);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (!call.isKeptAlive()) call.release(activity.getBridge());
        }
    }

    /** The device's Service Worker controller, which the Robolectric WebView has not. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
