/*
 * Connects the memory monitor and the adaptive scaler to Fabric client events. At the end of each
 * client tick, the monitor updates first, and its level is then passed to the scaler, so the
 * scaler sees the level from that same tick. World changes reach the scaler through the reflective
 * compat helper, and client shutdown calls restoreDefaults.
 */
package com.ixrorel.memorytune.client;

import com.ixrorel.memorytune.MemoryTuneMod;
import com.ixrorel.memorytune.compat.FabricLifecycleCompat;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class MemoryTuneClient implements ClientModInitializer {
  /**
   * Static, so one monitor and one scaler are shared by every tick callback.
   */
  private static final ClientMemoryMonitor CLIENT_MEMORY = new ClientMemoryMonitor();
  private static final AdaptiveClientScaler CLIENT_SCALER = new AdaptiveClientScaler();

  @Override
  public void onInitializeClient() {
    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          CLIENT_MEMORY.onTick();
          CLIENT_SCALER.onTick(client, CLIENT_MEMORY.getPressureLevel());
        });
    FabricLifecycleCompat.registerClientWorldChange(
        (client, world) -> CLIENT_SCALER.onWorldChanged(client, world));
    ClientLifecycleEvents.CLIENT_STOPPING.register(CLIENT_SCALER::restoreDefaults);
    MemoryTuneMod.LOGGER.info("MemoryTune client runtime initialized");
  }
}
