/*
 * A stand entity that falls under gravity every tick and, on the server, watches one drone by
 * UUID. It removes itself when that drone cannot be found after its first 40 ticks, or when the
 * drone has stayed off its top for too long. holding records the drone and copies its yaw. The
 * UUID and the off-top counter are saved with the entity, so a countdown survives a reload.
 */
package dev.weltedor.skyfront.drone.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A stand a drone sits on. It falls under gravity and removes itself once its
 * drone is gone or has been off it for too long.
 */
public class DroneStandEntity extends Entity {
    /**
     * Consecutive ticks the drone may spend off the stand before it is removed.
     */
    public static final int LINGER_TICKS = 100;

    /** How long a stand waits for its drone to turn up before removing itself. */
    private static final int LOAD_GRACE_TICKS = 40;
    /**
     * Vertical slack: a drone whose bottom is up to 0.15 above the stand's top still counts as
     * sitting on it.
     */
    private static final double ON_TOP = 0.15;

    @Nullable
    private UUID drone;
    /**
     * -1 while the drone is on top; from 0 upward it counts the ticks spent away.
     */
    private int leftTicks = -1;

    public DroneStandEntity(EntityType<? extends DroneStandEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
    }

    public void holding(DroneEntity quadcopter) {
        this.drone = quadcopter.getUUID();
        setYRot(quadcopter.getYRot());
        // Also sets the previous-tick yaw so interpolation does not swing from an old angle.
        this.yRotO = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Upward motion is dropped and 0.04 gravity is added unless no-gravity is set: from rest,
        // dy becomes -0.04.
        double dy = Math.min(getDeltaMovement().y, 0.0) - (isNoGravity() ? 0.0 : 0.04);
        setDeltaMovement(0.0, dy, 0.0);
        move(MoverType.SELF, getDeltaMovement());
        // Horizontal motion is always zeroed. After moving, vertical speed is damped by 0.98 in
        // the air and cleared on the ground.
        setDeltaMovement(0.0, onGround() ? 0.0 : getDeltaMovement().y * 0.98, 0.0);

        // Clients only run the falling motion above.
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        Entity deck = drone != null ? sl.getEntity(drone) : null;
        if (deck == null || deck.isRemoved()) {
            // Gives the drone 40 ticks to load before a missing one removes the stand.
            if (tickCount > LOAD_GRACE_TICKS) {
                discard();
            }
            return;
        }
        // The first tick away sets 0, and later ticks increment, so removal happens on the 101st
        // consecutive tick off the stand. Returning at any point resets the count to -1.
        if (carrying(deck)) {
            leftTicks = -1;
        } else if (leftTicks < 0) {
            leftTicks = 0;
        } else if (++leftTicks >= LINGER_TICKS) {
            discard();
        }
    }

    private boolean carrying(Entity passenger) {
        AABB top = getBoundingBox();
        AABB bottom = passenger.getBoundingBox();
        // X and Z footprints must overlap strictly. Vertically, the drone's bottom may sit at most
        // ON_TOP above the stand's top, and its top must not be below the stand's bottom.
        return bottom.minY <= top.maxY + ON_TOP
                && bottom.maxY >= top.minY
                && bottom.maxX > top.minX && bottom.minX < top.maxX
                && bottom.maxZ > top.minZ && bottom.minZ < top.maxZ;
    }

    /**
     * Other entities collide with the stand, but it cannot be picked or pushed, and hurt ignores
     * all damage.
     */
    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        drone = tag.hasUUID("Drone") ? tag.getUUID("Drone") : null;
        // An absent counter loads as -1, so the drone counts as on top.
        leftTicks = tag.contains("LeftTicks") ? tag.getInt("LeftTicks") : -1;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (drone != null) {
            tag.putUUID("Drone", drone);
        }
        tag.putInt("LeftTicks", leftTicks);
    }
}
