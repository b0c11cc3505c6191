// Stand-in for Fabric API, written from MemoryTune's calls; not Fabric API's code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientLevelEvents {
    /**
     * Fabric API builds this with EventFactory.createArrayBacked, not new Event.
     */
    public static final Event<AfterClientLevelChange> AFTER_CLIENT_LEVEL_CHANGE = new Event<>(
        listeners -> (client, level) -> listeners.forEach(listener -> listener.afterLevelChange(client, level)));

    private ClientLevelEvents() {
    }

    @FunctionalInterface
    public interface AfterClientLevelChange {
        void afterLevelChange(Minecraft client, ClientLevel level);
    }
}
