/*
 * Checks how RuntimeSnapshot turns unknown values, given as -1, into ratios.
 */
package com.ixrorel.memorytune.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RuntimeSnapshotTest {
    @Test
    void heapUsageFallsBackToCommittedHeapWhenMaxIsUndefined() {
        // With max at -1, the ratio uses committed: 300 / 600 = 0.5.
        RuntimeSnapshot snapshot = new RuntimeSnapshot(300L, 600L, -1L, 0L, 0L, 0L, -1D, -1L, -1L);
        assertEquals(0.5D, snapshot.heapUsageRatio(), 1e-9);
    }

    @Test
    void physicalFreeRatioIsMinusOneWhenUnknown() {
        // Either physical memory figure at -1 makes the free ratio -1.
        assertEquals(-1D, new RuntimeSnapshot(0L, 0L, 0L, 0L, 0L, 0L, -1D, 100L, -1L).physicalFreeRatio());
        assertEquals(-1D, new RuntimeSnapshot(0L, 0L, 0L, 0L, 0L, 0L, -1D, -1L, 100L).physicalFreeRatio());
    }
}
