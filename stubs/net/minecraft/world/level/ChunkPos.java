// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    /**
     * Packs x into the low 32 bits and z into the high 32 bits, so every position has its own key.
     */
    public long toLong() {
        return (this.x & 0xFFFFFFFFL) | ((this.z & 0xFFFFFFFFL) << 32);
    }
}
