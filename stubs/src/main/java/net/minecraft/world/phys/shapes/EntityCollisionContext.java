// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.EntityCollisionContext: only what Skyfront uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps only the entity; Minecraft's also records descent and held item.
 */
public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext(null);
    @Nullable
    private final Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }
}
