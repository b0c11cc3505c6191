/*
 * Keeps the latest samples of weighted heap usage, GC time delta and GC collection delta in three
 * parallel ring arrays that share one cursor and size, and reports averages, a maximum and a burst
 * count over the samples held. Callers pass in the deltas already computed.
 */
package com.ixrorel.memorytune.runtime;

public final class PressureHistoryWindow {
    private final double[] weightedHeapSamples;
    private final long[] gcTimeSamples;
    private final long[] gcCollectionSamples;
    private int size;
    private int cursor;

    public PressureHistoryWindow(int capacity) {
        // Capacity is never below three, so a request of 0 or 1 still yields a three-slot window.
        int effectiveCapacity = Math.max(3, capacity);
        this.weightedHeapSamples = new double[effectiveCapacity];
        this.gcTimeSamples = new long[effectiveCapacity];
        this.gcCollectionSamples = new long[effectiveCapacity];
    }

    public void record(double weightedHeapUsage, long gcTimeDeltaMs, long gcCollectionsDelta) {
        // Ring buffer: once full, the oldest sample is overwritten.
        this.weightedHeapSamples[this.cursor] = weightedHeapUsage;
        this.gcTimeSamples[this.cursor] = gcTimeDeltaMs;
        this.gcCollectionSamples[this.cursor] = gcCollectionsDelta;
        this.cursor = (this.cursor + 1) % this.weightedHeapSamples.length;
        if (this.size < this.weightedHeapSamples.length) {
            this.size++;
        }
    }

    public double averageWeightedHeapUsage() {
        if (this.size == 0) {
            return 0D;
        }

        double total = 0D;
        // Indices 0 to size-1 are exactly the filled slots: before wrapping these are the first
        // size slots, and once full size equals the array length.
        for (int i = 0; i < this.size; i++) {
            total += this.weightedHeapSamples[i];
        }
        return total / this.size;
    }

    public long averageGcTimeDeltaMs() {
        if (this.size == 0) {
            return 0L;
        }

        long total = 0L;
        for (int i = 0; i < this.size; i++) {
            total += this.gcTimeSamples[i];
        }
        // Integer division truncates, so GC deltas of 5, 6 and 6 average to 5, not 5.67.
        return total / this.size;
    }

    public long maxGcTimeDeltaMs() {
        long max = 0L;
        for (int i = 0; i < this.size; i++) {
            max = Math.max(max, this.gcTimeSamples[i]);
        }
        return max;
    }

    public int recentGcBursts(long minimumCollections) {
        int bursts = 0;
        for (int i = 0; i < this.size; i++) {
            if (this.gcCollectionSamples[i] >= minimumCollections) {
                bursts++;
            }
        }
        return bursts;
    }
}
