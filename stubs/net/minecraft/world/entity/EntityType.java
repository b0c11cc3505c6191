// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String id) {
}
