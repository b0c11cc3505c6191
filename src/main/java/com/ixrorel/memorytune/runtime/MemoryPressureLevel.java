/*
 * Four pressure levels, from STABLE to CRITICAL, each carrying two multipliers that shrink as
 * pressure rises: one scales cache size, the other pooled-object reserves.
 */
package com.ixrorel.memorytune.runtime;

public enum MemoryPressureLevel {
    STABLE(1.0, 1.0),
    ELEVATED(0.75, 0.90),
    HIGH(0.50, 0.75),
    CRITICAL(0.25, 0.50);

    private final double cacheScale;
    private final double poolReserveScale;

    MemoryPressureLevel(double cacheScale, double poolReserveScale) {
        this.cacheScale = cacheScale;
        this.poolReserveScale = poolReserveScale;
    }

    public double cacheScale() {
        return cacheScale;
    }

    public double poolReserveScale() {
        return poolReserveScale;
    }
}
