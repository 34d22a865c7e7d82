/*
 * Specialises the interceptor drone into a rate-controlled fixed-wing craft by answering each
 * flight, camera, video and warhead question from the base class with a constant or a
 * SkyfrontConfig value. The config values are read fresh on every call rather than cached in
 * fields. On detonation it runs the inherited behaviour first, then scatters its own airframe as
 * debris.
 */
package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.radio.CameraMount;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.entity.DebrisEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Molniya: a rate-controlled, nose-fused fixed-wing interceptor with a fixed
 * analog camera and an INAV-style OSD. Its warhead is tuned against vehicles,
 * not airframes.
 */
public class MolniyaDroneEntity extends InterceptorDroneEntity {

    public MolniyaDroneEntity(EntityType<? extends MolniyaDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override public boolean fliesAsAircraft() { return true; }

    @Override
    protected double maxHitpoints() {
        return SkyfrontConfig.MOLNIYA_HITPOINTS.get();
    }

    @Override public boolean rateMode() { return true; }

    @Override public double topSpeedKmh() { return 113.0; }

    @Override public CameraMount cameraMount() { return CameraMount.MOLNIYA; }

    @Override
    public boolean tiltableCamera() {
        // A fixed nose camera.
        return false;
    }

    @Override public boolean noseFused() { return true; }

    @Override public boolean analogVideo() { return true; }

    @Override public Osd osdStyle() { return Osd.INAV; }

    @Override protected boolean againstAirframes() { return false; }

    @Override
    protected float warheadPower() {
        // The double cast unboxes the config value before narrowing it to float, since a boxed
        // Double cannot be cast straight to float.
        return (float) (double) SkyfrontConfig.MOLNIYA_BLAST.get();
    }

    @Override
    protected float warheadVehicleDamage() {
        return (float) (double) SkyfrontConfig.MOLNIYA_VEHICLE_DAMAGE.get();
    }

    @Override
    protected float warheadVehicleRadius() {
        return (float) (double) SkyfrontConfig.MOLNIYA_VEHICLE_RADIUS.get();
    }

    @Override protected int warheadEffect() { return 2; }

    @Override
    protected void goOff(ServerLevel level, @Nullable Entity attacker) {
        super.goOff(level, attacker);
        // Scatter the Molniya's own airframe as debris, oriented as it was rendered,
        // falling back to its yaw alone.
        Quaternionf attitude = renderRotation(1);
        // renderRotation can return null, so a yaw-only rotation is built instead; for example a
        // yaw of 90 degrees gives a 90 degree turn about the Y axis.
        if (attitude == null) attitude = new Quaternionf().rotationY((180.0F - getYRot()) * Mth.DEG_TO_RAD);
        // Passing the current motion makes the fragments carry the drone's velocity at the moment
        // it went off.
        DebrisEntity.burst(level, DebrisEntity.Airframe.MOLNIYA, position(), attitude, getDeltaMovement());
    }

    /**
     * Builds a new single-item stack on every call.
     */
    @Override public ItemStack packedItem() { return new ItemStack(DroneItems.MOLNIYA_DRONE.get()); }
}
