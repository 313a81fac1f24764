/*
 * Pure, Android-free rules that turn a geofence enter or exit into the next punch type, plus the
 * texts, ids and radius limits around it. decide and shouldRunWatch read a Snapshot of the shift
 * schedule, work days and last punch. Both trust the last punch only when its day key equals the
 * event's date. All clock math goes through calendar, so dates, minutes and weekdays are always
 * computed in Europe/Lisbon, whatever the device zone.
 */
package pt.cynevel.app;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Regras puras da picagem automática (sem Android).
 */
public final class AutoPunchRules {
    private static final TimeZone LISBON = TimeZone.getTimeZone("Europe/Lisbon");
    /**
     * Two transitions in the same direction within 3 minutes count as one in
     * sameTransitionDebounced.
     */
    public static final long SAME_TRANSITION_DEBOUNCE_MS = 3 * 60L * 1000;
    /**
     * After a SAIDA, an enter within 15 minutes does not produce a new ENTRADA.
     */
    public static final long REENTRY_GUARD_MS = 15 * 60L * 1000;
    public static final float HARDWARE_GEOFENCE_MIN_METERS = 100f;
    /**
     * ENTRADA is proposed only from 90 minutes before shift start until shift end. The watch
     * window runs from 60 minutes before start to 120 minutes after end.
     */
    public static final int ARRIVAL_LEAD_MINUTES = 90;
    public static final int WATCH_LEAD_MINUTES = 60;
    public static final int WATCH_TAIL_MINUTES = 120;

    public static final String DEFAULT_SHIFT_START = "09:00";
    public static final String DEFAULT_SHIFT_END = "18:00";
    public static final String DEFAULT_LUNCH_START = "12:30";
    public static final String DEFAULT_LUNCH_END = "14:00";

    private AutoPunchRules() {}

    public static final class Snapshot {
        public final String shiftStart;
        public final String shiftEnd;
        public final String lunchStart;
        public final String lunchEnd;
        public final int[] workDays;
        public final String lastPunchType;
        public final String lastPunchDay;
        public final long lastPunchAt;

        /**
         * Blank values, including the literal string "null", fall back to shift 09:00–18:00, lunch
         * 12:30–14:00 and Monday–Friday (1..5 in weekday numbering). A blank last type or day
         * becomes null.
         */
        public Snapshot(String shiftStart, String shiftEnd, String lunchStart, String lunchEnd, int[] workDays, String lastPunchType, String lastPunchDay, long lastPunchAt) {
            this.shiftStart = blank(shiftStart) ? DEFAULT_SHIFT_START : shiftStart;
            this.shiftEnd = blank(shiftEnd) ? DEFAULT_SHIFT_END : shiftEnd;
            this.lunchStart = blank(lunchStart) ? DEFAULT_LUNCH_START : lunchStart;
            this.lunchEnd = blank(lunchEnd) ? DEFAULT_LUNCH_END : lunchEnd;
            this.workDays = workDays == null ? new int[] { 1, 2, 3, 4, 5 } : workDays;
            this.lastPunchType = blank(lastPunchType) ? null : lastPunchType;
            this.lastPunchDay = blank(lastPunchDay) ? null : lastPunchDay;
            this.lastPunchAt = lastPunchAt;
        }
    }

    /**
     * Returns the punch type for the event, or null for no punch. An exit needs an open shift
     * today: inside the lunch window it gives PAUSA_INICIO, otherwise SAIDA. An enter gives
     * PAUSA_FIM when lunch is open and nothing when already in; otherwise it gives ENTRADA on a
     * work day inside the arrival window. Example: a first enter on a Monday at 08:00 with a
     * 09:00–18:00 shift is minute 480, inside 450..1080, so ENTRADA.
     */
    public static String decide(String transition, long eventAt, Snapshot snapshot) {
        if (snapshot == null || eventAt <= 0) return null;
        if (!"enter".equals(transition) && !"exit".equals(transition)) return null;
        String day = dateKey(eventAt);
        // A last punch from an earlier day counts as none, so yesterday's open shift never yields
        // an exit today.
        String last = day.equals(snapshot.lastPunchDay) ? snapshot.lastPunchType : null;
        long lastAt = day.equals(snapshot.lastPunchDay) ? snapshot.lastPunchAt : 0;
        boolean isIn = "ENTRADA".equals(last) || "PAUSA_FIM".equals(last);
        boolean isLunch = "PAUSA_INICIO".equals(last);
        if ("exit".equals(transition)) {
            if (!isIn) return null;
            return duringLunch(eventAt, snapshot) ? "PAUSA_INICIO" : "SAIDA";
        }
        // Returning from lunch skips the work-day and shift-window checks.
        if (isLunch) return "PAUSA_FIM";
        if (isIn) return null;
        if ("SAIDA".equals(last) && lastAt > 0) {
            long since = eventAt - lastAt;
            // A negative gap, with the event earlier than the last exit, does not block re-entry.
            if (since >= 0 && since < REENTRY_GUARD_MS) return null;
        }
        if (!isWorkDay(eventAt, snapshot.workDays)) return null;
        int now = minutes(eventAt);
        int start = parseHm(snapshot.shiftStart);
        int end = parseHm(snapshot.shiftEnd);
        if (!minutesInExpandedRange(now, start, end, ARRIVAL_LEAD_MINUTES, 0)) return null;
        return "ENTRADA";
    }

    /**
     * True whenever a shift or lunch is open today, on any weekday. Otherwise it is true only on a
     * work day inside the watch window, for example 08:00 to 20:00 for a 09:00–18:00 shift.
     */
    public static boolean shouldRunWatch(long eventAt, Snapshot snapshot) {
        if (snapshot == null || eventAt <= 0) return false;
        String day = dateKey(eventAt);
        String last = day.equals(snapshot.lastPunchDay) ? snapshot.lastPunchType : null;
        if ("ENTRADA".equals(last) || "PAUSA_FIM".equals(last) || "PAUSA_INICIO".equals(last)) return true;
        if (!isWorkDay(eventAt, snapshot.workDays)) return false;
        int now = minutes(eventAt);
        int start = parseHm(snapshot.shiftStart);
        int end = parseHm(snapshot.shiftEnd);
        return minutesInExpandedRange(now, start, end, WATCH_LEAD_MINUTES, WATCH_TAIL_MINUTES);
    }

    public static String registeredMessage(String type, long eventAt) {
        String time = hm(eventAt);
        if ("ENTRADA".equals(type)) return "Entrada registada às " + time;
        if ("PAUSA_INICIO".equals(type)) return "Saída para almoço registada às " + time;
        if ("PAUSA_FIM".equals(type)) return "Regresso do almoço registado às " + time;
        if ("SAIDA".equals(type)) return "Saída registada às " + time;
        return "";
    }

    public static String askMessage(String type) {
        if ("ENTRADA".equals(type)) return "Queres registar a entrada?";
        if ("PAUSA_INICIO".equals(type)) return "Queres registar a saída para almoço?";
        if ("PAUSA_FIM".equals(type)) return "Queres registar o regresso do almoço?";
        if ("SAIDA".equals(type)) return "Queres picar a saída?";
        return "";
    }

    public static String punchStatus(String type) {
        // Leaving punches are marked LEFT_AREA; entries and any unknown type are VALID.
        return "SAIDA".equals(type) || "PAUSA_INICIO".equals(type) ? "LEFT_AREA" : "VALID";
    }

    public static String punchNotes(String type) {
        if ("ENTRADA".equals(type)) return "Entrada automática ao entrar na zona de trabalho";
        if ("PAUSA_INICIO".equals(type)) return "Saída para almoço automática ao sair da zona de trabalho";
        if ("PAUSA_FIM".equals(type)) return "Regresso do almoço automático ao voltar à zona de trabalho";
        if ("SAIDA".equals(type)) return "Saída automática ao sair da zona de trabalho";
        return "";
    }

    /**
     * Clamps the radius to at least 100 m, so 50 gives 100 and 250 stays 250. NaN or non-positive
     * input also gives 100.
     */
    public static float hardwareRadius(double radius) {
        if (Double.isNaN(radius) || radius <= 0) return HARDWARE_GEOFENCE_MIN_METERS;
        return (float) Math.max(radius, HARDWARE_GEOFENCE_MIN_METERS);
    }

    /**
     * Uses the absolute gap, so timestamps that arrive out of order are debounced as well. A null
     * or empty last transition never debounces.
     */
    public static boolean sameTransitionDebounced(String lastTransition, long lastAt, String transition, long eventAt) {
        return lastTransition != null
                && !lastTransition.isEmpty()
                && lastTransition.equals(transition)
                && Math.abs(eventAt - lastAt) < SAME_TRANSITION_DEBOUNCE_MS;
    }

    /**
     * Keeps ids to at most 80 characters. It tries the full form first, then cuts the place id to
     * 24 characters, then does a hard cut at 80, which can drop the end of the timestamp. A null
     * place becomes loc.
     */
    public static String punchId(String geofenceId, String placeId, long eventAt) {
        String place = placeId != null ? placeId : "loc";
        String full = "geo_" + geofenceId + "_" + place + "_" + eventAt;
        if (full.length() <= 80) return full;
        String shortPlace = place.substring(0, Math.min(24, place.length()));
        String short80 = "geo_" + geofenceId + "_" + shortPlace + "_" + eventAt;
        if (short80.length() <= 80) return short80;
        return short80.substring(0, 80);
    }

    public static String dateKey(long timeMillis) {
        Calendar cal = calendar(timeMillis);
        return String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static String hm(long timeMillis) {
        Calendar cal = calendar(timeMillis);
        return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public static String hms(long timeMillis) {
        Calendar cal = calendar(timeMillis);
        return String.format(Locale.US, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    static int minutes(long eventAt) {
        Calendar cal = calendar(eventAt);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    // 0 = domingo, 1 = segunda, ..., 6 = sábado
    static int weekday(long eventAt) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Adding 6 modulo 7 maps Sunday to 0 and
        // Saturday to 6.
        return (calendar(eventAt).get(Calendar.DAY_OF_WEEK) + 6) % 7;
    }

    private static boolean duringLunch(long at, Snapshot snapshot) {
        // Lunch uses the exact window with no lead or tail, and both endpoints are inclusive.
        return minutesInExpandedRange(minutes(at), parseHm(snapshot.lunchStart), parseHm(snapshot.lunchEnd), 0, 0);
    }

    private static boolean isWorkDay(long at, int[] workDays) {
        int wd = weekday(at);
        if (workDays == null) return false;
        for (int day : workDays) if (day == wd) return true;
        return false;
    }

    /**
     * Widens start..end by lead minutes before and tail minutes after, then tests now inclusively,
     * wrapping past midnight. An end before start is read as an overnight shift, and a widened
     * span of 24 hours or more always matches. Example: 22:00–06:00 gives s=1320 and e=1800, so
     * now matches at 1320 or later, or at 360 or earlier. Start 01:00 with lead 90 gives s=-30,
     * which folds to 1410.
     */
    static boolean minutesInExpandedRange(int now, int start, int end, int lead, int tail) {
        int s = start - lead;
        int e = end + tail;
        if (end < start) e += 24 * 60;
        if (e - s >= 24 * 60) return true;
        if (e - s < 0) return false;
        int ss = Math.floorMod(s, 24 * 60);
        int se = Math.floorMod(e, 24 * 60);
        if (se >= ss) return now >= ss && now <= se;
        return now >= ss || now <= se;
    }

    /**
     * Parses H or H:M into minutes after midnight, so "9" gives 540. Null or non-numeric parts
     * give 0, the same as midnight.
     */
    static int parseHm(String value) {
        if (value == null) return 0;
        String[] parts = value.split(":");
        try {
            int h = Integer.parseInt(parts[0]);
            int m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return h * 60 + m;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static Calendar calendar(long timeMillis) {
        Calendar cal = Calendar.getInstance(LISBON);
        cal.setTimeInMillis(timeMillis);
        return cal;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value);
    }
}
