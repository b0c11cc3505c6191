// Stand-in for Minecraft, written from MemoryTune's calls; not the game's code.
package net.minecraft.world.entity;

public class Entity {
    private final EntityType<?> type;

    public Entity(EntityType<?> type) {
        this.type = type;
    }

    public EntityType<?> getType() {
        return this.type;
    }
}
