/*
 * Checks that chunk keys tell coordinates apart and that worldId gives the level's id string.
 */
package com.ixrorel.memorytune.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ChunkKeyCompatTest {
  @Test
  void differentPositionsGiveDifferentKeys() {
    // Swapped and negative coordinates must still give four distinct keys, so the key has to keep
    // x, z and their signs apart.
    Set<Long> keys = Stream.of(new ChunkPos(1, 2), new ChunkPos(2, 1), new ChunkPos(-1, 0), new ChunkPos(0, -1))
        .map(ChunkKeyCompat::chunkKey)
        .collect(Collectors.toSet());
    assertEquals(4, keys.size());
  }

  @Test
  void worldIdGivesTheLevelsId() {
    assertEquals("minecraft:the_nether", ChunkKeyCompat.worldId(Level.NETHER));
  }
}
