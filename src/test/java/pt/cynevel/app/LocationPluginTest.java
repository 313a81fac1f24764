/*
 * Robolectric tests that drive the CynevelLocation plugin from the web side. start grants
 * permissions and enables providers before Host launches MainActivity, then Host.Web posts plugin
 * calls and collects their answers by call id. Fixes go through the shadow LocationManager only
 * after listen has seen the plugin's request on a provider, and timeout advances the main looper
 * to fire the plugin's timer. Every helper shares the app and location fields, so providers can
 * switch providers under the running plugin partway through a test.
 */
package pt.cynevel.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's LocationManager; it lets tests enable providers, inspect the plugin's
     * pending requests and inject fixes.
     */
    private final ShadowLocationManager location =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private MainActivity activity;
    private Host.Web web;

    /**
     * Permissions are granted before the activity starts, so whatever the plugin reads at startup
     * already sees them; with no names given, nothing is granted and the plugin has to prompt.
     */
    private void start(boolean gps, boolean network, String... granted) throws Exception {
        shadowOf(app).grantPermissions(granted);
        providers(gps, network);
        activity = Host.start(new Intent()).get();
        web = new Host.Web(activity);
    }

    /**
     * Sets both providers on every call so no earlier state carries over.
     */
    private void providers(boolean gps, boolean network) {
        location.setProviderEnabled(GPS_PROVIDER, gps);
        location.setProviderEnabled(NETWORK_PROVIDER, network);
    }

    /**
     * Accuracy and time are fixed so the answer's accuracy and timestamp can be checked exactly: 8
     * and 1700000000000.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8f);
        fix.setTime(1700000000000L);
        return fix;
    }

    /** Asks for a position; waits until the plugin listens on the provider. */
    private String listen(String provider) throws Exception {
        // post returns the call id without waiting, so the answer is read later through answer.
        String id = web.post("CynevelLocation", "getCurrentPosition", null);
        // A fix injected before the plugin registers its request would reach no listener, so this
        // waits for the request; the provider name is the failure message.
        assertTrue(provider, Host.await(() -> !location.getLocationRequests(provider).isEmpty(), 20000));
        return id;
    }

    private JSONObject answer(String id) throws Exception {
        assertTrue(Host.await(() -> !web.answers(id).isEmpty(), 20000));
        return web.answers(id).get(0);
    }

    /** Lets the 12 s timer run out. */
    private JSONObject timeout(String id) throws Exception {
        // Idling 11 s first shows nothing answers early; each later poll then idles 12 s more
        // until an answer appears, and answer asserts that it came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(web.answers(id).isEmpty());
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            return !web.answers(id).isEmpty();
        }, 20000);
        return answer(id);
    }

    @Test
    public void positionComesFromGpsElseNetworkAndNeedsOneOfThem() throws Exception {
        start(true, true, FINE, COARSE);
        String id = listen(GPS_PROVIDER);
        Location mocked = fix(GPS_PROVIDER, 38.7223, -9.1393);
        // Marked as mock so the answer's isMock flag can be checked as true.
        mocked.setMock(true);
        location.simulateLocation(mocked);
        JSONObject gps = answer(id).getJSONObject("data");
        assertEquals(38.7223, gps.getDouble("latitude"), 1e-9);
        assertEquals(-9.1393, gps.getDouble("longitude"), 1e-9);
        assertEquals(8.0, gps.getDouble("accuracy"), 1e-6);
        assertEquals(1700000000000L, gps.getLong("timestamp"));
        assertTrue(gps.getBoolean("isMock"));
        // Once answered, the plugin no longer holds a GPS request.
        assertTrue(location.getLocationRequests(GPS_PROVIDER).isEmpty());

        // With GPS off the plugin listens on the network provider instead and registers nothing on
        // GPS.
        providers(false, true);
        id = listen(NETWORK_PROVIDER);
        assertTrue(location.getLocationRequests(GPS_PROVIDER).isEmpty());
        location.simulateLocation(fix(NETWORK_PROVIDER, 41.1579, -8.6291));
        JSONObject network = answer(id).getJSONObject("data");
        assertEquals(41.1579, network.getDouble("latitude"), 1e-9);
        assertFalse(network.getBoolean("isMock"));

        // With both providers off the call fails as NOT_AUTHORIZED even though both permissions
        // are granted.
        providers(false, false);
        JSONObject off = web.call("CynevelLocation", "getCurrentPosition", null);
        assertEquals("NOT_AUTHORIZED", off.getJSONObject("error").getString("code"));
    }

    @Test
    public void withoutAFixIn12SecondsTheProvidersLastKnownFixElseTimeout() throws Exception {
        start(true, false, FINE, COARSE);
        // The last known fix is set before listening, so it is there when the timer expires.
        location.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 37.0194, -7.9304));
        JSONObject last = timeout(listen(GPS_PROVIDER));
        assertEquals(37.0194, last.getJSONObject("data").getDouble("latitude"), 1e-9);
        assertTrue(location.getLocationRequests(GPS_PROVIDER).isEmpty());

        // The network provider has no last known fix of its own.
        providers(false, true);
        JSONObject none = timeout(listen(NETWORK_PROVIDER));
        assertEquals("TIMEOUT", none.getJSONObject("error").getString("code"));
    }

    @Test
    public void deniedPromptIsNotAuthorizedAndGrantedBackgroundNeedsNoPrompt() throws Exception {
        // No permissions granted, so the call must open the permission prompt before it can
        // answer.
        start(true, true);
        String id = web.post("CynevelLocation", "getCurrentPosition", null);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Host.await(() -> shadow.getLastRequestedPermission() != null, 20000));
        ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
        assertEquals(Set.of(FINE, COARSE), Set.of(prompt.requestedPermissions));
        int no = PackageManager.PERMISSION_DENIED;
        // Both permissions denied, in the order the prompt asked for them, should end the pending
        // call as NOT_AUTHORIZED.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {no, no});
        assertEquals("NOT_AUTHORIZED", answer(id).getJSONObject("error").getString("code"));

        shadowOf(app).grantPermissions(FINE, COARSE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        JSONObject background = web.call("CynevelLocation", "requestBackground", null);
        assertTrue(background.getJSONObject("data").getBoolean("granted"));
        // The same request object as before shows requestBackground opened no new prompt once
        // background location was granted.
        assertSame(prompt, shadow.getLastRequestedPermission());
    }
}
