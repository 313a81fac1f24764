/*
 * Pure helpers for exit confirmation. Reading is one stored location reading (time, distance to
 * the fence centre, accuracy and position) that GeofenceProfile keeps per fence. crossing estimates
 * where and when the path crossed the fence edge between the last inside reading and the first
 * outside one, which stamps the exit. distanceFilterMeters picks the location request's distance
 * filter: fine near the fence edge, where ShiftWatchService keeps fast sampling, coarse elsewhere.
 */
package pt.cynevel.app;

public final class ExitConfirmation {
    /** Within this many metres of the fence edge, on either side, sampling stays fine. */
    private static final double EDGE_MARGIN_METERS = 50.0;
    /** Distance filters in metres, matching ensureUpdates' precise and idle modes. */
    static final int NEAR_EDGE_FILTER_METERS = 5;
    private static final int IDLE_FILTER_METERS = 20;

    private ExitConfirmation() {}

    public static final class Reading {
        public final long at;
        public final double distance;
        public final double accuracy;
        public final double latitude;
        public final double longitude;

        public Reading(long at, double distance, double accuracy, double latitude,
                double longitude) {
            this.at = at;
            this.distance = distance;
            this.accuracy = accuracy;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Interpolates linearly between the two readings at the fraction where the distance reaches the
     * radius. Example with a 100 m radius: inside at 80 m and time 1000, outside at 120 m and time
     * 3000 give the fraction 0.5, so time 2000, the midpoint position and distance 100. The
     * fraction is clamped to 0..1, so the crossing never leaves the span between the readings.
     */
    static Reading crossing(Reading lastInside, Reading firstOutside, double radius) {
        double span = firstOutside.distance - lastInside.distance;
        // When the outside reading is not farther out (equal distances, or a NaN from a missing
        // stored value) there is nothing to interpolate, so the crossing is placed at the outside
        // reading, the first moment the worker is known to be out.
        double fraction = span > 0 ? (radius - lastInside.distance) / span : 1.0;
        fraction = Math.max(0.0, Math.min(1.0, fraction));
        long at = lastInside.at + Math.round(fraction * (firstOutside.at - lastInside.at));
        double latitude = lastInside.latitude
                + fraction * (firstOutside.latitude - lastInside.latitude);
        double longitude = lastInside.longitude
                + fraction * (firstOutside.longitude - lastInside.longitude);
        // The interpolated point is no better than the worse of the two readings it came from.
        double accuracy = Math.max(lastInside.accuracy, firstOutside.accuracy);
        return new Reading(at, radius, accuracy, latitude, longitude);
    }

    /**
     * 5 when the distance is within 50 m of the radius on either side (both bounds inclusive), so
     * with a 100 m radius 50 m and 150 m give 5 while 49 m and 151 m give 20; otherwise 20.
     */
    static int distanceFilterMeters(double distance, double radius) {
        return Math.abs(distance - radius) <= EDGE_MARGIN_METERS
                ? NEAR_EDGE_FILTER_METERS : IDLE_FILTER_METERS;
    }
}
