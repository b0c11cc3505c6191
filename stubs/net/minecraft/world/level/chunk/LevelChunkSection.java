// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.world.level.chunk;

/**
 * A 16x16x16 slice of a chunk. Its block states live in the heap, so every loaded chunk costs memory.
 */
public class LevelChunkSection {
    private final short[] blockStates = new short[16 * 16 * 16];
}
