// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.client;

public class Minecraft {
    public final Options options = new Options();
}
