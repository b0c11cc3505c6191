// Stand-in for Fabric API, written from MemoryTune's calls; not Fabric API's code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    /**
     * Both events use new Event here; Fabric API makes them with EventFactory.createArrayBacked.
     */
    public static final Event<Load> CHUNK_LOAD = new Event<>(
        listeners -> (level, chunk) -> listeners.forEach(listener -> listener.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(
        listeners -> (level, chunk) -> listeners.forEach(listener -> listener.onChunkUnload(level, chunk)));

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }
}
