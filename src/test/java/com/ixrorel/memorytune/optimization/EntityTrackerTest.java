/*
 * Drives EntityTracker directly with explicit ticks. It checks per-type counts, and that a world
 * emptied of entities is dropped only after an idle window that depends on the pressure level.
 */
package com.ixrorel.memorytune.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixrorel.memorytune.runtime.MemoryPressureLevel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class EntityTrackerTest {
    private final EntityTracker tracker = new EntityTracker();
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final ServerLevel nether = new ServerLevel(Level.NETHER);
    private final Entity zombie = new Entity(new EntityType<>("minecraft:zombie"));
    private final Entity cow = new Entity(new EntityType<>("minecraft:cow"));

    @Test
    void perTypeCountsGoToZeroAndVanish() {
        // The same zombie object is loaded twice, and the counts treat each load separately.
        this.tracker.onEntityLoad(this.zombie, this.overworld, 0L);
        this.tracker.onEntityLoad(this.zombie, this.overworld, 0L);
        this.tracker.onEntityLoad(this.cow, this.overworld, 0L);
        this.tracker.onEntityUnload(this.zombie, this.overworld, 1L);
        assertEquals(List.of(2, 2), List.of(this.tracker.totalLiveEntities(), this.tracker.distinctEntityTypes()));
        // The zombie count reaching zero removes the type, leaving 1 entity of 1 type.
        this.tracker.onEntityUnload(this.zombie, this.overworld, 2L);
        assertEquals(List.of(1, 1), List.of(this.tracker.totalLiveEntities(), this.tracker.distinctEntityTypes()));

        this.tracker.onEntityUnload(this.cow, this.overworld, 3L);
        // The second cow unload comes when nothing of that type is loaded. It must keep the totals
        // at 0, not take them below zero.
        this.tracker.onEntityUnload(this.cow, this.overworld, 4L);
        assertEquals(List.of(0, 0), List.of(this.tracker.totalLiveEntities(), this.tracker.distinctEntityTypes()));
    }

    @Test
    void emptyWorldIsDroppedOnlyPastItsLevelsIdleWindow() throws ReflectiveOperationException {
        // The overworld keeps a live zombie, while the nether becomes empty at tick 100.
        this.tracker.onEntityLoad(this.zombie, this.overworld, 0L);
        this.tracker.onEntityLoad(this.cow, this.nether, 0L);
        this.tracker.onEntityUnload(this.cow, this.nether, 100L);

        // HIGH drops empty worlds idle for more than 2,400 ticks.
        this.tracker.performMaintenance(2_400L, MemoryPressureLevel.HIGH);
        Map<?, ?> worlds = (Map<?, ?>) field("worlds");
        assertEquals(2, worlds.size());
        // At 2,600 it has been idle 2,500 ticks, so it is dropped.
        this.tracker.performMaintenance(2_600L, MemoryPressureLevel.HIGH);
        assertEquals(1, worlds.size());
        // Even CRITICAL much later leaves the overworld's live zombie counted.
        this.tracker.performMaintenance(100_000L, MemoryPressureLevel.CRITICAL);
        assertEquals(1, this.tracker.totalLiveEntities());
    }

    private Object field(String name) throws ReflectiveOperationException {
        Field field = EntityTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.tracker);
    }
}
