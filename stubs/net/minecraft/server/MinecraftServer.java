// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.server;

public class MinecraftServer {
}
