// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    // Block entities keyed by their packed block position.
    private final Map<Long, Object> blockEntities = new HashMap<>();

    public LevelChunk(ChunkPos pos, int sectionCount) {
        this.pos = pos;
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            this.sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public LevelChunkSection[] getSections() {
        return this.sections;
    }

    public Map<Long, Object> getBlockEntities() {
        return this.blockEntities;
    }
}
