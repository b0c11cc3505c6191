// Stand-in for the Fabric loader, written from MemoryTune's calls; not the loader's code.
package net.fabricmc.api;

/**
 * The "main" entrypoint that fabric.mod.json names, initialized once per game.
 */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
