/*
 * Drives memory-pressure handling from the game tick: every 20 ticks it samples runtime metrics,
 * turns them into a pressure level, runs maintenance on the chunk and entity trackers, and, when
 * the level changes, tells both trackers and logs the transition. Chunk and entity events are
 * forwarded to the trackers and stamped with the engine's tick counter, so every tracker tick is
 * on the same clock. The level combines heap usage, a load estimate derived from the trackers'
 * counts, averages from a history window, garbage-collection deltas between samples, free physical
 * memory and CPU load.
 */
package com.ixrorel.memorytune.optimization;

import com.ixrorel.memorytune.MemoryTuneMod;
import com.ixrorel.memorytune.runtime.MemoryPressureLevel;
import com.ixrorel.memorytune.runtime.PressureHistoryWindow;
import com.ixrorel.memorytune.runtime.RuntimeMetricsSampler;
import com.ixrorel.memorytune.runtime.RuntimeSnapshot;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class MemoryOptimizationEngine {
    private static final int SAMPLE_INTERVAL_TICKS = 20;

    private final String runtimeName;
    private final RuntimeMetricsSampler metricsSampler = new RuntimeMetricsSampler();
    private final PressureHistoryWindow pressureHistory = new PressureHistoryWindow(6);
    private final ChunkTracker chunkTracker = new ChunkTracker();
    private final EntityTracker entityTracker = new EntityTracker();

    /**
     * Kept from the last sample so evaluate can compute the change in GC time and count; it stays
     * null until the first sample ends.
     */
    private RuntimeSnapshot previousSnapshot;
    private MemoryPressureLevel pressureLevel = MemoryPressureLevel.STABLE;
    private long tickCounter;

    public MemoryOptimizationEngine(String runtimeName) {
        this.runtimeName = runtimeName;
    }

    public void onTick() {
        tickCounter++;
        // Sampling happens only on ticks 20, 40, 60 and so on, which also makes every tick given
        // to performMaintenance a multiple of 20.
        if (tickCounter % SAMPLE_INTERVAL_TICKS != 0L) {
            return;
        }

        RuntimeSnapshot snapshot = metricsSampler.sample();
        MemoryPressureLevel nextPressureLevel = evaluate(snapshot);
        // Maintenance runs with the new level before the trackers hear of the change, so a sample
        // that reaches CRITICAL clears warm chunks in this same call.
        chunkTracker.performMaintenance(tickCounter, nextPressureLevel);
        entityTracker.performMaintenance(tickCounter, nextPressureLevel);

        if (nextPressureLevel != pressureLevel) {
            pressureLevel = nextPressureLevel;
            chunkTracker.onPressureLevelChanged(nextPressureLevel);
            entityTracker.onPressureLevelChanged(nextPressureLevel);
            logPressureTransition(snapshot, nextPressureLevel);
        }

        // Stored last, after evaluate has used the old snapshot for its deltas.
        previousSnapshot = snapshot;
    }

    public void onChunkLoad(Level world, LevelChunk chunk) {
        chunkTracker.onChunkLoad(world, chunk, tickCounter);
    }

    public void onChunkUnload(Level world, LevelChunk chunk) {
        chunkTracker.onChunkUnload(world, chunk, tickCounter);
    }

    public void onEntityLoad(Entity entity, Level world) {
        entityTracker.onEntityLoad(entity, world, tickCounter);
    }

    public void onEntityUnload(Entity entity, Level world) {
        entityTracker.onEntityUnload(entity, world, tickCounter);
    }

    public void onWorldUnload(Level world) {
        chunkTracker.clearWorld(world);
        entityTracker.clearWorld(world);
    }

    public void clearAll() {
        chunkTracker.clearAll();
        entityTracker.clearAll();
    }

    public MemoryPressureLevel getPressureLevel() {
        return pressureLevel;
    }

    private MemoryPressureLevel evaluate(RuntimeSnapshot snapshot) {
        double heapUsage = snapshot.heapUsageRatio();
        double physicalFreeRatio = snapshot.physicalFreeRatio();
        // The first sample has no earlier snapshot and counts as zero GC activity; a negative
        // difference is clamped to zero.
        long gcTimeDelta = previousSnapshot == null
            ? 0L
            : Math.max(0L, snapshot.gcCollectionTimeMs() - previousSnapshot.gcCollectionTimeMs());
        long gcCollectionsDelta = previousSnapshot == null
            ? 0L
            : Math.max(0L, snapshot.gcCollectionCount() - previousSnapshot.gcCollectionCount());

        int loadedChunks = chunkTracker.loadedChunkCount();
        int warmChunks = chunkTracker.warmChunkCount();
        int liveEntities = entityTracker.totalLiveEntities();
        int trackedSections = chunkTracker.trackedSectionCount();
        int trackedBlockEntities = chunkTracker.trackedBlockEntityCount();

        // Each term saturates at its own cap, so the sum is at most 0.18. For example, 300 loaded
        // chunks (0.025), 150 entities (0.015), 7,200 sections (0.036) and 600 block entities
        // (0.02), with no warm chunks, add 0.096.
        double simulatedAllocationPressure = clamp(loadedChunks / 12_000.0D, 0.0D, 0.05D)
            + clamp(warmChunks / 8_000.0D, 0.0D, 0.03D)
            + clamp(liveEntities / 10_000.0D, 0.0D, 0.03D)
            + clamp(trackedSections / 200_000.0D, 0.0D, 0.04D)
            + clamp(trackedBlockEntities / 30_000.0D, 0.0D, 0.03D);
        // With heap usage at 0.65 and the 0.096 above, the weighted value is 0.746; if the window
        // average matches it, the result is ELEVATED.
        double weightedHeapUsage = heapUsage + simulatedAllocationPressure;

        pressureHistory.record(weightedHeapUsage, gcTimeDelta, gcCollectionsDelta);
        double averageWeightedHeapUsage = pressureHistory.averageWeightedHeapUsage();
        long averageGcTimeDelta = pressureHistory.averageGcTimeDeltaMs();
        long peakGcTimeDelta = pressureHistory.maxGcTimeDeltaMs();
        // The argument 2L is passed straight through to the history window.
        int recentGcBursts = pressureHistory.recentGcBursts(2L);

        // The checks run from most to least severe, and the first match wins. A negative
        // free-memory ratio never triggers CRITICAL because of the lower bound.
        if (heapUsage >= 0.92D
            || averageWeightedHeapUsage >= 0.89D
            || (physicalFreeRatio >= 0.0D && physicalFreeRatio <= 0.08D)) {
            return MemoryPressureLevel.CRITICAL;
        }

        if (averageWeightedHeapUsage >= 0.82D
            || peakGcTimeDelta >= 125L
            || (recentGcBursts >= 2 && heapUsage >= 0.75D)) {
            return MemoryPressureLevel.HIGH;
        }

        if (averageWeightedHeapUsage >= 0.70D
            || averageGcTimeDelta >= 35L
            || (snapshot.hasCpuData() && snapshot.systemCpuLoad() >= 0.90D)) {
            return MemoryPressureLevel.ELEVATED;
        }

        return MemoryPressureLevel.STABLE;
    }

    private void logPressureTransition(RuntimeSnapshot snapshot, MemoryPressureLevel nextPressureLevel) {
        MemoryTuneMod.LOGGER.info(
            "[{}] pressure -> {} | heap={}MB/{}, chunks={}, warmChunks={}, entities={}, entityTypes={}",
            runtimeName,
            nextPressureLevel.name(),
            toMegabytes(snapshot.usedHeapBytes()),
            snapshot.maxHeapBytes() > 0L ? toMegabytes(snapshot.maxHeapBytes()) + "MB" : "unknown",
            chunkTracker.loadedChunkCount(),
            chunkTracker.warmChunkCount(),
            entityTracker.totalLiveEntities(),
            entityTracker.distinctEntityTypes()
        );
    }

    private static long toMegabytes(long bytes) {
        // Integer division truncates: 1,572,864 bytes gives 1 MB.
        return bytes / (1024L * 1024L);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
