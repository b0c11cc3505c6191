/*
 * Samples runtime metrics on every 20th call to onTick and sorts each sample into a memory
 * pressure level. The new level is logged only when it changes. To do this, evaluate works out how
 * much GC time and GC count grew since the previous snapshot and records those deltas, with heap
 * usage, in a shared history window. It then tests thresholds from most to least severe and
 * returns the first level that matches. getPressureLevel reports the last level found, which is
 * STABLE until the first sample.
 */
package com.ixrorel.memorytune.client;

import com.ixrorel.memorytune.MemoryTuneMod;
import com.ixrorel.memorytune.runtime.MemoryPressureLevel;
import com.ixrorel.memorytune.runtime.PressureHistoryWindow;
import com.ixrorel.memorytune.runtime.RuntimeMetricsSampler;
import com.ixrorel.memorytune.runtime.RuntimeSnapshot;

public final class ClientMemoryMonitor {
  private static final int SAMPLE_INTERVAL_TICKS = 20;
  private final RuntimeMetricsSampler metricsSampler = new RuntimeMetricsSampler();
  private final PressureHistoryWindow pressureHistory = new PressureHistoryWindow(6);

  private RuntimeSnapshot previousSnapshot;
  private MemoryPressureLevel pressureLevel = MemoryPressureLevel.STABLE;
  private long tickCounter;

  public void onTick() {
    tickCounter++;
    // The counter is incremented before this check, so sampling first happens on the 20th call,
    // then on the 40th, and so on.
    if (tickCounter % SAMPLE_INTERVAL_TICKS != 0L) {
      return;
    }

    RuntimeSnapshot snapshot = this.metricsSampler.sample();
    MemoryPressureLevel nextPressureLevel = evaluate(snapshot);
    if (nextPressureLevel != this.pressureLevel) {
      this.pressureLevel = nextPressureLevel;
      // Logs only on transitions. A max heap of zero or less prints as "unknown" rather than
      // "0MB".
      MemoryTuneMod.LOGGER.info(
          "[client] memory pressure -> {} | heap={}MB/{}",
          nextPressureLevel.name(),
          toMegabytes(snapshot.usedHeapBytes()),
          snapshot.maxHeapBytes() > 0
              ? toMegabytes(snapshot.maxHeapBytes()) + "MB"
              : "unknown");
    }

    // Stored after evaluate, so the next sample's deltas cover one sampling interval.
    this.previousSnapshot = snapshot;
  }

  public MemoryPressureLevel getPressureLevel() {
    return this.pressureLevel;
  }

  private MemoryPressureLevel evaluate(RuntimeSnapshot snapshot) {
    double heapUsage = snapshot.heapUsageRatio();
    double physicalFreeRatio = snapshot.physicalFreeRatio();
    // The first sample has no baseline, so both deltas are 0. If a cumulative value drops,
    // Math.max yields 0 instead of a negative delta.
    long gcTimeDelta =
        this.previousSnapshot == null
            ? 0L
            : Math.max(0L, snapshot.gcCollectionTimeMs() - this.previousSnapshot.gcCollectionTimeMs());
    long gcCollectionsDelta =
        this.previousSnapshot == null
            ? 0L
            : Math.max(0L, snapshot.gcCollectionCount() - this.previousSnapshot.gcCollectionCount());
    // Recorded before the aggregates are read, so the averages include the current sample.
    this.pressureHistory.record(heapUsage, gcTimeDelta, gcCollectionsDelta);

    double averageHeapUsage = this.pressureHistory.averageWeightedHeapUsage();
    long averageGcTimeDelta = this.pressureHistory.averageGcTimeDeltaMs();
    long peakGcTimeDelta = this.pressureHistory.maxGcTimeDeltaMs();
    int recentGcBursts = this.pressureHistory.recentGcBursts(2L);

    // A negative free ratio never counts as low memory. For example, -1.0 fails the first test and
    // cannot trigger CRITICAL.
    boolean lowPhysicalMemory =
        physicalFreeRatio >= 0.0D && physicalFreeRatio <= 0.08D;
    boolean highHeap = heapUsage >= 0.92D;
    boolean sustainedHeap = averageHeapUsage >= 0.89D;
    // Order matters. A current heap at 0.93 returns CRITICAL even when GC is quiet. An average of
    // 0.85 with a current heap of 0.80 skips CRITICAL and returns HIGH through the 0.82 average
    // test.
    if (highHeap || sustainedHeap || lowPhysicalMemory) {
      return MemoryPressureLevel.CRITICAL;
    }

    boolean sustainedGcPressure =
        peakGcTimeDelta >= 125L
            || (recentGcBursts >= 2 && heapUsage >= 0.75D)
            || averageHeapUsage >= 0.82D;
    if (sustainedGcPressure) {
      return MemoryPressureLevel.HIGH;
    }

    boolean moderatePressure =
        averageHeapUsage >= 0.70D
            || averageGcTimeDelta >= 35L
            || (snapshot.hasCpuData() && snapshot.systemCpuLoad() >= 0.90D);
    if (moderatePressure) {
      return MemoryPressureLevel.ELEVATED;
    }

    return MemoryPressureLevel.STABLE;
  }

  private static long toMegabytes(long bytes) {
    // Integer division truncates. For example, 1,572,864 bytes gives 1.
    return bytes / (1024L * 1024L);
  }
}
