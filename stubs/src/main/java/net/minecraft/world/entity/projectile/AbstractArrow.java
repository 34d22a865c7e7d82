// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.AbstractArrow: only what Skyfront uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(EntityType<? extends AbstractArrow> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Registers nothing; the real AbstractArrow defines its flag and pierce-level data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
