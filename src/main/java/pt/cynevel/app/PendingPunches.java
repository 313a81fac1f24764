/*
 * Holds punches that failed to post in a JSON array stored through GeofenceProfile, capped at MAX
 * entries and deduplicated when added. flush first makes sure the session is usable, then posts
 * queued punches in order, dropping those delivered or permanently refused, retrying once after a
 * 401 when the session renews, and keeping the first failure and everything after it for the next
 * attempt. add and flush both lock on the class, so their read-modify-write of the stored array
 * never interleaves; flushAsync queues flush on a single background thread.
 */
package pt.cynevel.app;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Punches that could not reach the server, queued durably and flushed later.
 */
final class PendingPunches {

    /**
     * Once the queue grows past this, the oldest entries are removed first.
     */
    private static final int MAX = 30;

    // Runs background flushes one at a time.
    private static final ExecutorService FLUSH =
        Executors.newSingleThreadExecutor();

    private PendingPunches() {}

    static void add(Context context, String punchJson) {
        // Input that does not start like a JSON object is ignored silently, as are parse and
        // storage errors below.
        if (punchJson == null || !punchJson.startsWith("{")) return;
        synchronized (PendingPunches.class) {
            try {
                JSONObject next = new JSONObject(punchJson);
                JSONArray list = read(context);

                // Skip a punch already queued, by id or by type and time.
                String id = next.optString("id");
                String type = next.optString("type");
                String formatted = next.optString("dateFormatted");
                // A queued punch with the same non-empty id blocks the new one even at a different
                // time; without an id match, a non-empty type plus an equal dateFormatted also
                // counts as a duplicate.
                for (int i = 0; i < list.length(); i += 1) {
                    JSONObject old = list.optJSONObject(i);
                    if (old == null) continue;
                    if (!id.isEmpty() && id.equals(old.optString("id"))) return;
                    if (
                        !type.isEmpty() &&
                        type.equals(old.optString("type")) &&
                        formatted.equals(old.optString("dateFormatted"))
                    ) return;
                }

                // After appending, entries are dropped from the front until at most 30 remain, so
                // a 31st punch evicts the oldest.
                list.put(next);
                while (list.length() > MAX) list.remove(0);
                GeofenceProfile.savePendingPunches(context, list.toString());
            } catch (Exception ignored) {}
        }
    }

    /** Safe to call from a BroadcastReceiver: hops off the main thread. */
    static void flushAsync(Context context) {
        final Context app = context.getApplicationContext();
        // The application context is captured so the queued task does not hold a receiver or
        // activity context.
        FLUSH.execute(() -> flush(app));
    }

    static void flush(Context context) {
        synchronized (PendingPunches.class) {
        // Make sure the session is usable before touching the queue.
        SessionRefresh.Outcome session = SessionRefresh.ensure(context);
        // Any outcome other than CURRENT or RENEWED leaves the queue untouched.
        if (
            session != SessionRefresh.Outcome.CURRENT &&
            session != SessionRefresh.Outcome.RENEWED
        ) return;

        JSONArray list = read(context);
        if (list.length() == 0) return;

        JSONObject profile = GeofenceProfile.load(context);
        // Empty when no profile is stored, which turns off the employee filter below so every
        // punch is attempted.
        String owner = profile == null ? "" : profile.optString("employeeId");

        JSONArray remaining = new JSONArray();
        String token = GeofenceProfile.token(context);
        boolean stopped = false;

        for (int i = 0; i < list.length(); i += 1) {
            JSONObject punch = list.optJSONObject(i);
            if (punch == null) continue;
            if (stopped) {
                // An attempt already failed: keep the rest for the next flush.
                remaining.put(punch);
                continue;
            }

            // Never send a punch to a different employee after a sign-in swap.
            if (
                !owner.isEmpty() &&
                !owner.equals(punch.optString("employeeId"))
            ) {
                remaining.put(punch);
                continue;
            }

            try {
                // post returns a synthetic 401 when there is no token, so a missing token takes
                // the same refresh path as an expired one.
                PunchPoster.Response response = post(token, punch);
                if (response != null && response.status == 401) {
                    SessionRefresh.Outcome outcome = SessionRefresh.refresh(context);
                    // On renewal the fresh token is read and the same punch posted once more; that
                    // result then goes through the checks below.
                    if (outcome == SessionRefresh.Outcome.RENEWED) {
                        token = GeofenceProfile.token(context);
                        response = post(token, punch);
                    } else if (outcome == SessionRefresh.Outcome.TRANSIENT) {
                        remaining.put(punch);
                        stopped = true;
                        continue;
                    } else {
                        remaining.put(punch);
                        PunchNotifier.sessionExpired(context);
                        stopped = true;
                        continue;
                    }
                }

                if (response != null && response.posted()) {
                    // Sent this time: dropping it from the queue.
                    continue;
                }
                if (
                    response != null &&
                    (response.status == 400 || response.status == 404 || response.status == 422)
                ) {
                    // The server refused this punch for good; it is dropped
                    // like a delivered one so it cannot wedge the queue.
                    continue;
                }
            } catch (Exception ignored) {
                // Network failure — keep and retry on next flush.
            }
            // Reached for network errors, a null response and any other status, including a 401
            // that persisted after renewal; stopping here keeps queue order because later punches
            // are only copied.
            remaining.put(punch);
            stopped = true;
        }

        // The stored array is replaced even when nothing was sent; punches added meanwhile are not
        // lost, because add waits on the same lock.
        GeofenceProfile.savePendingPunches(context, remaining.toString());
        }
    }

    private static PunchPoster.Response post(
        String token,
        JSONObject punch
    ) throws Exception
    {
        // A synthetic 401 lets flush treat a missing token like a rejected one.
        if (token == null) {
            return new PunchPoster.Response(
                401,
                "unauthorized",
                "",
                "",
                ""
            );
        }
        return PunchPoster.post(token, punch.toString());
    }

    private static JSONArray read(Context context) {
        try {
            String raw = GeofenceProfile.pendingPunches(context);
            // Anything not starting with "[", including null or unparsable data, reads as an empty
            // queue, which the next add then overwrites.
            return raw != null && raw.startsWith("[") ? new JSONArray(raw) : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
