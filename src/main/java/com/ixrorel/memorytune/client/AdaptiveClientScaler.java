package com.ixrorel.memorytune.client;

import com.ixrorel.memorytune.MemoryTuneMod;
import com.ixrorel.memorytune.runtime.MemoryPressureLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Lowers the client's render distance as pressure rises and gives the user's own value back when
 * pressure is STABLE again, the world changes or the client stops.
 */
public final class AdaptiveClientScaler {
  // The game's smallest render distance.
  private static final int MIN_RENDER_DISTANCE = 2;

  private MemoryPressureLevel appliedLevel = MemoryPressureLevel.STABLE;
  // The user's render distance, remembered while a scaled value stands in its place.
  private Integer userRenderDistance;

  public void onTick(Minecraft client, MemoryPressureLevel pressureLevel) {
    if (pressureLevel == this.appliedLevel) {
      return;
    }
    if (pressureLevel == MemoryPressureLevel.STABLE) {
      restoreDefaults(client);
      return;
    }

    if (this.userRenderDistance == null) {
      this.userRenderDistance = client.options.renderDistance().get();
    }
    // Rounded up as ObjectPool.scaleTo does: 12 gives 9, 6 and 3 from ELEVATED to CRITICAL.
    int scaled = (int) Math.ceil(this.userRenderDistance * pressureLevel.cacheScale());
    setRenderDistance(client, Math.max(MIN_RENDER_DISTANCE, scaled));
    this.appliedLevel = pressureLevel;
  }

  /**
   * Gives the user's render distance back and forgets it. Does nothing when nothing was changed.
   */
  public void restoreDefaults(Minecraft client) {
    this.appliedLevel = MemoryPressureLevel.STABLE;
    if (this.userRenderDistance == null) {
      return;
    }
    setRenderDistance(client, this.userRenderDistance);
    this.userRenderDistance = null;
  }

  /**
   * Each world starts from the user's value; the next tick scales it anew for the current level.
   */
  public void onWorldChanged(Minecraft client, ClientLevel world) {
    restoreDefaults(client);
  }

  private static void setRenderDistance(Minecraft client, int renderDistance) {
    client.options.renderDistance().set(renderDistance);
    MemoryTuneMod.LOGGER.info("[client] render distance -> {}", renderDistance);
  }
}
