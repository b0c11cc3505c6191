/*
 * Holds a snapshot of one chunk: its packed position key, section count, block-entity count and
 * the tick it was last loaded or unloaded. capture fills every field from a chunk, markUnloaded
 * moves only the tick, and reset zeroes all four fields so a pooled instance carries nothing into
 * its next use.
 */
package com.ixrorel.memorytune.optimization;

import com.ixrorel.memorytune.compat.ChunkKeyCompat;

import net.minecraft.world.level.chunk.LevelChunk;

final class ChunkMetadata {
    private long chunkKey;
    private long lastTouchedTick;
    private int sectionCount;
    private int blockEntityCount;

    void capture(LevelChunk chunk, long currentTick) {
        this.chunkKey = ChunkKeyCompat.chunkKey(chunk.getPos());
        this.lastTouchedTick = currentTick;
        this.sectionCount = chunk.getSections().length;
        this.blockEntityCount = chunk.getBlockEntities().size();
    }

    void markUnloaded(long currentTick) {
        this.lastTouchedTick = currentTick;
    }

    long chunkKey() {
        return chunkKey;
    }

    int sectionCount() {
        return sectionCount;
    }

    int blockEntityCount() {
        return blockEntityCount;
    }

    long lastTouchedTick() {
        return lastTouchedTick;
    }

    void reset() {
        chunkKey = 0L;
        lastTouchedTick = 0L;
        sectionCount = 0;
        blockEntityCount = 0;
    }
}
