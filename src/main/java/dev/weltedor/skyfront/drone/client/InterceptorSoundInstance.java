package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.FpvDroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.entity.MolniyaDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Looping motor sound for an armed drone. Each airframe gets its own loop,
 * and volume and pitch ramp up with the drone's share of its top speed.
 */
public class InterceptorSoundInstance extends AbstractTickableSoundInstance implements DroneMotorLoop {

    private static final float IDLE_VOLUME = 0.50F;
    private static final float MAX_VOLUME = 1.0F;
    private static final float IDLE_PITCH = 1.0F;
    private static final float MAX_PITCH = 1.75F;
    private static final float HEAVY_MAX_PITCH = 1.3F;
    private static final float VOLUME_STEP = 0.06F;
    private static final float PITCH_STEP = 0.05F;
    /** How fast the loop fades once the drone is removed or its motors die. */
    private static final float DISARM_STEP = 0.12F;

    private DroneEntity drone;

    public InterceptorSoundInstance(DroneEntity drone) {
        // The loop is fixed once here; suits() compares against it, so a drone whose airframe
        // needs a different loop never reuses this instance.
        super(loopFor(drone), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.drone = drone;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.pitch = IDLE_PITCH;
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
    }

    /** The loop a given airframe should buzz with. */
    private static SoundEvent loopFor(DroneEntity drone) {
        if (drone instanceof KvnDroneEntity) return DroneSounds.KVN_LOOP.get();
        if (drone instanceof FpvDroneEntity) return DroneSounds.FPV_LOOP.get();
        if (drone instanceof MolniyaDroneEntity) return DroneSounds.MOLNIYA_LOOP.get();
        return DroneSounds.INTERCEPTOR_LOOP.get();
    }

    @Override
    public boolean canStartSilent() {
        // The loop starts at zero volume and ramps up, so it has to be allowed to start silent.
        return true;
    }

    /** Rebind this loop to another drone entity and move to its position. */
    @Override
    public void follow(DroneEntity drone) {
        this.drone = drone;
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
    }

    @Override
    public boolean suits(DroneEntity drone) {
        // Reused only for a drone that must be armed and whose airframe maps to the same sound
        // resource.
        return drone.requiresArming() && loopFor(drone).getLocation().equals(this.location);
    }

    @Override
    public void tick() {
        if (drone.isRemoved()) {
            // Fade out rather than cut off, then stop once silent.
            this.volume = approach(this.volume, 0.0F, DISARM_STEP);
            this.pitch = approach(this.pitch, IDLE_PITCH, DISARM_STEP);
            // A threshold rather than exact zero stops the fade-out without relying on
            // floating-point equality.
            if (this.volume <= 0.001F) stop();
            return;
        }
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();

        // Dead motors fade to silence but don't stop, so the loop can ramp back up from here if
        // the motors recover.
        if (drone.motorsDead()) {
            // Motors dead: wind down but keep the loop alive.
            this.volume = approach(this.volume, 0.0F, DISARM_STEP);
            this.pitch = approach(this.pitch, IDLE_PITCH, DISARM_STEP);
            return;
        }

        // Speed is read as a share of this airframe's own top speed; drones
        // that aren't interceptors use the tuned interceptor top speed.
        double topSpeed = Math.max(1.0,
                drone instanceof InterceptorDroneEntity interceptor
                        ? interceptor.topSpeedKmh()
                        : DroneTuning.get(DroneTuning.Value.INTERCEPTOR_TOP_SPEED));
        // Blocks per tick to km/h: ×20 ticks/s ×3.6. For example, 0.5 blocks/tick is 36 km/h.
        double speedKmh = drone.getDeltaMovement().length() * SkyfrontConfig.KMH_PER_BLOCK_TICK;
        // Top speed is floored at 1 km/h, so this never divides by zero. The share is clamped to
        // 0..1.
        float speed = (float) Mth.clamp(speedKmh / topSpeed, 0.0, 1.0);
        float targetVolume = Mth.lerp(speed, IDLE_VOLUME, MAX_VOLUME);
        // The heavy KVN gets a lower pitch ceiling.
        float maxPitch = drone instanceof KvnDroneEntity ? HEAVY_MAX_PITCH : MAX_PITCH;
        float targetPitch = Mth.lerp(speed, IDLE_PITCH, maxPitch);
        // At most 0.06 per tick, so idle 0.5 to full 1.0 takes about 9 ticks.
        this.volume = approach(this.volume, targetVolume, VOLUME_STEP);
        this.pitch = approach(this.pitch, targetPitch, PITCH_STEP);
    }

    private static float approach(float current, float target, float step) {
        // Steps toward the target and stops on it, never overshooting in either direction.
        if (current < target) return Math.min(current + step, target);
        return Math.max(current - step, target);
    }
}
