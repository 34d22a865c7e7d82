// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.item.ItemEntity: only what Skyfront uses.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;
    private int age;
    private int pickupDelay;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> entityType, Level level) {
        super(entityType, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double posX, double posY, double posZ, ItemStack itemStack) {
        this(level, posX, posY, posZ, itemStack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double posX, double posY, double posZ, ItemStack itemStack, double deltaX, double deltaY, double deltaZ) {
        this(EntityType.ITEM, level);
        setPos(posX, posY, posZ);
        setDeltaMovement(deltaX, deltaY, deltaZ);
        setItem(itemStack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }
    public void setItem(ItemStack stack) { entityData.set(DATA_ITEM, stack); }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int pickupDelay) { this.pickupDelay = pickupDelay; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }

    /** Falls (0.04 per tick), slides with friction and despawns after five minutes. */
    @Override
    public void tick() {
        // Unlike Minecraft, this tick has no water or lava buoyancy and no merging with nearby
        // stacks; only falling, sliding, bouncing and despawn remain.
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        // On any ground this uses 0.6; Minecraft uses the friction of the block below, so items
        // slide further on ice there.
        float friction = onGround() ? 0.6F * 0.98F : 0.98F;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (onGround() && getDeltaMovement().y < 0.0) setDeltaMovement(getDeltaMovement().multiply(1.0, -0.5, 1.0));
        if (age != -32768) age++;
        if (!level().isClientSide && age >= LIFETIME) discard();
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Unlike Minecraft, no Health or Owner tag is read here or saved below.
        age = compound.getShort("Age");
        if (compound.contains("PickupDelay")) pickupDelay = compound.getShort("PickupDelay");
        if (compound.hasUUID("Thrower")) thrower = compound.getUUID("Thrower");
        if (compound.contains("Item", 10)) setItem(ItemStack.parseOptional(registryAccess(), compound.getCompound("Item")));
        if (getItem().isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putShort("Age", (short) age);
        compound.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) compound.putUUID("Thrower", thrower);
        if (!getItem().isEmpty()) compound.put("Item", getItem().save(registryAccess()));
    }
}
