/*
 * Drives ChunkTracker directly with explicit tick numbers, and reads its private worlds map and
 * metadataPool by reflection. JUnit builds a new instance for each case, so every case starts with
 * an empty tracker.
 */
package com.ixrorel.memorytune.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixrorel.memorytune.runtime.MemoryPressureLevel;
import com.ixrorel.memorytune.util.ObjectPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

class ChunkTrackerTest {
    private final ChunkTracker tracker = new ChunkTracker();
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final ServerLevel nether = new ServerLevel(Level.NETHER);

    @Test
    void chunkReloadedWhileWarmLeavesTheWarmCache() {
        // A chunk with 2 sections, later used to check that reloading does not count its sections
        // twice.
        LevelChunk chunk = new LevelChunk(new ChunkPos(3, 4), 2);
        this.tracker.onChunkLoad(this.overworld, chunk, 1L);
        // After unloading at tick 2 the chunk counts as warm, not loaded.
        this.tracker.onChunkUnload(this.overworld, chunk, 2L);
        assertEquals(List.of(0, 1), List.of(this.tracker.loadedChunkCount(), this.tracker.warmChunkCount()));

        // Loading it again while it is warm must move it back to loaded and leave the section
        // total at 2, not 4.
        this.tracker.onChunkLoad(this.overworld, chunk, 3L);
        assertEquals(List.of(1, 0), List.of(this.tracker.loadedChunkCount(), this.tracker.warmChunkCount()));
        assertEquals(2, this.tracker.trackedSectionCount());
    }

    @Test
    void maintenanceDropsStaleWarmChunksAndForgetsEmptyWorlds() throws ReflectiveOperationException {
        // The overworld keeps one loaded chunk. The nether gets two warm chunks, unloaded at ticks
        // 100 and 7,000.
        this.tracker.onChunkLoad(this.overworld, new LevelChunk(new ChunkPos(0, 0), 1), 0L);
        LevelChunk stale = new LevelChunk(new ChunkPos(1, 0), 1);
        LevelChunk fresh = new LevelChunk(new ChunkPos(2, 0), 1);
        this.tracker.onChunkLoad(this.nether, stale, 0L);
        this.tracker.onChunkLoad(this.nether, fresh, 0L);
        this.tracker.onChunkUnload(this.nether, stale, 100L);
        this.tracker.onChunkUnload(this.nether, fresh, 7_000L);

        // Off the 200-tick interval nothing runs below CRITICAL.
        this.tracker.performMaintenance(9_900L, MemoryPressureLevel.STABLE);
        assertEquals(2, this.tracker.warmChunkCount());
        // STABLE keeps warm chunks for 9,600 ticks.
        this.tracker.performMaintenance(10_000L, MemoryPressureLevel.STABLE);
        assertEquals(1, this.tracker.warmChunkCount());
        // CRITICAL runs even at 10,001, off the interval, and clears the last warm chunk.
        this.tracker.performMaintenance(10_001L, MemoryPressureLevel.CRITICAL);
        assertEquals(0, this.tracker.warmChunkCount());

        // The nether entry, now with no chunks left, is gone; the overworld entry stays for its
        // loaded chunk.
        assertEquals(1, ((Map<?, ?>) field("worlds")).size());
        assertEquals(1, this.tracker.loadedChunkCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    void clearWorldReturnsLoadedAndWarmMetadataToThePoolReset() throws ReflectiveOperationException {
        // The block entity makes blockEntityCount non-zero, so a later zero shows a real reset.
        LevelChunk warm = new LevelChunk(new ChunkPos(5, 6), 4);
        warm.getBlockEntities().put(1L, new Object());
        this.tracker.onChunkLoad(this.overworld, new LevelChunk(new ChunkPos(7, 8), 4), 10L);
        this.tracker.onChunkLoad(this.overworld, warm, 10L);
        this.tracker.onChunkUnload(this.overworld, warm, 20L);

        this.tracker.clearWorld(this.overworld);

        // Both the loaded and the warm chunk's metadata must end up in the pool.
        ObjectPool<ChunkMetadata> pool = (ObjectPool<ChunkMetadata>) field("metadataPool");
        assertEquals(2, pool.size());
        for (int i = 0; i < 2; i++) {
            // Each acquired entry must show all four fields at zero.
            ChunkMetadata metadata = pool.acquire();
            assertEquals(List.of(0L, 0L, 0, 0), List.of(
                metadata.chunkKey(), metadata.lastTouchedTick(), metadata.sectionCount(), metadata.blockEntityCount()));
        }
    }

    private Object field(String name) throws ReflectiveOperationException {
        Field field = ChunkTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.tracker);
    }
}
