/*
 * Robolectric tests of the offline punch queue held by PendingPunches. Punches are queued for an
 * employee whose profile was stored with GeofenceProfile.applySync, then flushed either directly
 * or through the CynevelGeofence flushPunches bridge call, against the Timeclock stub. Token
 * lifetimes on the stub are shortened inside try/finally blocks to force renewals and refusals,
 * and the results are read back from the stub's received punches, the persisted queue and the
 * stored tokens.
 */
package pt.cynevel.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timeclock.TimeclockStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.cynevel.app.GeofencePluginTest.profile;
import static pt.cynevel.app.GeofencePluginTest.punch;

@RunWith(RobolectricTestRunner.class)
public class PendingPunchesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void flushPunchesRenewsAnExpiredAccessTokenAndRetries() throws Exception {
        TimeclockStub stub = Host.stub();
        String emp = "emp-pp-renew";
        // signIn returns the tokens the stub issued: index 0 is the access token, index 1 the
        // refresh token.
        String[] held = stub.signIn();
        Host.signIn(app, held);
        // The held access token outlives a short lifetime; the renewed one is fresh.
        stub.tokenLifetime(1000);
        // The finally restores the one-hour lifetime so later tests are not left with short-lived
        // tokens.
        try {
            // Sleeping 1100 ms past the 1000 ms lifetime lets the held access token expire before
            // the flush.
            Thread.sleep(1100);
            queue(emp, "pr-1", "pr-2");
            flushThroughTheBridge();
        } finally {
            stub.tokenLifetime(3600000);
        }

        // Both punches arrive in queue order after the renewal, the queue is empty, and both
        // stored tokens have been replaced by new ones.
        assertEquals(List.of("pr-1", "pr-2"), ids(new JSONArray(stub.punches(emp))));
        assertEquals(List.of(), queued());
        assertNotNull(GeofenceProfile.token(app));
        assertNotEquals(held[0], GeofenceProfile.token(app));
        assertNotEquals(held[1], GeofenceProfile.refreshToken(app));
    }

    @Test
    public void refusedRefreshTokenStopsTheFlushClearsTokensAndNotifies() throws Exception {
        TimeclockStub stub = Host.stub();
        String emp = "emp-pp-refused";
        // The stub does not accept this refresh token, so the renewal fails.
        Host.signIn(app, new String[] {"at_expired", "rt_revoked"});
        queue(emp, "px-1", "px-2");

        // The bridge still answers success here; the failure shows up in the state checked below.
        flushThroughTheBridge();

        assertTrue(stub.punches(emp).isEmpty());
        // Nothing is dropped: both punches stay queued in their original order for a later flush.
        assertEquals(List.of("px-1", "px-2"), queued());
        assertNull(GeofenceProfile.token(app));
        assertNull(GeofenceProfile.refreshToken(app));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(PunchNotifier.SESSION_NOTIFICATION_ID));
    }

    @Test
    public void flushKeepsOrderAfterAFailureDropsRefusalsAndHoldsOtherEmployees() throws Exception {
        TimeclockStub stub = Host.stub();
        String emp = "emp-pp-order";
        Host.signIn(app, stub.signIn());
        GeofenceProfile.applySync(app, profile(emp));
        PendingPunches.add(app, punch("po-1", emp, "ENTRADA", "2025-03-03 08:30:00"));
        // The stub refuses this punch's type, so once it is actually sent it is dropped rather
        // than kept.
        PendingPunches.add(app, punch("po-bad", emp, "ALMOCO", "2025-03-03 13:00:00"));
        // This punch belongs to an employee other than the stored profile's one.
        PendingPunches.add(app, punch("po-other", "emp-pp-other", "ENTRADA", "2025-03-03 08:31:00"));
        PendingPunches.add(app, punch("po-2", emp, "SAIDA", "2025-03-03 18:00:00"));

        // Every access token expired: the renewed one is refused too, so the first punch fails.
        stub.tokenLifetime(0);
        try {
            PendingPunches.flush(app);
        } finally {
            stub.tokenLifetime(3600000);
        }
        assertTrue(stub.punches(emp).isEmpty());
        // The first failure stops the flush, so all four punches stay queued in order.
        assertEquals(List.of("po-1", "po-bad", "po-other", "po-2"), queued());

        // Worked case: po-1 posts, po-bad is refused and dropped, po-other is held for its own
        // employee, po-2 posts; the stub ends with po-1, po-2 and the queue with po-other.
        PendingPunches.flush(app);
        assertEquals(List.of("po-1", "po-2"), ids(new JSONArray(stub.punches(emp))));
        assertTrue(stub.punches("emp-pp-other").isEmpty());
        assertEquals(List.of("po-other"), queued());
    }

    @Test
    public void addSkipsDuplicatesAndKeepsTheNewest30() throws Exception {
        String emp = "emp-pp-queue";
        PendingPunches.add(app, punch("pq-0", emp, "ENTRADA", "2025-03-03 08:30:00"));
        // Same id as the first pq-0, so it is skipped even though its type and time differ.
        PendingPunches.add(app, punch("pq-0", emp, "SAIDA", "2025-03-03 18:00:00"));
        // A new id but the same employee, type and time as pq-0, so it is skipped too; pq-1
        // differs in type and is kept.
        PendingPunches.add(app, punch("pq-x", emp, "ENTRADA", "2025-03-03 08:30:00"));
        PendingPunches.add(app, punch("pq-1", emp, "SAIDA", "2025-03-03 08:30:00"));
        assertEquals(List.of("pq-0", "pq-1"), queued());

        // Adds 29 more at distinct minutes, 08:12 to 08:40, giving 31; the oldest, pq-0, is
        // dropped to keep 30, from pq-1 to pq-30.
        for (int i = 2; i <= 30; i++) {
            PendingPunches.add(app, punch("pq-" + i, emp, "ENTRADA", "2025-03-04 08:" + (10 + i) + ":00"));
        }
        List<String> ids = queued();
        assertEquals(30, ids.size());
        assertEquals("pq-1", ids.get(0));
        assertEquals("pq-30", ids.get(29));
    }

    private void queue(String employee, String... ids) throws Exception {
        GeofenceProfile.applySync(app, profile(employee));
        for (int i = 0; i < ids.length; i++) {
            // Each id gets a different day so none of them counts as a duplicate.
            PendingPunches.add(app, punch(ids[i], employee, "ENTRADA", "2025-03-0" + (i + 1) + " 08:30:00"));
        }
    }

    private void flushThroughTheBridge() throws Exception {
        // A fresh MainActivity is started so the bridge call reaches the plugin.
        Host.Web web = new Host.Web(Host.start(new Intent(app, MainActivity.class)).get());
        JSONObject answer = web.call("CynevelGeofence", "flushPunches", null);
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    private List<String> queued() throws Exception {
        return ids(new JSONArray(GeofenceProfile.pendingPunches(app)));
    }

    private static List<String> ids(JSONArray punches) {
        List<String> ids = new ArrayList<>();
        // optString turns a missing id into an empty string, so a malformed entry still shows up
        // in the list.
        for (int i = 0; i < punches.length(); i++) ids.add(punches.optJSONObject(i).optString("id"));
        return ids;
    }
}
