// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.client;

public class Options {
    // The game's default render distance is 12 chunks.
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() {
        return this.renderDistance;
    }
}
