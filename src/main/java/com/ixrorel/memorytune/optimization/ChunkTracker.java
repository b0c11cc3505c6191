/*
 * Tracks chunk metadata per dimension in two tiers: loaded chunks in a hash map keyed by packed
 * position, and recently unloaded "warm" chunks in an adaptive LRU cache. Loading a chunk takes
 * its metadata back from the warm tier when present, otherwise from an object pool shared by all
 * worlds, and unloading moves it into the warm tier. Pressure changes rescale the pool and every
 * world's cache, while periodic maintenance drops stale warm entries and forgets worlds with
 * nothing left. The count methods sum across all worlds.
 */
package com.ixrorel.memorytune.optimization;

import com.ixrorel.memorytune.cache.AdaptiveLruCache;
import com.ixrorel.memorytune.compat.ChunkKeyCompat;
import com.ixrorel.memorytune.runtime.MemoryPressureLevel;
import com.ixrorel.memorytune.util.ObjectPool;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ChunkTracker {
    private static final int BASE_WARM_CACHE_SIZE = 768;
    private static final int BASE_POOL_SIZE = 2048;
    /**
     * Maintenance runs only on ticks that are multiples of this, such as 200 or 400, unless
     * pressure is CRITICAL.
     */
    private static final long MAINTENANCE_INTERVAL_TICKS = 200L;

    private final Map<ResourceKey<Level>, WorldState> worlds = new HashMap<>();
    private final ObjectPool<ChunkMetadata> metadataPool = new ObjectPool<>(BASE_POOL_SIZE, ChunkMetadata::new);
    /**
     * createWorldState reads this, so a world first seen after a pressure change starts with its
     * cache already at the current scale.
     */
    private MemoryPressureLevel pressureLevel = MemoryPressureLevel.STABLE;

    public void onChunkLoad(Level world, LevelChunk chunk, long currentTick) {
        WorldState state = worlds.computeIfAbsent(world.dimension(), this::createWorldState);
        long chunkKey = ChunkKeyCompat.chunkKey(chunk.getPos());
        // A warm entry is moved straight back to the loaded tier and does not pass through the
        // pool; capture below then overwrites all of its fields.
        ChunkMetadata metadata = state.warmChunks.remove(chunkKey);
        if (metadata == null) {
            metadata = metadataPool.acquire();
        }

        metadata.capture(chunk, currentTick);
        state.loadedChunks.put(chunkKey, metadata);
    }

    public void onChunkUnload(Level world, LevelChunk chunk, long currentTick) {
        WorldState state = worlds.get(world.dimension());
        // An unload for a dimension that never loaded a chunk, or has already been cleared, is
        // ignored.
        if (state == null) {
            return;
        }

        ChunkMetadata metadata = state.loadedChunks.remove(ChunkKeyCompat.chunkKey(chunk.getPos()));
        // A chunk that was never recorded as loaded gets no warm entry.
        if (metadata == null) {
            return;
        }

        metadata.markUnloaded(currentTick);
        // The stored key equals the key just removed, so the chunk keeps the same key in both
        // tiers.
        state.warmChunks.put(metadata.chunkKey(), metadata);
    }

    public void onPressureLevelChanged(MemoryPressureLevel pressureLevel) {
        this.pressureLevel = pressureLevel;
        metadataPool.scaleTo(pressureLevel.poolReserveScale());
        for (WorldState state : worlds.values()) {
            state.warmChunks.scaleTo(pressureLevel.cacheScale());
        }
    }

    public void performMaintenance(long currentTick, MemoryPressureLevel pressureLevel) {
        // With the engine calling every 20 ticks, tick 220 is skipped and tick 400 runs; under
        // CRITICAL every call runs.
        if (currentTick % MAINTENANCE_INTERVAL_TICKS != 0L && pressureLevel != MemoryPressureLevel.CRITICAL) {
            return;
        }

        long staleAfterTicks = staleAfterTicks(pressureLevel);
        // Iterates over a copy of the keys because worlds may be removed inside the loop.
        for (ResourceKey<Level> worldKey : new ArrayList<>(worlds.keySet())) {
            WorldState state = worlds.get(worldKey);
            if (state == null) {
                continue;
            }

            if (pressureLevel == MemoryPressureLevel.CRITICAL) {
                state.warmChunks.clear();
            } else {
                // Under STABLE the limit is 9,600 ticks: a chunk unloaded at tick 200 is dropped
                // at tick 10,000 (9,800 > 9,600) but kept at tick 9,800 (9,600 is not greater).
                state.warmChunks.removeIf((chunkKey, metadata) -> currentTick - metadata.lastTouchedTick() > staleAfterTicks);
            }

            // A world with no loaded chunks and an empty warm cache is forgotten, and the next
            // load rebuilds it through createWorldState.
            if (state.loadedChunks.isEmpty() && state.warmChunks.size() == 0) {
                worlds.remove(worldKey);
            }
        }
    }

    public int loadedChunkCount() {
        int totalLoadedChunks = 0;
        for (WorldState state : worlds.values()) {
            totalLoadedChunks += state.loadedChunks.size();
        }
        return totalLoadedChunks;
    }

    public int warmChunkCount() {
        int totalWarmChunks = 0;
        for (WorldState state : worlds.values()) {
            totalWarmChunks += state.warmChunks.size();
        }
        return totalWarmChunks;
    }

    public int trackedBlockEntityCount() {
        int totalBlockEntities = 0;
        for (WorldState state : worlds.values()) {
            for (ChunkMetadata metadata : state.loadedChunks.values()) {
                totalBlockEntities += metadata.blockEntityCount();
            }
        }
        return totalBlockEntities;
    }

    public int trackedSectionCount() {
        int totalSections = 0;
        for (WorldState state : worlds.values()) {
            for (ChunkMetadata metadata : state.loadedChunks.values()) {
                totalSections += metadata.sectionCount();
            }
        }
        return totalSections;
    }

    public void clearWorld(Level world) {
        clearWorld(world.dimension());
    }

    public void clearAll() {
        for (ResourceKey<Level> worldKey : new ArrayList<>(worlds.keySet())) {
            clearWorld(worldKey);
        }
    }

    private void clearWorld(ResourceKey<Level> worldKey) {
        WorldState state = worlds.remove(worldKey);
        if (state == null) {
            return;
        }

        // Loaded entries are reset and returned to the pool here, before both tiers are emptied.
        for (ChunkMetadata metadata : state.loadedChunks.values()) {
            releaseMetadata(metadata);
        }
        state.loadedChunks.clear();
        state.warmChunks.clear();
    }

    private WorldState createWorldState(ResourceKey<Level> worldKey) {
        // The cache name includes the world id, and the cache is handed releaseMetadata along with
        // its base size of 768.
        AdaptiveLruCache<Long, ChunkMetadata> warmChunks = new AdaptiveLruCache<>(
            "warm-chunks/" + ChunkKeyCompat.worldId(worldKey),
            BASE_WARM_CACHE_SIZE,
            this::releaseMetadata
        );
        warmChunks.scaleTo(pressureLevel.cacheScale());
        return new WorldState(warmChunks);
    }

    private void releaseMetadata(ChunkMetadata metadata) {
        metadata.reset();
        metadataPool.release(metadata);
    }

    private static long staleAfterTicks(MemoryPressureLevel pressureLevel) {
        return switch (pressureLevel) {
            // Warm entries are kept for shorter times as pressure rises; CRITICAL clears the cache
            // outright in performMaintenance, so its 0 is never compared.
            case STABLE -> 9_600L;
            case ELEVATED -> 4_800L;
            case HIGH -> 2_000L;
            case CRITICAL -> 0L;
        };
    }

    private static final class WorldState {
        private final Long2ObjectOpenHashMap<ChunkMetadata> loadedChunks = new Long2ObjectOpenHashMap<>();
        private final AdaptiveLruCache<Long, ChunkMetadata> warmChunks;

        private WorldState(AdaptiveLruCache<Long, ChunkMetadata> warmChunks) {
            this.warmChunks = warmChunks;
        }
    }
}
