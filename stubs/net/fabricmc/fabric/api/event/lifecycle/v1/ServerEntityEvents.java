// Stand-in for Fabric API, written from MemoryTune's calls; not Fabric API's code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    /**
     * Both events use new Event here; Fabric API makes them with EventFactory.createArrayBacked.
     */
    public static final Event<Load> ENTITY_LOAD = new Event<>(
        listeners -> (entity, level) -> listeners.forEach(listener -> listener.onLoad(entity, level)));
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(
        listeners -> (entity, level) -> listeners.forEach(listener -> listener.onUnload(entity, level)));

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
