// Stand-in for Fabric API, written from MemoryTune's calls; not Fabric API's code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {
    public static final Event<Unload> UNLOAD = new Event<>(
        listeners -> (server, level) -> listeners.forEach(listener -> listener.onLevelUnload(server, level)));

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
