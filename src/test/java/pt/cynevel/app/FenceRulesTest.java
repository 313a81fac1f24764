package pt.cynevel.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FenceRulesTest {

    @Test
    public void fenceSidesAndEntersAtTheirEdges() {
        assertEquals(111.19, FenceSample.distanceMeters(38.7, -9.14, 38.701, -9.14), 0.01);
        assertEquals("in", FenceSample.classify(100, 20, 100));
        assertNull(FenceSample.classify(120, 20, 100));
        assertEquals("out", FenceSample.classify(120.5, 20, 100));
        assertNull(FenceSample.classify(50, 0, 100));
        assertNull(FenceSample.classify(50, Double.NaN, 100));

        assertEquals("in enter", evaluate("out", 50, false, false));
        assertEquals("in enter", evaluate(null, 50, false, false));
        assertEquals("in null", evaluate("in", 50, false, false));
        // Already in (exitState): no enter; back from lunch (pauseState): an enter.
        assertEquals("in null", evaluate("out", 50, true, false));
        assertEquals("in enter", evaluate("out", 50, true, true));
        assertEquals("out null", evaluate("in", 200, true, false));
        // An uncertain reading keeps the previous side.
        assertEquals("out null", evaluate("out", 110, false, false));
        assertEquals("null null", evaluate(null, 110, false, false));
    }

    @Test
    public void exitCrossingAndSamplingFilterAtTheirEdges() {
        ExitConfirmation.Reading crossing = crossing(80, 120);
        assertEquals(2000, crossing.at);
        assertEquals(38.001, crossing.latitude, 1e-9);
        assertEquals(30, crossing.accuracy, 0);
        // Clamped to the span between the two readings.
        assertEquals(3000, crossing(80, 90).at);
        assertEquals(1000, crossing(110, 130).at);

        assertEquals(5, ExitConfirmation.distanceFilterMeters(50, 100));
        assertEquals(5, ExitConfirmation.distanceFilterMeters(150, 100));
        assertEquals(20, ExitConfirmation.distanceFilterMeters(49, 100));
        assertEquals(20, ExitConfirmation.distanceFilterMeters(151, 100));
    }

    /** A 20 m accurate reading against a 100 m fence, as "side transition". */
    private static String evaluate(String previous, double distance, boolean exitState, boolean pauseState) {
        FenceSample.Decision decision = FenceSample.evaluate(previous, distance, 20, 100, exitState, pauseState);
        return decision.side + " " + decision.transition;
    }

    /** The crossing of a 100 m fence between an inside reading at 1000 ms and an outside one at 3000 ms. */
    private static ExitConfirmation.Reading crossing(double inside, double outside) {
        return ExitConfirmation.crossing(new ExitConfirmation.Reading(1000, inside, 10, 38.0, -9.0),
                new ExitConfirmation.Reading(3000, outside, 30, 38.002, -9.0), 100);
    }
}
