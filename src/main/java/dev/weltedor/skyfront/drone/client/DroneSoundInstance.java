package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * The looping motor sound carried by one drone. Volume and pitch track its
 * speed, a charged drone reaches a higher ceiling, a grounded drone winds down
 * to silence and a wrecked one drags its pitch down with a warble.
 */
public class DroneSoundInstance extends AbstractTickableSoundInstance implements DroneMotorLoop {

    private static final float IDLE_VOLUME = 0.32F;
    private static final float MAX_VOLUME = 0.55F;
    private static final float VOLUME_STEP = 0.05F;

    private static final float IDLE_PITCH = 0.92F;
    private static final float MAX_PITCH = 1.08F;
    /** Pitch the motor winds down to once it cuts. */
    private static final float SPIN_DOWN_PITCH = 0.55F;
    /** Pitch a wrecked drone's motor is dragged down to. */
    private static final float WRECKED_PITCH = 0.42F;
    /** Phase of the warble over a wrecked drone's pitch. */
    private float wreckWobble;
    private static final float PITCH_STEP = 0.035F;

    /** The drone the loop follows. */
    private DroneEntity drone;
    private float targetVolume;

    public DroneSoundInstance(final DroneEntity drone) {
        // The sound engine skips instances at zero volume unless canStartSilent returns true,
        // which this loop needs since it starts silent and fades in.
        super(DroneSounds.DRONE_LOOP.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.drone = drone;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.pitch = IDLE_PITCH;
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void follow(final DroneEntity drone) {
        this.drone = drone;
        this.x = drone.getX();
        this.y = drone.getY();
        this.z = drone.getZ();
    }

    @Override
    public boolean suits(final DroneEntity drone) {
        // Only drones that need no arming get this loop.
        return !drone.requiresArming();
    }

    @Override
    public void tick() {
        final boolean airborne = !this.drone.isRemoved() && !this.drone.isGrounded();
        // Once the drone is removed, the sound holds its last position while it fades.
        if (!this.drone.isRemoved()) {
            this.x = this.drone.getX();
            this.y = this.drone.getY();
            this.z = this.drone.getZ();
        }

        if (this.drone.isWrecked()) {
            // Wrecked: hold the volume up and drag the pitch down with a warble.
            this.wreckWobble += 0.5F;
            final float wobble = Mth.sin(this.wreckWobble) * 0.12F;
            this.targetVolume = MAX_VOLUME;
            this.pitch = approach(this.pitch, WRECKED_PITCH + wobble, PITCH_STEP * 3);
            this.volume = approach(this.volume, this.targetVolume, VOLUME_STEP);
            // A wrecked drone stops the moment it is removed, with no fade.
            if (this.drone.isRemoved()) {
                stop();
            }
            return;
        }

        if (airborne) {
            final float speed = (float) this.drone.getDeltaMovement().length();
            // 0 hovering, 1 at full speed; full speed taken as ~0.9 blocks per tick.
            final float t = Mth.clamp(speed / 0.9F, 0.0F, 1.0F);
            // With no charge the maximum equals idle, so volume and pitch stay flat at any speed.
            final float maxVolume = this.drone.getCharge() > 0 ? MAX_VOLUME : IDLE_VOLUME;
            final float maxPitch = this.drone.getCharge() > 0 ? MAX_PITCH : IDLE_PITCH;

            this.targetVolume = Mth.lerp(t, IDLE_VOLUME, maxVolume);
            this.pitch = approach(this.pitch, Mth.lerp(t, IDLE_PITCH, maxPitch), PITCH_STEP);
        } else {
            // Grounded: the motor spins down to silence.
            this.targetVolume = 0.0F;
            this.pitch = approach(this.pitch, SPIN_DOWN_PITCH, PITCH_STEP);
        }

        // Volume moves at most 0.05 per tick: fading in to 0.32 takes 7 ticks, and fading out from
        // 0.55 takes 11.
        this.volume = approach(this.volume, this.targetVolume, VOLUME_STEP);

        // Stop only once the drone is gone and the volume has faded out.
        if (this.drone.isRemoved() && this.volume <= 0.001F) {
            stop();
        }
    }

    /**
     * The step never overshoots, so the value lands exactly on the target.
     */
    private static float approach(final float current, final float target, final float step) {
        if (current < target) {
            return Math.min(current + step, target);
        }
        return Math.max(current - step, target);
    }
}
