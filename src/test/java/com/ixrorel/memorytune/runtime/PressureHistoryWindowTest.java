/*
 * Checks that the ring buffer forgets its oldest sample once it wraps, and that its capacity never
 * falls below three.
 */
package com.ixrorel.memorytune.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PressureHistoryWindowTest {
    @Test
    void wrappedWindowNoLongerCountsTheOldestSample() {
        PressureHistoryWindow window = new PressureHistoryWindow(3);
        window.record(0.99D, 500L, 9L);
        window.record(0.30D, 10L, 2L);
        window.record(0.60D, 21L, 0L);
        // With 3 slots this overwrites (0.99, 500, 9). The heap values left average (0.30 + 0.60 +
        // 0.90) / 3 = 0.60. The GC deltas 10, 21 and 30 average 20.33, and 20 is expected. The
        // third values 2, 0 and 3 give two at or above 2.
        window.record(0.90D, 30L, 3L);

        assertEquals(0.60D, window.averageWeightedHeapUsage(), 1e-9);
        assertEquals(20L, window.averageGcTimeDeltaMs());
        assertEquals(30L, window.maxGcTimeDeltaMs());
        assertEquals(2, window.recentGcBursts(2L));
    }

    @Test
    void keepsAtLeastThreeSlots() {
        PressureHistoryWindow window = new PressureHistoryWindow(1);
        window.record(0.20D, 0L, 0L);
        window.record(0.40D, 0L, 0L);
        window.record(0.60D, 0L, 0L);

        // With one slot the result would be 0.60; three slots average all three to 0.40.
        assertEquals(0.40D, window.averageWeightedHeapUsage(), 1e-9);
    }
}
