// Stand-in for the Fabric loader, written from MemoryTune's calls; not the loader's code.
package net.fabricmc.api;

/**
 * The "client" entrypoint that fabric.mod.json names, initialized once per game after "main".
 */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
