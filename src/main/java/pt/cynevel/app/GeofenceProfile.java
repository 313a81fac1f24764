/*
 * Keeps the background service's working state in private shared preferences, so the service can
 * act without the web view. The state covers a JSON employee and schedule profile, a diagnostics
 * object, a session-notification flag and a queue of pending punches. Each writer loads the
 * profile, edits the parsed copy and commits the whole JSON string back. The synchronized writers
 * share the class lock, so two of them cannot overwrite each other's edits. Readers take an
 * already loaded profile object, so a caller loads once and then queries it many times. API tokens
 * are read from and written to a separate preferences file.
 */
package pt.cynevel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the background service needs to act without involving the web view:
 * the employee + schedule profile (synced from the app) and the API auth tokens (read
 * from the Capacitor preferences).
 */
public final class GeofenceProfile {

    /**
     * Name of the preferences file that holds the profile, the diagnostics, the session flag and
     * the pending punches. It is package-visible so other classes in the package can open the same
     * file.
     */
    static final String PREFS = "cynevel_bg";
    private static final String TOKEN_PREFS = "CapacitorStorage";
    private static final String KEY = "profile";
    private static final String TOKEN_KEY = "cynevel_token";
    private static final String REFRESH_KEY = "cynevel_refresh";
    /**
     * The pending punches are kept under their own key, outside the profile JSON, so applySync and
     * clear never touch them.
     */
    private static final String PENDING_KEY = "pending_punches";
    /**
     * The diagnostics are kept apart from the profile, so writing samples never rewrites the
     * profile string.
     */
    private static final String DIAG = "diag";

    private GeofenceProfile() {}

    /**
     * Returns null when nothing is stored, when the stored string is empty or is not valid JSON,
     * or when employeeId is missing or empty. Every caller therefore treats null as "no usable
     * profile" and gets a fresh parsed copy on each call.
     */
    public static JSONObject load(Context context) {
        SharedPreferences prefs = prefs(context);
        String raw = prefs.getString(KEY, null);
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject profile = new JSONObject(raw);
            // A profile without an employee is not usable.
            if (!profile.has("employeeId") || profile.optString("employeeId").isEmpty()) {
                return null;
            }
            return profile;
        } catch (JSONException e) {
            return null;
        }
    }

    public static synchronized void clear(Context context) {
        // Removes the profile and the diagnostics and resets the session flag in one synchronous
        // commit. The tokens live in the other file and stay, and the pending punches stay too.
        prefs(context).edit().remove(KEY).remove(DIAG).putBoolean(SESSION_NOTIFIED, false).commit();
    }

    /**
     * Adopt the app's fresh schedule snapshot without losing the service's own state:
     * the transition log, the fingerprint, the notification id and the fence/exit
     * bookkeeping are carried over from the stored profile.
     */
    public static synchronized void applySync(Context context, JSONObject fromApp) {
        // A snapshot without an employee is treated as a sign-out, so the stored state is wiped
        // rather than merged.
        if (fromApp == null || fromApp.optString("employeeId").isEmpty()) {
            clear(context);
            return;
        }
        // The stored profile is read before the new one is built, because the punch merge and the
        // carried-over service fields come from it. It is null on the first sync.
        JSONObject current = load(context);
        JSONObject next = new JSONObject();
        try {
            next.put("employeeId", fromApp.optString("employeeId"));
            next.put("employeeName", fromApp.optString("employeeName"));
            next.put("companyId", fromApp.optString("companyId"));
            // Any policy other than exactly "auto", including a missing one, is stored as "ask".
            next.put("zoneExitPolicy",
                "auto".equals(fromApp.optString("zoneExitPolicy", "ask")) ? "auto" : "ask");
            next.put("shiftStart", fromApp.optString("shiftStart"));
            next.put("shiftEnd", fromApp.optString("shiftEnd"));
            next.put("lunchStart", fromApp.optString("lunchStart"));
            next.put("lunchEnd", fromApp.optString("lunchEnd"));
            // A missing workDays array falls back to days 1 to 5. An array that is present but
            // empty is kept as it is.
            JSONArray workDays = fromApp.optJSONArray("workDays");
            if (workDays == null) {
                workDays = new JSONArray();
                int[] defaults = {1, 2, 3, 4, 5};
                for (int day : defaults) workDays.put(day);
            }
            next.put("workDays", workDays);
            next.put("locations", fromApp.optJSONArray("locations") == null ? new JSONArray() : fromApp.optJSONArray("locations"));
            next.put("assignedLocationId", fromApp.optString("assignedLocationId"));
            // The voided list is written only when it is non-empty. The rebuilt profile starts
            // empty, so a sync with no voided punches on either side leaves no voidedPunchAts key.
            JSONArray voided = mergedVoidedPunches(current, fromApp);
            if (voided.length() > 0) next.put("voidedPunchAts", voided);
            // The newer, non-voided punch wins: the service's stored punch if it is later
            // than the app's, otherwise the app's. A voided punch is never kept.
            long fromAppAt = longValue(fromApp, "lastPunchAt");
            // longValue also accepts numeric strings, so a timestamp sent as "1700" still compares
            // as 1700. Anything unparseable counts as 0.
            long currentAt = current == null ? 0 : longValue(current, "lastPunchAt");
            // containsLong treats 0 as never voided, so an absent punch time cannot match the
            // voided list.
            boolean appVoided = containsLong(voided, fromAppAt);
            boolean serviceVoided = containsLong(voided, currentAt);
            // Worked case: the app sends lastPunchAt 1000, which is in the voided list, and the
            // service holds 2000, which is not. The service's 2000 is kept. If 2000 were voided as
            // well, or were 0, all three punch fields would be cleared.
            if (appVoided) {
                if (currentAt > 0 && !serviceVoided) {
                    next.put("lastPunchType", text(current, "lastPunchType"));
                    next.put("lastPunchAt", currentAt);
                    next.put("lastPunchDay", text(current, "lastPunchDay"));
                } else {
                    next.put("lastPunchType", "");
                    next.put("lastPunchAt", 0L);
                    next.put("lastPunchDay", "");
                }
            } else if (current != null && currentAt > fromAppAt && !serviceVoided) {
                next.put("lastPunchType", text(current, "lastPunchType"));
                next.put("lastPunchAt", currentAt);
                next.put("lastPunchDay", text(current, "lastPunchDay"));
            } else {
                next.put("lastPunchType", text(fromApp, "lastPunchType"));
                next.put("lastPunchAt", fromAppAt);
                next.put("lastPunchDay", text(fromApp, "lastPunchDay"));
            }
            // On a first sync these service-owned fields are simply left absent, and the readers
            // fall back to their defaults of "", 0 or null.
            if (current != null) {
                next.put("lastTransitionKey", current.optString("lastTransitionKey"));
                next.put("lastTransitionAt", longValue(current, "lastTransitionAt"));
                next.put("registeredFingerprint", current.optString("registeredFingerprint"));
                next.put("lastNotifiedId", current.optString("lastNotifiedId"));
                // Last known fence sides and the evidence behind them carry over.
                if (current.optJSONObject("fenceSides") != null) {
                    next.put("fenceSides", current.optJSONObject("fenceSides"));
                }
                next.put("fenceStateDay", current.optString("fenceStateDay"));
                // A pending exit is dropped when the stored punch was voided.
                if (current.optJSONObject("exitWatch") != null && !serviceVoided) next.put("exitWatch", current.optJSONObject("exitWatch"));
                if (current.optJSONObject("lastInside") != null) next.put("lastInside", current.optJSONObject("lastInside"));
                if (current.optJSONObject("exitLatch") != null) next.put("exitLatch", current.optJSONObject("exitLatch"));
                if (current.optJSONObject("fenceInsideAt") != null) next.put("fenceInsideAt", current.optJSONObject("fenceInsideAt"));
                next.put("lastCatchUpAt", current.optLong("lastCatchUpAt", 0));
            }
            // commit writes synchronously. Its result is ignored, so a failed write leaves the old
            // profile in place with no signal to the caller.
            prefs(context).edit().putString(KEY, next.toString()).commit();
        } catch (JSONException e) {
            // Nothing is saved when the snapshot cannot be built.
        }
    }

    /**
     * Forgets the stored punch at this time and remembers it as voided.
     */
    public static synchronized void dropPunchAt(Context context, long punchAt) {
        JSONObject profile = load(context);
        // Nothing happens unless punchAt matches the stored punch exactly. A stale or mismatched
        // time is not added to the voided list either.
        if (profile == null || punchAt <= 0 || profile.optLong("lastPunchAt") != punchAt) return;
        try {
            profile.put("lastPunchType", "");
            profile.put("lastPunchDay", "");
            profile.put("lastPunchAt", 0L);
            // A dropped punch also drops any pending exit.
            profile.remove("exitWatch");
            // The voided time goes to the front of the list, so a later sync can reject this punch
            // if the app still reports it.
            rememberVoidedPunch(profile, punchAt);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /** Stores the last punch; an empty type or a non-positive time clears it. */
    public static synchronized void rememberPunch(Context context, String type, String day, long at) {
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            // A null or empty type, or a time of 0 or less, clears all three punch fields
            // together, so they never disagree about whether a punch exists.
            if (type == null || type.isEmpty() || at <= 0) {
                profile.put("lastPunchType", "");
                profile.put("lastPunchDay", "");
                profile.put("lastPunchAt", 0L);
            } else {
                profile.put("lastPunchType", type);
                // A null day removes the key, because put with a null value removes the mapping in
                // this JSON library. text() then reads it back as "".
                profile.put("lastPunchDay", day);
                profile.put("lastPunchAt", at);
            }
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    public static synchronized void rememberTransition(Context context, String key, long at) {
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            // Overwrites the single remembered transition. Only the latest key and time are kept.
            profile.put("lastTransitionKey", key);
            profile.put("lastTransitionAt", at);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    public static synchronized void rememberFingerprint(Context context, String fingerprint) {
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            // A null fingerprint is stored as "", which is also what optString returns when the
            // key is missing.
            profile.put("registeredFingerprint", fingerprint == null ? "" : fingerprint);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /**
     * This read is not synchronized. It compares against the last id saved by rememberNotified and
     * returns false when there is no profile or the id is null.
     */
    public static boolean alreadyNotified(Context context, String transitionId) {
        JSONObject profile = load(context);
        return profile != null
            && transitionId != null
            && transitionId.equals(profile.optString("lastNotifiedId"));
    }

    public static synchronized void rememberNotified(Context context, String transitionId) {
        JSONObject profile = load(context);
        // A null id is ignored, so a previously stored id is never erased through this path.
        if (profile == null || transitionId == null) return;
        try {
            profile.put("lastNotifiedId", transitionId);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    // ───── session notification ─────
    private static final String SESSION_NOTIFIED = "session_notified";

    public static boolean sessionNotified(Context context) {
        return prefs(context).getBoolean(SESSION_NOTIFIED, false);
    }

    public static void setSessionNotified(Context context, boolean shown) {
        prefs(context).edit().putBoolean(SESSION_NOTIFIED, shown).commit();
    }

    // ───── API credentials ─────

    public static String token(Context context) { return prefString(context, TOKEN_KEY); }
    /**
     * Both getters trim the value and return null for a missing or blank one, so callers only need
     * to check for null.
     */
    public static String refreshToken(Context context) { return prefString(context, REFRESH_KEY); }

    /** Stores the non-blank tokens, trimmed; blank ones leave the stored value alone. */
    public static void saveTokens(Context context, String token, String refreshToken) {
        // Both tokens go through one editor and one commit. If both are blank, the commit writes
        // nothing.
        SharedPreferences.Editor editor = tokenPrefs(context).edit();
        if (token != null && !token.trim().isEmpty()) editor.putString(TOKEN_KEY, token.trim());
        if (refreshToken != null && !refreshToken.trim().isEmpty()) {
            editor.putString(REFRESH_KEY, refreshToken.trim());
        }
        editor.commit();
    }

    public static void clearTokens(Context context) {
        tokenPrefs(context).edit().remove(TOKEN_KEY).remove(REFRESH_KEY).commit();
    }

    /**
     * Example: a stored "  abc " is returned as "abc", and a stored " " is returned as null.
     */
    private static String prefString(Context context, String key) {
        String value = tokenPrefs(context).getString(key, null);
        if (value == null) return null;
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * The token file is separate from PREFS, so clear() and clearTokens() each affect only their
     * own file.
     */
    private static SharedPreferences tokenPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE);
    }

    // ───── reconciliation bookkeeping ─────

    public static long lastCatchUpAt(JSONObject profile) {
        // Returns 0 when there is no profile or no catch-up time has been recorded.
        return profile == null ? 0 : profile.optLong("lastCatchUpAt", 0);
    }

    public static synchronized void rememberCatchUp(Context context, long at) {
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            profile.put("lastCatchUpAt", at);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    // ───── punches the server did not take yet ─────

    static String pendingPunches(Context context) {
        // Returns the raw JSON text without checking it. The default "[]" lets callers parse it as
        // an empty array when nothing has been saved.
        return prefs(context).getString(PENDING_KEY, "[]");
    }

    static void savePendingPunches(Context context, String json) {
        // A null value is stored as "[]", so the next read still yields parseable text.
        prefs(context).edit().putString(PENDING_KEY, json == null ? "[]" : json).commit();
    }

    /**
     * Copies the schedule and last punch into the rules snapshot. When workDays is absent, a null
     * array is passed on. Any entry that is not a number becomes -1.
     */
    public static AutoPunchRules.Snapshot snapshot(JSONObject profile) {
        if (profile == null) return null;
        return new AutoPunchRules.Snapshot(
            profile.optString("shiftStart", ""),
            profile.optString("shiftEnd", ""),
            profile.optString("lunchStart", ""),
            profile.optString("lunchEnd", ""),
            workDays(profile.optJSONArray("workDays")),
            profile.optString("lastPunchType", ""),
            profile.optString("lastPunchDay", ""),
            profile.optLong("lastPunchAt", 0)
        );
    }

    /** Identifies the configured locations by id, centre and radius. */
    public static String locationFingerprint(JSONObject profile) {
        if (profile == null) return "";
        JSONArray locations = profile.optJSONArray("locations");
        if (locations == null) return "";
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < locations.length(); index += 1) {
            JSONObject location = locations.optJSONObject(index);
            if (location == null) continue;
            out.append(location.optString("id")).append('@')
                .append(location.optDouble("latitude")).append(',')
                .append(location.optDouble("longitude")).append('/')
                .append(location.optDouble("radiusMeters")).append(";")
                .append("dwell").append(";");
        }
        return out.toString();
    }

    // ───── fence state: last known side + the evidence behind it ─────

    /** Last known side of one fence, or null when unknown or it belongs to an old day. */
    public static String fenceSide(JSONObject profile, String locationId, String today, boolean offline) {
        if (profile == null || locationId == null) return null;
        // today must not be null, because equals is called on it. When offline, sides from an
        // earlier day are still returned. Otherwise they expire once the stored day differs from
        // today.
        if (!today.equals(profile.optString("fenceStateDay")) && !offline) return null;
        JSONObject sides = profile.optJSONObject("fenceSides");
        if (sides == null) return null;
        String side = sides.optString(locationId, "");
        // Any stored value other than exactly "in" or "out" is reported as unknown.
        return "in".equals(side) || "out".equals(side) ? side : null;
    }

    public static synchronized void rememberFence(Context context, String locationId, String side, String today) {
        if (locationId == null || locationId.isEmpty()) return;
        // Only "in" and "out" are written. Other values are ignored, so fenceSide never has to
        // filter out anything this method wrote.
        if (!"in".equals(side) && !"out".equals(side)) return;
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            JSONObject sides = profile.optJSONObject("fenceSides");
            if (sides == null) sides = new JSONObject();
            sides.put(locationId, side);
            profile.put("fenceSides", sides);
            // There is one day stamp shared by all fences. Writing any fence re-dates every stored
            // side to today.
            profile.put("fenceStateDay", today == null ? "" : today);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /** Starts watching for an exit from this fence; keeps any readings already gathered. */
    public static synchronized void armExit(Context context, String locationId, long at) {
        if (locationId == null || locationId.isEmpty()) return;
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            JSONObject exits = profile.optJSONObject("exitWatch");
            if (exits == null) exits = new JSONObject();
            JSONObject exit = exits.optJSONObject(locationId);
            if (exit == null) exit = new JSONObject();
            exit.put("armed", true);
            if (at > 0) exit.put("armedAt", at);
            if (!exit.has("readings")) exit.put("readings", new JSONArray());
            exits.put(locationId, exit);
            profile.put("exitWatch", exits);
            JSONObject insideAt = profile.optJSONObject("fenceInsideAt");
            // Arming forgets this fence's recorded inside time, so fenceInsideAt returns 0 for it
            // until noteFenceInside runs again.
            if (insideAt != null) insideAt.remove(locationId);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /** Records being inside this fence, which cancels its pending exit and exit latch. */
    public static synchronized void noteFenceInside(Context context, String locationId, long at) {
        if (locationId == null || locationId.isEmpty() || at <= 0) return;
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            JSONObject insideAt = profile.optJSONObject("fenceInsideAt");
            if (insideAt == null) insideAt = new JSONObject();
            // The newest inside time is kept. Example: with 700 stored, a call with 500 leaves
            // 700, while a call with 900 stores 900.
            if (at >= insideAt.optLong(locationId)) insideAt.put(locationId, at);
            profile.put("fenceInsideAt", insideAt);
            JSONObject exits = profile.optJSONObject("exitWatch");
            // Checked before removal, so the diagnostics below are written only when some exit
            // entry existed, whether it was armed or only held readings.
            boolean hadExit = exits != null && exits.has(locationId);
            if (exits != null) {
                exits.remove(locationId);
                profile.put("exitWatch", exits);
            }
            JSONObject latches = profile.optJSONObject("exitLatch");
            if (latches != null) {
                latches.remove(locationId);
                profile.put("exitLatch", latches);
            }
            // The profile is committed before the diagnostics are merged. mergeDiag takes the same
            // class lock, which is reentrant, so calling it here cannot deadlock.
            prefs(context).edit().putString(KEY, profile.toString()).commit();
            if (hadExit) {
                JSONObject updates = new JSONObject();
                updates.put("lastExitReason", "reentered");
                updates.put("lastExitReadings", 0);
                mergeDiag(context, updates);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns 0 when there is no profile, no id, or no time for that location.
     */
    public static long fenceInsideAt(JSONObject profile, String locationId) {
        if (profile == null || locationId == null) return 0;
        JSONObject insideAt = profile.optJSONObject("fenceInsideAt");
        return insideAt == null ? 0 : insideAt.optLong(locationId);
    }

    /**
     * The profile is rewritten even when the location had no entry in exitWatch.
     */
    public static synchronized void clearExitWatch(Context context, String locationId) {
        JSONObject profile = load(context);
        if (profile == null) return;
        JSONObject exits = profile.optJSONObject("exitWatch");
        if (exits == null || locationId == null) return;
        exits.remove(locationId);
        try {
            profile.put("exitWatch", exits);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    // ───── exit confirmation: persisted so it survives a service restart ─────

    public static boolean exitArmed(JSONObject profile, String locationId) {
        // An entry that holds readings but is not armed counts as not armed.
        JSONObject exit = exitEntry(profile, locationId);
        return exit != null && exit.optBoolean("armed");
    }

    public static long exitArmedAt(JSONObject profile, String locationId) {
        JSONObject exit = exitEntry(profile, locationId);
        // Returns 0 when the entry is not armed, and also when it is armed without an armedAt.
        return exit != null && exit.optBoolean("armed") ? exit.optLong("armedAt") : 0;
    }

    /**
     * The readings are rebuilt in their stored order, and non-object rows are skipped. Missing
     * numbers come back as NaN, and a missing time comes back as 0.
     */
    public static List<ExitConfirmation.Reading> exitReadings(JSONObject profile, String locationId) {
        JSONObject exit = exitEntry(profile, locationId);
        if (exit == null) return new ArrayList<>();
        JSONArray array = exit.optJSONArray("readings");
        List<ExitConfirmation.Reading> readings = new ArrayList<>();
        if (array == null) return readings;
        for (int index = 0; index < array.length(); index += 1) {
            JSONObject reading = array.optJSONObject(index);
            if (reading == null) continue;
            readings.add(new ExitConfirmation.Reading(
                reading.optLong("at"),
                reading.optDouble("distance"),
                reading.optDouble("accuracy"),
                reading.optDouble("latitude"),
                reading.optDouble("longitude")
            ));
        }
        return readings;
    }

    public static synchronized void saveExitWatch(Context context, String locationId, boolean armed,
                                                  List<ExitConfirmation.Reading> readings) {
        if (locationId == null || locationId.isEmpty()) return;
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            JSONObject exits = profile.optJSONObject("exitWatch");
            if (exits == null) exits = new JSONObject();
            JSONObject existing = exits.optJSONObject(locationId);
            // A disarmed watch with no readings removes the entry, which is the same state as
            // never having armed it.
            if (!armed && (readings == null || readings.isEmpty())) {
                exits.remove(locationId);
            } else {
                // The entry is rebuilt from scratch, so the stored readings are replaced by the
                // given list rather than appended to.
                JSONObject exit = new JSONObject();
                exit.put("armed", armed);
                // Keep the original arming time.
                long armedAt = existing == null ? 0 : existing.optLong("armedAt");
                if (armedAt > 0) exit.put("armedAt", armedAt);
                JSONArray array = new JSONArray();
                if (readings != null) {
                    for (ExitConfirmation.Reading reading : readings) {
                        JSONObject row = new JSONObject();
                        row.put("at", reading.at);
                        row.put("distance", reading.distance);
                        row.put("accuracy", reading.accuracy);
                        row.put("latitude", reading.latitude);
                        row.put("longitude", reading.longitude);
                        array.put(row);
                    }
                }
                exit.put("readings", array);
                exits.put(locationId, exit);
            }
            profile.put("exitWatch", exits);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /**
     * True when any location's watch is armed or still holds readings, matching the rule
     * saveExitWatch uses to decide whether to keep an entry.
     */
    public static boolean exitPending(JSONObject profile) {
        JSONObject exits = profile == null ? null : profile.optJSONObject("exitWatch");
        if (exits == null) return false;
        Iterator<String> ids = exits.keys();
        while (ids.hasNext()) {
            JSONObject exit = exits.optJSONObject(ids.next());
            if (exit == null) continue;
            if (exit.optBoolean("armed")) return true;
            JSONArray readings = exit.optJSONArray("readings");
            if (readings != null && readings.length() > 0) return true;
        }
        return false;
    }

    /** The latest reading taken inside this location, kept per location and overwritten
     * by the next one. */
    public static synchronized void rememberLastInside(Context context, String locationId, double latitude,
                                          double longitude, double accuracy, long at, double distance) {
        // Non-positive times and empty ids are ignored. The stored entry for the location is
        // replaced, not merged.
        if (locationId == null || locationId.isEmpty() || at <= 0) return;
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            JSONObject insides = profile.optJSONObject("lastInside");
            if (insides == null) insides = new JSONObject();
            JSONObject inside = new JSONObject();
            inside.put("at", at);
            inside.put("latitude", latitude);
            inside.put("longitude", longitude);
            inside.put("accuracy", accuracy);
            inside.put("distance", distance);
            insides.put(locationId, inside);
            profile.put("lastInside", insides);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    public static ExitConfirmation.Reading lastInside(JSONObject profile, String locationId) {
        if (profile == null || locationId == null) return null;
        JSONObject insides = profile.optJSONObject("lastInside");
        if (insides == null) return null;
        JSONObject inside = insides.optJSONObject(locationId);
        // An entry without a positive time is treated as absent, matching the guard used when it
        // is written.
        if (inside == null || inside.optLong("at") <= 0) return null;
        return new ExitConfirmation.Reading(
            inside.optLong("at"),
            inside.optDouble("distance"),
            inside.optDouble("accuracy"),
            inside.optDouble("latitude"),
            inside.optDouble("longitude")
        );
    }

    /** True once an exit was latched for this location; cleared by being inside again. */
    public static boolean exitLatched(JSONObject profile, String locationId) {
        if (profile == null || locationId == null) return false;
        JSONObject latches = profile.optJSONObject("exitLatch");
        // optBoolean gives false for a missing location, so only an explicit latch counts.
        return latches != null && latches.optBoolean(locationId);
    }

    public static synchronized void latchExit(Context context, String locationId) {
        if (locationId == null || locationId.isEmpty()) return;
        JSONObject profile = load(context);
        if (profile == null) return;
        try {
            JSONObject latches = profile.optJSONObject("exitLatch");
            if (latches == null) latches = new JSONObject();
            // The latch is stored as true and is only removed by noteFenceInside. No method here
            // sets it to false.
            latches.put(locationId, true);
            profile.put("exitLatch", latches);
            prefs(context).edit().putString(KEY, profile.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /** The largest number of readings held by any pending exit; 0 means none. */
    public static int exitReadingCount(JSONObject profile) {
        // Example: two watched locations holding 2 and 5 readings give 5. Entries without a
        // readings array count as 0.
        JSONObject exits = profile == null ? null : profile.optJSONObject("exitWatch");
        if (exits == null) return 0;
        int deepest = 0;
        Iterator<String> ids = exits.keys();
        while (ids.hasNext()) {
            JSONObject exit = exits.optJSONObject(ids.next());
            if (exit != null && exit.optJSONArray("readings") != null) {
                deepest = Math.max(deepest, exit.optJSONArray("readings").length());
            }
        }
        return deepest;
    }

    /**
     * Shared lookup for the exit readers. It returns null when the profile, the id, exitWatch or
     * the location's entry is missing.
     */
    private static JSONObject exitEntry(JSONObject profile, String locationId) {
        if (profile == null || locationId == null) return null;
        JSONObject exits = profile.optJSONObject("exitWatch");
        return exits == null ? null : exits.optJSONObject(locationId);
    }

    // ───── diagnostics ─────

    public static JSONObject diag(Context context) {
        // A missing or unparsable diagnostics string gives a new empty object. Edits to the
        // returned object are not saved unless they go through rememberSample or mergeDiag.
        String raw = prefs(context).getString(DIAG, null);
        if (raw == null || raw.isEmpty()) return new JSONObject();
        try { return new JSONObject(raw); } catch (JSONException e) { return new JSONObject(); }
    }

    /** Records one location sample with its result, distance and accuracy. */
    public static synchronized void rememberSample(Context context, long at, String result,
                                                   double distanceMeters, double accuracyMeters) {
        // Samples with a time of 0 or less are dropped without touching the stored diagnostics.
        if (at <= 0) return;
        JSONObject diag = diag(context);
        try {
            JSONArray previous = diag.optJSONArray("sampleTicks");
            // Newest first, at most 8 entries.
            JSONArray ticks = new JSONArray();
            JSONObject sample = new JSONObject();
            sample.put("at", at);
            sample.put("result", result == null ? "none" : result);
            // Unknown or negative values are stored as -1.
            sample.put("distance", distanceMeters < 0 || Double.isNaN(distanceMeters) ? -1 : Math.round(distanceMeters));
            sample.put("accuracy", accuracyMeters < 0 || Double.isNaN(accuracyMeters) ? -1 : Math.round(accuracyMeters));
            ticks.put(sample);
            if (previous != null) {
                // The new sample is placed first, so at most 7 older ticks are copied. With 8
                // stored, the oldest one falls off.
                for (int i = 0; i < previous.length() && ticks.length() < 8; i++) {
                    ticks.put(previous.get(i));
                }
            }
            diag.put("sampleTicks", ticks);
            prefs(context).edit().putString(DIAG, diag.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Keys are overwritten one by one. Keys absent from updates keep their stored values.
     */
    public static synchronized void mergeDiag(Context context, JSONObject updates) {
        if (updates == null) return;
        JSONObject diag = diag(context);
        try {
            Iterator<String> keys = updates.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                diag.put(key, updates.get(key));
            }
            prefs(context).edit().putString(DIAG, diag.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns the first location whose id matches, or null when none matches.
     */
    public static JSONObject locationById(JSONObject profile, String id) {
        if (profile == null || id == null) return null;
        JSONArray locations = profile.optJSONArray("locations");
        if (locations == null) return null;
        for (int index = 0; index < locations.length(); index += 1) {
            JSONObject location = locations.optJSONObject(index);
            if (location != null && id.equals(location.optString("id"))) return location;
        }
        return null;
    }

    /**
     * Numbers are truncated to int. Anything else, such as the string "1", becomes -1, so the
     * array length always matches the stored array.
     */
    private static int[] workDays(JSONArray array) {
        if (array == null) return null;
        int[] days = new int[array.length()];
        for (int index = 0; index < days.length; index += 1) {
            Object raw = array.opt(index);
            days[index] = raw instanceof Number ? ((Number) raw).intValue() : -1;
        }
        return days;
    }

    /**
     * Example: 42, 42.9 and "42" give 42, 42, 42. A missing key, null, "x" or a boolean gives 0.
     */
    private static long longValue(JSONObject object, String name) {
        if (object == null || object.isNull(name)) return 0;
        Object raw = object.opt(name);
        if (raw instanceof Number) return ((Number) raw).longValue();
        if (raw instanceof String) {
            try { return Long.parseLong((String) raw); } catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }

    /**
     * A wanted value of 0 or less is never found. Entries that are not numbers read as 0, so they
     * cannot match.
     */
    private static boolean containsLong(JSONArray array, long wanted) {
        if (array == null || wanted <= 0) return false;
        for (int index = 0; index < array.length(); index += 1) {
            if (array.optLong(index) == wanted) return true;
        }
        return false;
    }

    /**
     * The incoming list is appended first, so when the cap of 8 is reached, the app's entries take
     * priority over the stored ones.
     */
    private static JSONArray mergedVoidedPunches(JSONObject current, JSONObject incoming) {
        JSONArray out = new JSONArray();
        appendVoided(out, incoming == null ? null : incoming.optJSONArray("voidedPunchAts"));
        appendVoided(out, current == null ? null : current.optJSONArray("voidedPunchAts"));
        return out;
    }

    /**
     * Duplicates and non-positive values are skipped. Example: incoming [5,6] and stored [6,7]
     * merge to [5,6,7].
     */
    private static void appendVoided(JSONArray target, JSONArray source) {
        if (source == null) return;
        for (int index = 0; index < source.length() && target.length() < 8; index += 1) {
            long at = source.optLong(index);
            if (at > 0 && !containsLong(target, at)) target.put(at);
        }
    }

    /**
     * Puts the newest time first and keeps at most 8 times. Example: stored [3,4,5] with a new
     * time of 4 gives [4,3,5].
     */
    private static void rememberVoidedPunch(JSONObject profile, long at) throws JSONException {
        JSONArray previous = profile.optJSONArray("voidedPunchAts");
        JSONArray next = new JSONArray();
        next.put(at);
        if (previous != null) {
            for (int index = 0; index < previous.length() && next.length() < 8; index += 1) {
                long previousAt = previous.optLong(index);
                if (previousAt > 0 && previousAt != at) next.put(previousAt);
            }
        }
        profile.put("voidedPunchAts", next);
    }

    /**
     * Only string values are returned. A number, null or missing key gives "".
     */
    private static String text(JSONObject object, String name) {
        if (object == null || object.isNull(name)) return "";
        Object raw = object.opt(name);
        return raw instanceof String ? (String) raw : "";
    }

    /**
     * The application context is used, so the same preferences file is reached whatever context
     * the caller passes in.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final String PUNCH_POSTED = "pt.cynevel.app.PUNCH_POSTED";

}
