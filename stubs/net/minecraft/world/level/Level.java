// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

/**
 * The game's Level also defines an END key and holds far more state.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = new ResourceKey<>("minecraft:the_nether");

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }
}
