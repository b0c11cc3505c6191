// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.resources;

/**
 * Names a registry entry such as a dimension; location() gives an id like "minecraft:the_nether".
 */
public record ResourceKey<T>(String location) {
}
