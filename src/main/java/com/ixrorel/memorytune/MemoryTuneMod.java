/*
 * Routes server-side Fabric events into one shared optimization engine: the end of each server
 * tick, chunk load and unload, entity load and unload, and world unload all reach the same
 * instance. Chunk load and world unload are registered through a compat helper, not on the event
 * directly. The engine stays alive for the whole process, so the stop listener is what empties it
 * between servers.
 */
package com.ixrorel.memorytune;

import com.ixrorel.memorytune.compat.FabricLifecycleCompat;
import com.ixrorel.memorytune.optimization.MemoryOptimizationEngine;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MemoryTuneMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("memorytune");
    /**
     * Because this field is static, every server started in this process feeds this one engine.
     */
    private static final MemoryOptimizationEngine SERVER_ENGINE = new MemoryOptimizationEngine("server");

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> SERVER_ENGINE.onTick());
        FabricLifecycleCompat.registerServerChunkLoad(SERVER_ENGINE::onChunkLoad);
        ServerChunkEvents.CHUNK_UNLOAD.register(SERVER_ENGINE::onChunkUnload);
        ServerEntityEvents.ENTITY_LOAD.register(SERVER_ENGINE::onEntityLoad);
        ServerEntityEvents.ENTITY_UNLOAD.register(SERVER_ENGINE::onEntityUnload);
        FabricLifecycleCompat.registerServerWorldUnload(SERVER_ENGINE::onWorldUnload);
        // Drops every tracked world when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SERVER_ENGINE.clearAll());
        LOGGER.info("MemoryTune initialized");
    }
}
