// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Display: only what Skyfront uses.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    public Display(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Syncs and saves nothing; the game's Display syncs its transformation.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {}
}
