/*
 * Immutable result of one sample, with helpers that turn raw byte counts into ratios.
 */
package com.ixrorel.memorytune.runtime;

public record RuntimeSnapshot(
        long usedHeapBytes,
        long committedHeapBytes,
        long maxHeapBytes,
        long nonHeapUsedBytes,
        long gcCollectionCount,
        long gcCollectionTimeMs,
        double systemCpuLoad,
        long freePhysicalMemoryBytes,
        long totalPhysicalMemoryBytes
) {
    public double heapUsageRatio() {
        // Falls back to committed heap when max is undefined (reported as -1); 512 MB used of a
        // 1024 MB max gives 0.5.
        long heapCeiling = this.maxHeapBytes > 0L ? this.maxHeapBytes : this.committedHeapBytes;
        if (heapCeiling <= 0L) {
            return 0D;
        }
        return (double) this.usedHeapBytes / heapCeiling;
    }

    public double physicalFreeRatio() {
        // Returns the -1 unavailable marker when either physical memory figure was not read.
        if (this.totalPhysicalMemoryBytes <= 0L || this.freePhysicalMemoryBytes < 0L) {
            return -1D;
        }
        return (double) this.freePhysicalMemoryBytes / this.totalPhysicalMemoryBytes;
    }

    public boolean hasCpuData() {
        return this.systemCpuLoad >= 0D;
    }
}
