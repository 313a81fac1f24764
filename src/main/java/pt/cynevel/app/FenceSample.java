/*
 * Pure geometry and decision rules for one location fix against one fence. distanceMeters gives the
 * great-circle distance, classify tells whether a fix is inside, outside or undecided once its
 * accuracy is taken into account, and evaluate combines that with the side remembered for the
 * fence into a settled side and, when the worker arrives, an enter transition. Exits never come
 * from here; ShiftWatchService confirms them through its own exit readings.
 */
package pt.cynevel.app;

final class FenceSample {
    /** Mean Earth radius used by the haversine formula. */
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private FenceSample() {}

    /** The side a fix settles for a fence and the transition it produces, if any. */
    static final class Decision {
        /** "in", "out", or the previous side (possibly null) when the fix could not tell. */
        final String side;
        /** "enter" or null. */
        final String transition;

        Decision(String side, String transition) {
            this.side = side;
            this.transition = transition;
        }
    }

    /** Haversine distance in metres between two points given in degrees. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push a a hair above 1 for nearly antipodal points, which asin would turn
        // into NaN.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * "in" when the fix lies within the radius (the edge counts as inside, as in ingestExitFix),
     * "out" when even the nearest point of its accuracy circle lies beyond the radius, otherwise
     * null. With a 100 m radius and 20 m accuracy: 100 m is in, 120 m is null, 120.5 m is out. An
     * accuracy that is not a positive number, NaN included, gives null.
     */
    static String classify(double distance, double accuracy, double radius) {
        if (!(accuracy > 0)) return null;
        if (distance <= radius) return "in";
        if (distance - accuracy > radius) return "out";
        return null;
    }

    /**
     * An uncertain fix keeps the previous side and reports nothing. A settled "in" is an enter
     * when the previous side was "out" or unknown, unless the worker is already in (exitState);
     * during lunch (pauseState) a return inside is reported even if exitState were also set.
     */
    static Decision evaluate(String previousSide, double distance, double accuracy, double radius,
            boolean exitState, boolean pauseState) {
        String side = classify(distance, accuracy, radius);
        if (side == null) return new Decision(previousSide, null);
        boolean arrived = "in".equals(side) && !"in".equals(previousSide);
        boolean enter = arrived && (pauseState || !exitState);
        return new Decision(side, enter ? "enter" : null);
    }
}
