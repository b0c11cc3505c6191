/*
 * Counts live entities per dimension, both as a total and per entity type, and records the tick of
 * the latest load or unload in each dimension. Load and unload events update the counts. At HIGH
 * pressure or above, each world's per-type map is trimmed. Maintenance forgets worlds that have no
 * live entities and have been idle past a limit that tightens as pressure rises.
 */
package com.ixrorel.memorytune.optimization;

import com.ixrorel.memorytune.runtime.MemoryPressureLevel;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class EntityTracker {
    private static final long MAINTENANCE_INTERVAL_TICKS = 200L;

    private final Map<ResourceKey<Level>, WorldState> worlds = new HashMap<>();

    public void onEntityLoad(Entity entity, Level world, long currentTick) {
        WorldState state = worlds.computeIfAbsent(world.dimension(), key -> new WorldState());
        EntityType<?> entityType = entity.getType();
        state.totalLiveEntities++;
        // getInt returns 0 for an unseen type because of the default set in WorldState, so the
        // first entity of a type stores 1.
        state.liveByType.put(entityType, state.liveByType.getInt(entityType) + 1);
        state.lastActivityTick = currentTick;
    }

    public void onEntityUnload(Entity entity, Level world, long currentTick) {
        WorldState state = worlds.get(world.dimension());
        if (state == null) {
            return;
        }

        EntityType<?> entityType = entity.getType();
        int currentCount = state.liveByType.getInt(entityType);
        // A count of 1 or less removes the type, so a type whose count reaches zero, or that was
        // never counted, leaves no entry.
        if (currentCount <= 1) {
            state.liveByType.removeInt(entityType);
        } else {
            state.liveByType.put(entityType, currentCount - 1);
        }

        // Never goes below zero, even when an unload arrives without a matching load.
        if (state.totalLiveEntities > 0) {
            state.totalLiveEntities--;
        }
        state.lastActivityTick = currentTick;
    }

    public void onPressureLevelChanged(MemoryPressureLevel pressureLevel) {
        // Relies on the enum order: only HIGH and anything declared after it go on to trim.
        if (pressureLevel.ordinal() < MemoryPressureLevel.HIGH.ordinal()) {
            return;
        }

        for (WorldState state : worlds.values()) {
            // Fastutil's trim shrinks the backing table to fit the current entries, giving back
            // space left over from earlier peaks.
            state.liveByType.trim();
        }
    }

    public void performMaintenance(long currentTick, MemoryPressureLevel pressureLevel) {
        if (currentTick % MAINTENANCE_INTERVAL_TICKS != 0L && pressureLevel != MemoryPressureLevel.CRITICAL) {
            return;
        }

        long staleAfterTicks = staleAfterTicks(pressureLevel);
        worlds.entrySet().removeIf(entry -> {
            WorldState state = entry.getValue();
            if (pressureLevel.ordinal() >= MemoryPressureLevel.HIGH.ordinal()) {
                state.liveByType.trim();
            }
            // Under CRITICAL, with a limit of 400, an empty world last active at tick 1,000 is
            // removed at tick 1,420 (420 > 400); a world with any live entity is always kept.
            return state.totalLiveEntities == 0 && currentTick - state.lastActivityTick > staleAfterTicks;
        });
    }

    public int totalLiveEntities() {
        int totalEntities = 0;
        for (WorldState state : worlds.values()) {
            totalEntities += state.totalLiveEntities;
        }
        return totalEntities;
    }

    public int distinctEntityTypes() {
        int totalTypes = 0;
        for (WorldState state : worlds.values()) {
            totalTypes += state.liveByType.size();
        }
        return totalTypes;
    }

    public void clearWorld(Level world) {
        worlds.remove(world.dimension());
    }

    public void clearAll() {
        worlds.clear();
    }

    private static long staleAfterTicks(MemoryPressureLevel pressureLevel) {
        return switch (pressureLevel) {
            case STABLE -> 12_000L;
            case ELEVATED -> 6_000L;
            case HIGH -> 2_400L;
            // CRITICAL gives no exemption from the interval check here, so an empty world is
            // forgotten after 400 idle ticks.
            case CRITICAL -> 400L;
        };
    }

    private static final class WorldState {
        private final Object2IntOpenHashMap<EntityType<?>> liveByType = new Object2IntOpenHashMap<>();
        private int totalLiveEntities;
        private long lastActivityTick;

        private WorldState() {
            liveByType.defaultReturnValue(0);
        }
    }
}
