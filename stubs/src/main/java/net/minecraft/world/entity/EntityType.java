// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType: only what Skyfront uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }
    public static class Builder<T extends Entity> {}
}
