/*
 * Checks the scaler's rounding floor, that STABLE restores the user's value, and that restoring
 * does nothing when nothing was scaled.
 */
package com.ixrorel.memorytune.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixrorel.memorytune.runtime.MemoryPressureLevel;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class AdaptiveClientScalerTest {
  private final Minecraft client = new Minecraft();
  private final AdaptiveClientScaler scaler = new AdaptiveClientScaler();

  @Test
  void neverGoesBelowTwo() {
    this.client.options.renderDistance().set(3);
    // CRITICAL gives ceil(3 × 0.25) = 1, which is raised to the minimum of 2.
    this.scaler.onTick(this.client, MemoryPressureLevel.CRITICAL);
    assertEquals(2, this.client.options.renderDistance().get());
  }

  @Test
  void stableAfterAHigherLevelGivesTheUsersValueBack() {
    this.client.options.renderDistance().set(10);
    // HIGH halves 10 to 5.
    this.scaler.onTick(this.client, MemoryPressureLevel.HIGH);
    assertEquals(5, this.client.options.renderDistance().get());
    this.scaler.onTick(this.client, MemoryPressureLevel.STABLE);
    assertEquals(10, this.client.options.renderDistance().get());
  }

  @Test
  void restoreDefaultsWithNothingChangedLeavesTheSettingAlone() {
    this.client.options.renderDistance().set(7);
    // A fresh scaler has no remembered value, so the user's 7 must stay.
    this.scaler.restoreDefaults(this.client);
    assertEquals(7, this.client.options.renderDistance().get());
  }
}
