/*
 * Flies an FPV-style interceptor drone entity with three flight models, chosen on each physics
 * tick in applyControlInput. In the arcade model, held keys build lean and collective power. The
 * rate model turns a quaternion attitude from stick rates over eight substeps, and the fixed-wing
 * model, used when fliesAsAircraft is true, can launch from a rail and glide unpowered. The
 * attitude quaternion is the shared state: flight code rotates it, publishAttitude derives entity
 * yaw and pitch from it and syncs it from the server, and clients keep previous and current copies
 * that blendedAttitude slerps for rendering and camera angles. Locally controlled rate-mode drones
 * skip that sync on the client and get their shown attitude from presentPredictedAttitude. Battery
 * fade from packFade scales thrust, lift and rates, and the flight routines store their start
 * point through recordImpact so impactSpeed can apply the nose-fuse and plane-landing rules.
 */
package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.FpvPack;
import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.RateModeFlight;
import dev.weltedor.skyfront.drone.radio.CameraMount;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.drone.registry.DroneSounds;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Fills DroneEntity's tuning hooks from config and DroneTuning values; several public hooks here
 * (fliesAsAircraft, noseFused, cameraMount, analogVideo, agility, the warhead getters) return
 * fixed values and steer behaviour wherever they are overridden.
 */
public class InterceptorDroneEntity extends DroneEntity {
    /**
     * Arcade lean: each held tick adds RATE_STEP times the hold count, capped at RATE_HOLD_CAP,
     * then the lean rate decays by RATE_DECAY, so a held key settles where L = 0.7 × (L + 1.5),
     * that is at 3.5.
     */
    private static final float RATE_STEP = 0.3f;
    private static final int RATE_HOLD_CAP = 5;
    private static final float RATE_DECAY = 0.7f;

    /**
     * Largest nose and bank angles, in degrees, that tiltFromTravel shows at full top speed.
     */
    private static final float MAX_TILT = 30f;
    private static final float MAX_NOSE_TILT = 78f;

    /**
     * Per-tick velocity multipliers for the arcade and disarmed paths; VERTICAL_DRAG applies only
     * to airborne arcade flight.
     */
    private static final double AIR_DRAG = 0.965;
    private static final double VERTICAL_DRAG = 0.7;
    private static final double GROUND_DRAG = 0.8;

    /**
     * Arcade collective range; airborne lift per tick is power × LIFT_PER_POWER × fade − GRAVITY,
     * so MAX_POWER gives +0.06 and a full pack hovers at power 0.1.
     */
    private static final float MAX_POWER = 0.2f;
    private static final float MIN_POWER = 0.02f;
    private static final float POWER_UP_STEP = 0.01f;
    private static final float POWER_DOWN_STEP = 0.02f;
    private static final float POWER_TRIM_STEP = 0.005f;
    private static final float LIFT_PER_POWER = 0.6f;

    /**
     * Climb or descent speed is CLIMB_STEP times the hold count, reaching 2.0 blocks per tick
     * after CLIMB_HOLD_CAP ticks before the top-speed clamp.
     */
    private static final double CLIMB_STEP = 0.05;
    private static final int CLIMB_HOLD_CAP = 40;
    private static final double GRAVITY = 0.06;

    /**
     * Equals the steady lean rate a held key reaches, which thrust() divides by; THRUST_MARGIN
     * adds 6% on top.
     */
    private static final double STEADY_RATE = 3.499999701976788;
    private static final double THRUST_MARGIN = 1.06;

    /**
     * Rate and plane modes split each tick into this many substeps; rates are in degrees per
     * second and each substep lasts 1/160 s.
     */
    private static final int RATE_MODE_SUBSTEPS = 8;
    private static final double CENTRE_RATE = 150.0;
    private static final double YAW_CENTRE_RATE = 120.0;
    private static final double SETPOINT_FILTER = 138.23007675795088;
    private static final double RATE_RESPONSE = 5.5;
    private static final double YAW_RATE_RESPONSE = 3.0;
    /**
     * Clamp closeRate applies to every body rate, in degrees per second.
     */
    private static final double HARD_RATE_LIMIT = 1200.0;
    /**
     * Braking along the thrust axis at zero throttle, scaled by the square of the idle fraction.
     */
    private static final double DISC_BRAKE = 0.09;
    /**
     * Bounds on the per-tick drag factor derived in flyRateMode.
     */
    private static final double RATE_MODE_MIN_DRAG = 0.80;
    private static final double RATE_MODE_MAX_DRAG = 0.995;

    /**
     * Fixed-wing model: full thrust is PLANE_THRUST_WEIGHT × GRAVITY, lift equals gravity at
     * PLANE_CRUISE_FRACTION of top speed, and control authority ramps up with speed.
     */
    private static final double PLANE_THRUST_WEIGHT = 3.0;
    private static final double PLANE_IDLE_THROTTLE = 0.12;
    private static final double PLANE_SPOOL = 0.13;
    private static final double PLANE_CRUISE_FRACTION = 0.55;
    private static final double PLANE_ROTATE_FRACTION = 0.92;
    private static final double PLANE_AUTHORITY_SPEED = 0.6;
    private static final double PLANE_MIN_AUTHORITY = 0.12;
    private static final double PLANE_ROLL_RATE = 160;
    private static final double PLANE_PITCH_RATE = 70;
    private static final double PLANE_YAW_RATE = 22;
    private static final double PLANE_RATE_RESPONSE = 7.0;
    private static final double PLANE_YAW_RESPONSE = 4.0;
    private static final double PLANE_ROLL_LEVEL = 1.6;
    /**
     * Unpowered lift is PLANE_GLIDE_LIFT of normal until glideRun reaches PLANE_GLIDE_RANGE
     * blocks, then fades linearly to none at PLANE_GLIDE_RANGE_HARD.
     */
    private static final double PLANE_GLIDE_LIFT = 0.88;
    private static final double PLANE_GLIDE_RANGE = 250;
    private static final double PLANE_GLIDE_RANGE_HARD = 280;
    private static final double PLANE_DRAG_BASE = 0.006;
    private static final double PLANE_GLIDE_DRAG = 0.992;
    /**
     * Fractions of sideways and body-vertical velocity kept each tick, which makes the airframe
     * track its nose.
     */
    private static final double PLANE_KEEP_SIDE = 0.55;
    private static final double PLANE_KEEP_VERT = 0.80;
    private static final double PLANE_GROUND_FRICTION = 0.99;

    /**
     * Authoritative body attitude; attitudeReady false means it must be rebuilt from yaw before
     * use.
     */
    private final Quaternionf attitude = new Quaternionf();
    private boolean attitudeReady;
    /**
     * Client render copies: the previous and current shown attitude, plus a scratch quaternion
     * that blendedAttitude overwrites on every call.
     */
    private final Quaternionf clientAttitude = new Quaternionf();
    private final Quaternionf clientAttitudeOld = new Quaternionf();
    private final Quaternionf clientBlend = new Quaternionf();
    /**
     * Body rates and filtered stick demands in degrees per second about the local pitch, yaw and
     * roll axes.
     */
    private double ratePitch, rateYaw, rateRoll;
    private double demandPitch, demandYaw, demandRoll;
    /**
     * Synced copy of attitude for clients that are not flying the drone themselves.
     */
    private static final EntityDataAccessor<Quaternionf> DATA_ATTITUDE =
            SynchedEntityData.defineId(InterceptorDroneEntity.class, EntityDataSerializers.QUATERNION);

    /**
     * Camera pitch limits returned by minPitch and maxPitch.
     */
    private static final float CAMERA_UP_LIMIT = -60f;
    private static final float CAMERA_DOWN_LIMIT = 90f;

    /**
     * Ticks each arcade axis has been held; holdY restarts when the vertical direction changes,
     * which lastVerticalDir tracks.
     */
    private int holdX;
    private int holdY;
    private int holdZ;
    private int lastVerticalDir;
    private float leanRateX;
    private float leanRateZ;
    private float power = MIN_POWER;

    /**
     * Rail seating and launch pitch are synced so clients can show the drone on the rail and
     * notice the launch.
     */
    private static final EntityDataAccessor<Boolean> DATA_RAIL_SEATED =
            SynchedEntityData.defineId(InterceptorDroneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_RAIL_PITCH =
            SynchedEntityData.defineId(InterceptorDroneEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Camera tilt in degrees; the default −1 means unset, and cameraTilt then falls back to the
     * mount's default.
     */
    private static final EntityDataAccessor<Float> DATA_CAMERA_TILT =
            SynchedEntityData.defineId(InterceptorDroneEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Stick throttle needed to leave the rail, and launch speed as a multiple of trimSpeed.
     */
    private static final float RAIL_LAUNCH_THROTTLE = 0.5f;
    private static final double RAIL_LAUNCH_SPEED = 1.1;

    /**
     * Client-side rail state from the previous tick, which hearCatapult compares against to find
     * the launch edge.
     */
    private boolean seenOnRail;

    /**
     * Places the drone on a rail at the given heading and pitch; holdOnRail then zeroes motion and
     * aligns attitude to match.
     */
    public void seatOnRail(Vec3 pos, float yawDeg, float pitchDeg) {
        setPos(pos);
        setYRot(yawDeg);
        yRotO = yawDeg;
        entityData.set(DATA_RAIL_SEATED, true);
        entityData.set(DATA_RAIL_PITCH, pitchDeg);
        holdOnRail();
    }

    public boolean isRailSeated() {
        return entityData.get(DATA_RAIL_SEATED);
    }

    /**
     * Builds attitude as yaw then rail pitch, with the same 180° − yaw convention that anglesOf
     * inverts, and clears rates, demands and velocity so a seated drone carries no motion. Runs
     * every control tick while seated.
     */
    private void holdOnRail() {
        attitude.identity()
                .rotateY((180f - getYRot()) * Mth.DEG_TO_RAD)
                .rotateX(entityData.get(DATA_RAIL_PITCH) * Mth.DEG_TO_RAD);
        attitudeReady = true;
        ratePitch = 0;
        rateYaw = 0;
        rateRoll = 0;
        demandPitch = 0;
        demandYaw = 0;
        demandRoll = 0;
        setDeltaMovement(Vec3.ZERO);
        publishAttitude();
    }

    /**
     * Starts at half of Integer.MIN_VALUE so tickCount − catapultHeardAt exceeds CATAPULT_QUIET on
     * the first check without overflowing.
     */
    private int catapultHeardAt = Integer.MIN_VALUE / 2;
    private static final int CATAPULT_QUIET = 40;

    /**
     * Client only: the first tick after the rail flag goes from true to false plays the latch and
     * launch sounds, at most once per CATAPULT_QUIET ticks. Updating seenOnRail last makes the
     * check fire on the edge, not on every unseated tick.
     */
    private void hearCatapult() {
        boolean seated = isRailSeated();
        if (seenOnRail && !seated && tickCount - catapultHeardAt > CATAPULT_QUIET) {
            catapultHeardAt = tickCount;
            level().playLocalSound(getX(), getY(), getZ(),
                    DroneSounds.CATAPULT_LATCH.get(), SoundSource.NEUTRAL, 1f, 0.9f, false);
            level().playLocalSound(getX(), getY(), getZ(),
                    DroneSounds.CATAPULT_LAUNCH.get(), SoundSource.NEUTRAL, 0.8f, 1.15f, false);
        }
        seenOnRail = seated;
    }

    /**
     * Counting the rail as ground makes applyControlInput treat a seated drone as grounded.
     */
    @Override
    public boolean isGrounded() {
        return isRailSeated() || super.isGrounded();
    }

    /**
     * planeThrottle is the spooled fixed-wing throttle, heldThrottle the throttle used while
     * nobody pilots, and glideRun the horizontal blocks flown unpowered.
     */
    private double planeThrottle = PLANE_IDLE_THROTTLE;
    private float heldThrottle;
    private double glideRun;

    /**
     * Fraction of the gap closed each client tick when easing the shown nose and bank toward
     * travel-derived tilt.
     */
    private static final float TILT_EASE = 0.35f;
    private float clientNose, clientNoseOld;
    private float clientBank, clientBankOld;

    private static final int WARHEAD_EFFECT = 1;
    /**
     * FUSE_SPEED is reported as ramSpeed; NOSE_FUSE_SPEED is the blocked speed along the nose that
     * sets off a nose-fused airframe.
     */
    private static final double FUSE_SPEED = 0.15;
    private static final double NOSE_FUSE_SPEED = 0.05;
    /**
     * Position at the start of the last physics tick, stored by recordImpact and read by
     * impactSpeed.
     */
    @Nullable
    private Vec3 impactFrom;
    /**
     * Set by forceRateMode; while null, rateMode follows the INTERCEPTOR_RATE_MODE tuning flag.
     */
    @Nullable
    private Boolean rateModeOverride;

    /**
     * Smoothed per-tick distance moved, with the previous value kept for partial-tick
     * interpolation in cruiseSpeed.
     */
    private static final double CRUISE_SMOOTHING = 0.2;
    private double cruiseSpeed;
    private double cruiseSpeedOld;

    public InterceptorDroneEntity(EntityType<? extends InterceptorDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ATTITUDE, new Quaternionf());
        builder.define(DATA_RAIL_SEATED, false);
        builder.define(DATA_RAIL_PITCH, 0f);
        builder.define(DATA_CAMERA_TILT, -1f);
    }

    /**
     * An override wins over the tuning flag, so a forced mode holds whatever the flag says.
     */
    public boolean rateMode() {
        return rateModeOverride != null
                ? rateModeOverride
                : DroneTuning.flag(DroneTuning.Value.INTERCEPTOR_RATE_MODE);
    }

    @Override
    public boolean flownOnSticks() {
        return rateMode();
    }

    public boolean fliesAsAircraft() {
        return false;
    }

    public CameraMount cameraMount() {
        return CameraMount.P1SUN;
    }

    public float defaultCameraTilt() {
        return cameraMount().defaultTilt();
    }

    /**
     * Any stored value of zero or more counts as set; only the −1 default falls back to the mount.
     */
    public float cameraTilt() {
        float set = entityData.get(DATA_CAMERA_TILT);
        return set >= 0f ? set : defaultCameraTilt();
    }

    /**
     * Clamping to at least zero means a tilt set here never returns to the −1 marker.
     */
    public void setCameraTilt(float tilt) {
        entityData.set(DATA_CAMERA_TILT, Mth.clamp(tilt, 0f, CameraMount.MAX_TILT));
    }

    public boolean tiltableCamera() {
        return true;
    }

    public boolean noseFused() {
        return false;
    }

    public boolean analogVideo() {
        return false;
    }

    /**
     * Releasing a controlled drone stores its last stick throttle in heldThrottle, so rate and
     * plane flight keep that throttle unpiloted; a new controller starts from zero. The check runs
     * before super.setController changes isControlled.
     */
    @Override
    public void setController(@Nullable UUID id) {
        if (id == null && isControlled()) {
            heldThrottle = stickThrottle();
        } else if (id != null) {
            heldThrottle = 0f;
        }
        super.setController(id);
    }

    /**
     * Cuts held throttle and disarms, which makes motorsDead report true.
     */
    public void failsafe() {
        heldThrottle = 0f;
        setArmed(false);
    }

    /**
     * Clearing attitudeReady makes the next flight or server tick rebuild attitude from yaw
     * instead of keeping one left by the other model.
     */
    public void forceRateMode(boolean rateMode) {
        rateModeOverride = rateMode;
        attitudeReady = false;
    }

    public double glideRun() {
        return glideRun;
    }

    public void forceGlideRun(double blocks) {
        glideRun = blocks;
    }

    /**
     * Server: an uncontrolled rate-mode drone without an attitude takes one from the rail or its
     * yaw and publishes it. Client: cruise speed and catapult sounds update first; locally
     * controlled rate-mode drones stop there because presentPredictedAttitude drives their view,
     * and wrecks stop next. Rate mode then takes playedAttitude when set or the synced attitude,
     * while the arcade model eases nose and bank toward tilt derived from velocity.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            if (rateMode() && !attitudeReady && !isControlled()) {
                if (isRailSeated()) holdOnRail();
                else {
                    attitudeFromYaw();
                    publishAttitude();
                }
            }
            return;
        }
        smoothCruiseSpeed();
        hearCatapult();
        if (rateMode() && locallyControlled) return;
        if (isWrecked()) return;
        // Saving the old values before any update lets bodyPitch and bodyRoll interpolate between
        // ticks.
        clientNoseOld = clientNose;
        clientBankOld = clientBank;
        if (rateMode()) {
            if (playedAttitude != null) {
                attitude.set(playedAttitude);
                attitudeReady = true;
                shiftClientAttitude();
            } else readAttitude();
            return;
        }
        clientNose += (tiltFromTravel(true) - clientNose) * TILT_EASE;
        clientBank += (tiltFromTravel(false) - clientBank) * TILT_EASE;
    }

    @Override
    public double controlRange() {
        return SkyfrontConfig.INTERCEPTOR_CONTROL_RANGE.get();
    }

    /**
     * The cast truncates the seconds value before multiplying by 20, so 90.7 seconds gives 1800
     * ticks.
     */
    @Override
    public int fullFlightTicks() {
        return (int) DroneTuning.get(DroneTuning.Value.INTERCEPTOR_FLIGHT_SECONDS) * 20;
    }

    @Override
    public double crashSpeedKmh() {
        return DroneTuning.get(DroneTuning.Value.INTERCEPTOR_CRASH_SPEED);
    }

    /**
     * Converts km/h into blocks per tick.
     */
    @Override
    protected double topSpeed() {
        return topSpeedKmh() / SkyfrontConfig.KMH_PER_BLOCK_TICK;
    }

    /**
     * Floored at 0.001 so callers can divide by it.
     */
    public double topSpeedPerTick() {
        return Math.max(1e-3, topSpeed());
    }

    public double cruiseSpeed(float partialTick) {
        return Mth.lerp(partialTick, cruiseSpeedOld, cruiseSpeed);
    }

    /**
     * Measures the distance moved since the last tick, limited to twice top speed so a single
     * position snap cannot spike the reading, then closes 20% of the gap: a steady 1.0 block per
     * tick reads 0.2, 0.36 and 0.488 over the first three ticks.
     */
    private void smoothCruiseSpeed() {
        cruiseSpeedOld = cruiseSpeed;
        double moved = Math.min(Math.sqrt(distanceToSqr(xo, yo, zo)), topSpeedPerTick() * 2.0);
        cruiseSpeed += (moved - cruiseSpeed) * CRUISE_SMOOTHING;
    }

    /**
     * Fixed-wing cruise speed, 55% of top speed, also the base of the rail launch speed.
     */
    public double trimSpeed() {
        return topSpeedPerTick() * PLANE_CRUISE_FRACTION;
    }

    public double topSpeedKmh() {
        return DroneTuning.get(DroneTuning.Value.INTERCEPTOR_TOP_SPEED);
    }

    protected double thrustToWeight() {
        return DroneTuning.get(DroneTuning.Value.INTERCEPTOR_THRUST_TO_WEIGHT);
    }

    /**
     * Throttle at which rate-mode thrust pointing straight up cancels gravity at full fade,
     * ignoring the airspeed and ground-effect factors; a thrust-to-weight of 4 gives 0.25.
     */
    public double hoverThrottle() {
        return 1.0 / thrustToWeight();
    }

    protected double agility() {
        return 1.0;
    }

    /**
     * Sized so the arcade push at the steady lean rate of 3.5, leanRate × thrust, equals 1.06 ×
     * topSpeed × (1 − AIR_DRAG) / AIR_DRAG, a little above what AIR_DRAG removes near top speed.
     */
    @Override
    protected float thrust() {
        double terminal = topSpeed() * (1.0 - AIR_DRAG) / AIR_DRAG;
        double needed = terminal * THRUST_MARGIN;
        return (float) (needed / STEADY_RATE);
    }

    @Override
    protected double ramSpeed() {
        return FUSE_SPEED;
    }

    @Override
    public double lookGearing() {
        return SkyfrontConfig.INTERCEPTOR_LOOK_SENSITIVITY.get();
    }

    @Override
    public double gimbalLag() {
        return 0;
    }

    @Override
    protected double maxHitpoints() {
        return SkyfrontConfig.INTERCEPTOR_HITPOINTS.get();
    }

    @Override
    protected boolean carriesStores() {
        return false;
    }

    @Override
    public Osd osdStyle() {
        return Osd.BETAFLIGHT;
    }

    @Override
    public boolean hasEngineSound() {
        return true;
    }

    @Override
    public boolean autolandsWhenFlat() {
        return false;
    }

    /**
     * Disarming or a pack with no output counts as dead motors, which sends applyControlInput to
     * the glide or disarmed path.
     */
    @Override
    public boolean motorsDead() {
        return super.motorsDead() || !isArmed() || packFade() <= 0f;
    }

    @Override
    public boolean requiresArming() {
        return true;
    }

    @Override
    public boolean hasCameraZoom() {
        return false;
    }

    @Override
    public float minPitch() {
        return CAMERA_UP_LIMIT;
    }

    @Override
    public float maxPitch() {
        return CAMERA_DOWN_LIMIT;
    }

    /**
     * Rate mode reports stick throttle. The arcade model mixes collective, where (power −
     * MIN_POWER) / 0.18 spans 0 to 1 over the power range, with stick lean; the divisor 6.9999994
     * is twice the steady lean rate, so both axes held at steady state give 1.
     */
    @Override
    protected float computeInputLoad() {
        if (rateMode()) return Mth.clamp(stickThrottle(), 0f, 1f);
        float collective = (power - MIN_POWER) / 0.18f;
        float sticks = (float) ((Math.abs(leanRateX) + Math.abs(leanRateZ)) / 6.999999403953576);
        return Mth.clamp(0.6f * collective + 0.4f * sticks, 0f, 1f);
    }

    @Override
    public ItemStack packedItem() {
        return new ItemStack(DroneItems.INTERCEPTOR_DRONE.get());
    }

    /**
     * Runs one physics tick. Yaw is wrapped first, a seated aircraft is held or launched, then
     * dead motors choose gliding or disarmed coasting, and only live motors reach the plane, rate
     * or arcade model. Every path past the rail check records the impact start point.
     */
    @Override
    public void applyControlInput(boolean forward, boolean backward, boolean left, boolean right, boolean up, boolean down) {
        // Wrapping yaw to ±180 and shifting yRotO by the same amount keeps the difference between
        // previous and current yaw, so interpolation does not spin through a full turn.
        float wrapped = Mth.wrapDegrees(getYRot());
        yRotO += wrapped - getYRot();
        setYRot(wrapped);
        // A seated aircraft is pinned each tick. Launch needs live motors and at least half stick
        // throttle, and the drone then leaves along its nose at 0.605 × top speed, with
        // planeThrottle set straight to the stick so it skips spool-up.
        if (fliesAsAircraft() && isRailSeated()) {
            holdOnRail();
            if (motorsDead() || stickThrottle() < RAIL_LAUNCH_THROTTLE) return;
            entityData.set(DATA_RAIL_SEATED, false);
            Vector3f nose = attitude.transform(0f, 0f, -1f, new Vector3f());
            setDeltaMovement(new Vec3(nose.x(), nose.y(), nose.z())
                    .scale(trimSpeed() * RAIL_LAUNCH_SPEED));
            planeThrottle = stickThrottle();
        }
        boolean grounded = isGrounded();
        // Only a grounded drone reports a touchdown speed; an airborne one passes 0.
        float touchdownSpeed = grounded ? (float) getDeltaMovement().length() : 0f;
        if (motorsDead()) {
            // An airborne aircraft glides on the plane model with thrust off; anything else coasts
            // unpowered and its glide count resets.
            if (fliesAsAircraft() && !grounded) {
                flyPlane(grounded, touchdownSpeed, false);
            } else {
                glideRun = 0;
                tickDisarmed(grounded, touchdownSpeed);
            }
            return;
        }
        // Powered flight restarts the glide budget.
        glideRun = 0;
        if (fliesAsAircraft()) {
            flyPlane(grounded, touchdownSpeed, true);
            return;
        }
        if (rateMode()) {
            flyRateMode(grounded, touchdownSpeed);
            return;
        }
        // Airborne lean: a held side or forward key adds 0.3, 0.6 and so on up to 1.5 per tick,
        // and releasing the key resets the count.
        if (!grounded) {
            if (right) {
                holdX++;
                leanRateX -= RATE_STEP * Math.min(holdX, RATE_HOLD_CAP);
            } else if (left) {
                holdX++;
                leanRateX += RATE_STEP * Math.min(holdX, RATE_HOLD_CAP);
            } else {
                holdX = 0;
            }
            if (forward) {
                holdZ++;
                leanRateZ -= RATE_STEP * Math.min(holdZ, RATE_HOLD_CAP);
            } else if (backward) {
                holdZ++;
                leanRateZ += RATE_STEP * Math.min(holdZ, RATE_HOLD_CAP);
            } else {
                holdZ = 0;
            }
            setDeltaMovement(getDeltaMovement().multiply(AIR_DRAG, VERTICAL_DRAG, AIR_DRAG));
        } else {
            // On the ground horizontal speed bleeds off and lean counts reset; vertical speed is
            // left for the climb input below.
            setDeltaMovement(getDeltaMovement().multiply(GROUND_DRAG, 1.0, GROUND_DRAG));
            holdX = 0;
            holdZ = 0;
        }
        // Any change of vertical direction, release included, restarts the climb count so speed
        // builds again from one step.
        int verticalDir = up ? 1 : (down ? -1 : 0);
        if (verticalDir != lastVerticalDir) holdY = 0;
        lastVerticalDir = verticalDir;
        float fade = packFade();
        Vec3 velocity = getDeltaMovement();
        // Up raises power and sets vertical speed to 0.05 × climbAuthority × ticks held (up to
        // 40); down lowers power, floored at 0.06 airborne or 0 on the ground, and sets a matching
        // descent. With neither, power creeps up 0.005 per tick while falling and down otherwise
        // (0.0005 on the ground), never below MIN_POWER.
        if (up) {
            holdY++;
            power = Math.min(power + POWER_UP_STEP * Math.min(holdY, RATE_HOLD_CAP), MAX_POWER);
            setDeltaMovement(velocity.x, CLIMB_STEP * climbAuthority(fade) * Math.min(holdY, CLIMB_HOLD_CAP), velocity.z);
        } else if (down) {
            holdY++;
            power = Math.max(power - POWER_DOWN_STEP * Math.min(holdY, RATE_HOLD_CAP),
                    grounded ? 0f : 0.06f);
            setDeltaMovement(velocity.x, -CLIMB_STEP * Math.min(holdY, CLIMB_HOLD_CAP), velocity.z);
        } else {
            power = getDeltaMovement().y < 0.0
                    ? Math.min(power + POWER_TRIM_STEP, MAX_POWER)
                    : Math.max(power - (grounded ? 0.00049999997f : POWER_TRIM_STEP), MIN_POWER);
        }
        // Decaying after the input step holds a pressed key at the steady lean rate of 3.5.
        leanRateX *= RATE_DECAY;
        leanRateZ *= RATE_DECAY;
        // Net lift with a full pack is power × 0.6 − 0.06, so power 0.1 hovers; a weaker fade
        // needs more power.
        if (!grounded) setDeltaMovement(getDeltaMovement().add(0, power * LIFT_PER_POWER * fade - GRAVITY, 0));
        float thrust = thrust() * fade;
        double yawRad = getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin((float) yawRad);
        double cos = Mth.cos((float) yawRad);
        // The forward axis is the look direction for this yaw, and sideAxis is that axis turned
        // 90°.
        Vec3 forwardAxis = new Vec3(-sin, 0, cos);
        Vec3 sideAxis = new Vec3(cos, 0, sin);
        setDeltaMovement(getDeltaMovement()
                .add(sideAxis.scale(leanRateX * thrust))
                .add(forwardAxis.scale(-leanRateZ * thrust)));
        // Horizontal speed is scaled down to top speed keeping its direction, vertical speed is
        // clamped to ±top speed, and any total under about 3.2e-4 blocks per tick becomes zero.
        double cap = topSpeed();
        Vec3 capped = getDeltaMovement();
        if (cap > 0) {
            double horizontal = capped.horizontalDistance();
            if (horizontal > cap) capped = new Vec3(capped.x * cap / horizontal, capped.y, capped.z * cap / horizontal);
            capped = new Vec3(capped.x, Mth.clamp(capped.y, -cap, cap), capped.z);
        }
        if (capped.lengthSqr() < 1.0E-7) capped = Vec3.ZERO;
        setDeltaMovement(capped);
        Vec3 approach = getDeltaMovement();
        Vec3 from = position();
        recordImpact(from, approach, touchdownSpeed);
    }

    /**
     * Unpowered coasting clears every arcade input state so re-arming starts fresh. On the ground
     * it stops sinking and, in rate mode, snaps level at the current yaw; otherwise the attitude
     * is marked stale. In the air it only drags horizontally and adds gravity.
     */
    private void tickDisarmed(boolean grounded, float touchdownSpeed) {
        power = MIN_POWER;
        leanRateX = 0;
        leanRateZ = 0;
        holdX = 0;
        holdY = 0;
        holdZ = 0;
        lastVerticalDir = 0;
        Vec3 velocity = getDeltaMovement();
        if (grounded) {
            setDeltaMovement(velocity.x * GROUND_DRAG, Math.max(velocity.y, 0.0), velocity.z * GROUND_DRAG);
            if (rateMode()) {
                attitudeFromYaw();
                publishAttitude();
            } else {
                attitudeReady = false;
            }
        } else {
            setDeltaMovement(velocity.x * AIR_DRAG, velocity.y - GRAVITY, velocity.z * AIR_DRAG);
        }
        Vec3 approach = getDeltaMovement();
        Vec3 from = position();
        recordImpact(from, approach, touchdownSpeed);
    }

    /**
     * Acro model. Tuning is read once, then each of eight substeps filters stick demands, closes
     * body rates, rotates the attitude and integrates thrust along the body up axis, gravity, drag
     * and idle braking. Grounding, capping, publishing and impact recording follow once per tick.
     */
    private void flyRateMode(boolean grounded, float touchdownSpeed) {
        if (!attitudeReady) attitudeFromYaw();
        float fade = packFade();
        boolean piloted = isPiloted();
        double dtTicks = 1.0 / RATE_MODE_SUBSTEPS;
        double dtSeconds = dtTicks / 20.0;
        double maxRate = DroneTuning.get(DroneTuning.Value.INTERCEPTOR_ROLL_PITCH_RATE);
        double maxYawRate = DroneTuning.get(DroneTuning.Value.INTERCEPTOR_YAW_RATE);
        double expo = DroneTuning.get(DroneTuning.Value.INTERCEPTOR_EXPO);
        double topSpeedKmh = topSpeedKmh();
        double maxThrust = thrustToWeight() * GRAVITY;
        double flatOut = maxThrust * RateModeFlight.thrustAtAirspeed(topSpeedKmh, topSpeedKmh);
        // At top speed one tick's loss, top × (1 − drag), equals flat-out thrust: flatOut 0.05 and
        // top 2 give 0.975. The clamp keeps this within 0.80 to 0.995, and dragPerStep is its
        // eighth root, so eight substeps compound to one tick of drag.
        double drag = Mth.clamp(1.0 - flatOut / Math.max(topSpeed(), 1e-3), RATE_MODE_MIN_DRAG, RATE_MODE_MAX_DRAG);
        double dragPerStep = Math.pow(drag, dtTicks);
        // Ground effect is sampled once per tick from a downward ray.
        double ground = RateModeFlight.groundEffect(heightAboveGround());
        Vector3f up = new Vector3f();
        for (int step = 0; step < RATE_MODE_SUBSTEPS; step++) {
            double demandPitchRaw, demandRollRaw, demandYawRaw, throttle;
            // Unpiloted drones demand zero rates and use heldThrottle, so a released drone keeps
            // its last throttle.
            if (piloted) {
                demandPitchRaw = RateModeFlight.actualRate(stickPitch(), CENTRE_RATE, maxRate, expo);
                demandRollRaw = -RateModeFlight.actualRate(stickRoll(), CENTRE_RATE, maxRate, expo);
                demandYawRaw = -RateModeFlight.actualRate(stickYaw(), YAW_CENTRE_RATE, maxYawRate, expo);
                throttle = stickThrottle();
            } else {
                demandPitchRaw = demandYawRaw = demandRollRaw = 0;
                throttle = heldThrottle;
            }
            // Demands ease toward the raw stick rates through RateModeFlight.approach before the
            // body rates chase them; fade scales the target, so a sagging pack turns more slowly.
            demandPitch = RateModeFlight.approach(demandPitch, demandPitchRaw, SETPOINT_FILTER, dtSeconds);
            demandYaw = RateModeFlight.approach(demandYaw, demandYawRaw, SETPOINT_FILTER, dtSeconds);
            demandRoll = RateModeFlight.approach(demandRoll, demandRollRaw, SETPOINT_FILTER, dtSeconds);
            ratePitch = closeRate(ratePitch, demandPitch * fade, RATE_RESPONSE * agility(), dtSeconds);
            rateYaw = closeRate(rateYaw, demandYaw * fade, YAW_RATE_RESPONSE * agility(), dtSeconds);
            rateRoll = closeRate(rateRoll, demandRoll * fade, RATE_RESPONSE * agility(), dtSeconds);
            turnAirframe(dtSeconds);
            attitude.transform(0f, 1f, 0f, up);
            Vec3 lift = new Vec3(up.x(), up.y(), up.z());
            Vec3 velocity = getDeltaMovement();
            // Speed along the thrust axis, in km/h, feeds thrustAtAirspeed so thrust depends on
            // how fast the drone already moves along its own up axis.
            double climbKmh = velocity.dot(lift) * SkyfrontConfig.KMH_PER_BLOCK_TICK;
            double thrust = maxThrust * throttle * fade * ground
                    * RateModeFlight.thrustAtAirspeed(climbKmh, topSpeedKmh);
            velocity = velocity.add(lift.scale(thrust * dtTicks)).subtract(0, GRAVITY * dtTicks, 0);
            velocity = velocity.scale(dragPerStep);
            // Low throttle brakes speed along the thrust axis: about 9% per tick at zero throttle
            // and 0.09 × 0.25 = 2.25% at half throttle, spread over the substeps by the 1/8 power.
            double idle = 1.0 - throttle;
            double brake = DISC_BRAKE * idle * idle;
            if (brake > 0) {
                double along = velocity.dot(lift);
                velocity = velocity.subtract(lift.scale(along * (1.0 - Math.pow(1.0 - brake, dtTicks))));
            }
            setDeltaMovement(velocity);
        }
        // On the ground the drone cannot sink, and its attitude relaxes toward level.
        if (grounded) {
            Vec3 velocity = getDeltaMovement();
            setDeltaMovement(velocity.x * GROUND_DRAG, Math.max(velocity.y, 0.0), velocity.z * GROUND_DRAG);
            settleUpright();
        }
        double cap = topSpeed();
        Vec3 capped = getDeltaMovement();
        if (cap > 0) {
            double horizontal = capped.horizontalDistance();
            if (horizontal > cap) capped = new Vec3(capped.x * cap / horizontal, capped.y, capped.z * cap / horizontal);
            capped = new Vec3(capped.x, Mth.clamp(capped.y, -cap, cap), capped.z);
        }
        if (capped.lengthSqr() < 1.0E-7) capped = Vec3.ZERO;
        setDeltaMovement(capped);
        // Publishing every tick keeps entity yaw and pitch derived from attitude and resyncs
        // clients.
        publishAttitude();
        Vec3 approach = getDeltaMovement();
        Vec3 from = position();
        recordImpact(from, approach, touchdownSpeed);
    }

    /**
     * Fixed-wing model, also used unpowered for gliding. The substeps only turn the airframe;
     * thrust, lift, gravity and drag are applied once per tick afterwards.
     */
    private void flyPlane(boolean grounded, float touchdownSpeed, boolean powered) {
        if (!attitudeReady) attitudeFromYaw();
        float fade = packFade();
        boolean piloted = isPiloted();
        double dtTicks = 1.0 / RATE_MODE_SUBSTEPS;
        double dtSeconds = dtTicks / 20.0;
        double topSpeed = Math.max(1e-3, topSpeed());
        double cruise = topSpeed * PLANE_CRUISE_FRACTION;
        // Lift is liftCoef × speed², so it equals gravity at cruise speed with wings level and no
        // ground effect.
        double liftCoef = GRAVITY / (cruise * cruise);
        double maxThrust = GRAVITY * PLANE_THRUST_WEIGHT;
        double ground = RateModeFlight.groundEffect(heightAboveGround());
        // Powered throttle never drops below idle 0.12; planeThrottle closes 13% of the gap each
        // tick, about half of it in 5 ticks.
        double throttleTarget = !powered ? 0
                : Math.max(PLANE_IDLE_THROTTLE, piloted ? stickThrottle() : heldThrottle);
        planeThrottle += (throttleTarget - planeThrottle) * PLANE_SPOOL;
        for (int step = 0; step < RATE_MODE_SUBSTEPS; step++) {
            double speed = getDeltaMovement().length();
            // Control authority grows with speed, reaching full at 0.6 × cruise (0.33 × top
            // speed), and never falls below 0.12.
            double authority = Mth.clamp(speed / (cruise * PLANE_AUTHORITY_SPEED), PLANE_MIN_AUTHORITY, 1.0);
            float[] angles = attitudeAngles();
            double pitchDemand, rollDemand, yawDemand;
            if (piloted) {
                pitchDemand = PLANE_PITCH_RATE * stickPitch() * authority;
                rollDemand = -PLANE_ROLL_RATE * stickRoll() * authority;
                yawDemand = -PLANE_YAW_RATE * stickYaw() * authority;
                // With the roll stick centred under power, a roll demand proportional to the
                // RateModeFlight.cameraRoll bank reading is added.
                if (powered && Math.abs(stickRoll()) < 0.05f)
                    rollDemand += RateModeFlight.cameraRoll(angles[2]) * PLANE_ROLL_LEVEL * authority;
            } else pitchDemand = rollDemand = yawDemand = 0;
            // A banked airframe yaws at g·tan(bank)/V, converted from per tick to degrees per
            // second; bank is limited to ±1.4 rad and speed is floored at half cruise so slow
            // flight cannot demand a huge yaw.
            double bank = RateModeFlight.cameraRoll(angles[2]) * Mth.DEG_TO_RAD;
            double turnSpeed = Math.max(speed, cruise * 0.5);
            double coordinated = GRAVITY * Math.tan(Mth.clamp((float) bank, -1.4f, 1.4f))
                    / turnSpeed * 20.0 * Mth.RAD_TO_DEG;
            yawDemand -= coordinated;
            // Yaw is not scaled by fade, so coordinated turning continues as the pack sags.
            ratePitch = closeRate(ratePitch, pitchDemand * fade, PLANE_RATE_RESPONSE, dtSeconds);
            rateRoll = closeRate(rateRoll, rollDemand * fade, PLANE_RATE_RESPONSE, dtSeconds);
            rateYaw = closeRate(rateYaw, yawDemand, PLANE_YAW_RESPONSE, dtSeconds);
            turnAirframe(dtSeconds);
        }
        Vector3f up = attitude.transform(0f, 1f, 0f, new Vector3f());
        Vector3f noseF = attitude.transform(0f, 0f, -1f, new Vector3f());
        Vector3f rightF = attitude.transform(1f, 0f, 0f, new Vector3f());
        Vec3 upV = new Vec3(up.x(), up.y(), up.z());
        Vec3 noseV = new Vec3(noseF.x(), noseF.y(), noseF.z());
        Vec3 rightV = new Vec3(rightF.x(), rightF.y(), rightF.z());
        Vec3 velocity = getDeltaMovement();
        double speed = velocity.length();
        double liftScale;
        if (powered) liftScale = 1.0;
        else {
            // Unpowered lift drops from 88% once glideRun passes 250 blocks: 265 blocks gives
            // spent 0.5 and lift 0.44, and from 280 there is none.
            double spent = (glideRun - PLANE_GLIDE_RANGE) / (PLANE_GLIDE_RANGE_HARD - PLANE_GLIDE_RANGE);
            liftScale = PLANE_GLIDE_LIFT * (1.0 - Mth.clamp(spent, 0.0, 1.0));
        }
        velocity = velocity.add(noseV.scale(maxThrust * planeThrottle * fade));
        // Lift uses the speed measured before this tick's thrust.
        velocity = velocity.add(upV.scale(liftCoef * speed * speed * ground * liftScale));
        velocity = velocity.subtract(0, GRAVITY, 0);
        // Velocity is split along the nose, right and up axes so each can be damped on its own.
        double vForward = velocity.dot(noseV);
        double vSide = velocity.dot(rightV);
        double vUp = velocity.dot(upV);
        // Powered forward drag grows with forward speed so that full thrust balances it at top
        // speed (see dragPerBlock); gliding keeps 99.2% per tick.
        double drag = powered ? Mth.clamp(1.0 - PLANE_DRAG_BASE - dragPerBlock() * Math.abs(vForward), 0.9, 0.999)
                : PLANE_GLIDE_DRAG;
        vForward *= drag;
        vSide *= PLANE_KEEP_SIDE;
        vUp *= PLANE_KEEP_VERT;
        velocity = noseV.scale(vForward).add(rightV.scale(vSide)).add(upV.scale(vUp));
        // On the ground, vertical speed is allowed only at or above 92% of cruise, so the plane
        // cannot lift off below that speed.
        if (grounded) {
            double rotate = cruise * PLANE_ROTATE_FRACTION;
            double vy = velocity.horizontalDistance() >= rotate ? Math.max(velocity.y, 0.0) : 0.0;
            velocity = new Vec3(velocity.x * PLANE_GROUND_FRICTION, vy, velocity.z * PLANE_GROUND_FRICTION);
            settleUpright();
        }
        double cap = topSpeed;
        double horizontal = velocity.horizontalDistance();
        if (horizontal > cap) velocity = new Vec3(velocity.x * cap / horizontal, velocity.y, velocity.z * cap / horizontal);
        velocity = new Vec3(velocity.x, Mth.clamp(velocity.y, -cap, cap), velocity.z);
        if (velocity.lengthSqr() < 1.0E-7) velocity = Vec3.ZERO;
        setDeltaMovement(velocity);
        // glideRun grows only while unpowered; applyControlInput resets it under power or when
        // coasting disarmed.
        if (!powered) glideRun += velocity.horizontalDistance();
        publishAttitude();
        Vec3 approach = getDeltaMovement();
        Vec3 from = position();
        // Aircraft pass zero touchdown speed.
        recordImpact(from, approach, 0f);
    }

    /**
     * Stores the start point for impactSpeed before passing on.
     */
    @Override
    protected void recordImpact(Vec3 from, Vec3 approach, float touchdownSpeed) {
        impactFrom = from;
        super.recordImpact(from, approach, touchdownSpeed);
    }

    /**
     * A nose-fused airframe subtracts its actual displacement from the intended motion to get what
     * the collision blocked. If at least 0.05 blocks per tick of that lay along the nose, it
     * returns one float step above the larger of approach speed and crashSpeed. An aircraft
     * meeting a vertical-only collision is judged on vertical speed alone.
     */
    @Override
    protected float impactSpeed(Vec3 approach, Ram ram) {
        if (noseFused() && ram == null && (horizontalCollision || verticalCollision) && impactFrom != null) {
            Vec3 blocked = approach.subtract(position().subtract(impactFrom));
            Vector3f nose = attitude.transform(0f, 0f, -1f, new Vector3f());
            double intoNose = blocked.x * nose.x() + blocked.y * nose.y() + blocked.z * nose.z();
            if (intoNose >= NOSE_FUSE_SPEED) {
                return Math.nextUp((float) Math.max(approach.length(), crashSpeed()));
            }
        }
        if (fliesAsAircraft() && ram == null && !horizontalCollision && verticalCollision) {
            return (float) Math.abs(approach.y);
        }
        return super.impactSpeed(approach, ram);
    }

    /**
     * Chosen so that top × (PLANE_DRAG_BASE + dragPerBlock × top) equals full thrust, 3 × GRAVITY;
     * floored at 1e-4 when base drag alone would exceed thrust.
     */
    private double dragPerBlock() {
        double top = Math.max(1e-3, topSpeed());
        double net = GRAVITY * PLANE_THRUST_WEIGHT - PLANE_DRAG_BASE * top;
        return Math.max(1e-4, net / (top * top));
    }

    @Override
    public Quaternionfc linkAttitude() {
        return attitude;
    }

    /**
     * Only rail state and held throttle are saved, so after loading the attitude is stale and gets
     * rebuilt from the rail or yaw when next needed.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_RAIL_SEATED, tag.getBoolean("RailSeated"));
        entityData.set(DATA_RAIL_PITCH, tag.getFloat("RailPitch"));
        heldThrottle = tag.getFloat("HeldThrottle");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("RailSeated", isRailSeated());
        tag.putFloat("RailPitch", entityData.get(DATA_RAIL_PITCH));
        tag.putFloat("HeldThrottle", heldThrottle);
    }

    /**
     * Copies every flight variable into the snapshot and sets airframe so restoreFlightState knows
     * these fields are present.
     */
    @Override
    public void captureFlightState(DroneFlightState out) {
        super.captureFlightState(out);
        out.airframe = true;
        out.attitudeReady = attitudeReady;
        out.attitude.set(attitude);
        out.ratePitch = ratePitch;
        out.rateYaw = rateYaw;
        out.rateRoll = rateRoll;
        out.demandPitch = demandPitch;
        out.demandYaw = demandYaw;
        out.demandRoll = demandRoll;
        out.holdX = holdX;
        out.holdY = holdY;
        out.holdZ = holdZ;
        out.lastVerticalDir = lastVerticalDir;
        out.leanRateX = leanRateX;
        out.leanRateZ = leanRateZ;
        out.power = power;
        out.planeThrottle = planeThrottle;
        out.glideRun = glideRun;
        out.railSeated = isRailSeated();
        out.railPitch = entityData.get(DATA_RAIL_PITCH);
    }

    /**
     * Snapshots without the airframe flag carry none of these fields, so only the superclass state
     * is restored.
     */
    @Override
    public void restoreFlightState(DroneFlightState state) {
        super.restoreFlightState(state);
        if (!state.airframe) return;
        attitudeReady = state.attitudeReady;
        attitude.set(state.attitude);
        ratePitch = state.ratePitch;
        rateYaw = state.rateYaw;
        rateRoll = state.rateRoll;
        demandPitch = state.demandPitch;
        demandYaw = state.demandYaw;
        demandRoll = state.demandRoll;
        holdX = state.holdX;
        holdY = state.holdY;
        holdZ = state.holdZ;
        lastVerticalDir = state.lastVerticalDir;
        leanRateX = state.leanRateX;
        leanRateZ = state.leanRateZ;
        power = state.power;
        planeThrottle = state.planeThrottle;
        glideRun = state.glideRun;
        entityData.set(DATA_RAIL_SEATED, state.railSeated);
        entityData.set(DATA_RAIL_PITCH, state.railPitch);
    }

    /**
     * Applies a client-predicted attitude: the correction premultiplied onto attitude becomes the
     * current shown attitude, and the old one is kept for blending. The first call copies it into
     * both so the blend does not start from identity. Yaw is kept continuous with shownYaw:
     * shownYaw 350 and an attitude yaw of −5 give 355.
     */
    public void presentPredictedAttitude(Quaternionfc correction, float shownYaw, float shownPitch) {
        clientNoseOld = clientNose;
        clientBankOld = clientBank;
        boolean first = !clientAttitudeShown;
        clientAttitudeOld.set(clientAttitude);
        clientAttitude.set(correction).mul(attitude).normalize();
        if (first) {
            clientAttitudeOld.set(clientAttitude);
            clientAttitudeShown = true;
        }
        float[] angles = anglesOf(clientAttitude);
        clientNose = angles[1];
        clientBank = angles[2];
        yRotO = shownYaw;
        xRotO = shownPitch;
        setYRot(shownYaw + Mth.wrapDegrees(angles[0] - shownYaw));
        setXRot(Mth.clamp(-angles[1], -90f, 90f));
    }

    /**
     * Collapses the blend so the next frame shows the current attitude without interpolating from
     * an older one.
     */
    @Override
    public void settleInterpolation() {
        super.settleInterpolation();
        clientAttitudeOld.set(clientAttitude);
        clientNoseOld = clientNose;
        clientBankOld = clientBank;
    }

    public Quaternionfc flightAttitude() {
        return attitude;
    }

    /**
     * Level attitude at the current yaw, with rates and demands cleared.
     */
    private void attitudeFromYaw() {
        attitude.identity().rotateY((180f - getYRot()) * Mth.DEG_TO_RAD);
        ratePitch = 0;
        rateYaw = 0;
        rateRoll = 0;
        demandPitch = 0;
        demandYaw = 0;
        demandRoll = 0;
        attitudeReady = true;
    }

    /**
     * Approaches the demand, then clamps to ±1200 degrees per second.
     */
    private static double closeRate(double current, double demand, double response, double dtSeconds) {
        double next = RateModeFlight.approach(current, demand, response, dtSeconds);
        return Mth.clamp(next, -HARD_RATE_LIMIT, HARD_RATE_LIMIT);
    }

    /**
     * Treats the three rates as one rotation vector whose length is this substep's angle and whose
     * direction is the body axis: rateRoll 600°/s alone turns 3.75° about local z. Near-zero
     * rotations are skipped to avoid dividing by zero, and normalising stops drift.
     */
    private void turnAirframe(double dtSeconds) {
        double pitch = ratePitch * dtSeconds;
        double yaw = rateYaw * dtSeconds;
        double roll = rateRoll * dtSeconds;
        double magnitude = Math.sqrt(pitch * pitch + yaw * yaw + roll * roll);
        if (magnitude < 1.0E-7) return;
        attitude.rotateAxis((float) (magnitude * Mth.DEG_TO_RAD),
                (float) (pitch / magnitude), (float) (yaw / magnitude), (float) (roll / magnitude));
        attitude.normalize();
    }

    /**
     * Rebuilds attitude with 65% of the current pitch and roll, so each grounded tick removes 35%:
     * 20° becomes 13°, then 8.45°. Pitch and roll rates are cleared, while yaw rate is kept.
     */
    private void settleUpright() {
        float[] angles = attitudeAngles();
        attitude.identity()
                .rotateY((180f - angles[0]) * Mth.DEG_TO_RAD)
                .rotateX(angles[1] * 0.65f * Mth.DEG_TO_RAD)
                .rotateZ(angles[2] * 0.65f * Mth.DEG_TO_RAD);
        ratePitch = 0;
        rateRoll = 0;
    }

    /**
     * Casts straight down as far as GROUND_EFFECT_REACH against block colliders, ignoring fluids;
     * a miss returns the full reach.
     */
    private double heightAboveGround() {
        Vec3 from = position();
        Vec3 to = from.subtract(0, RateModeFlight.GROUND_EFFECT_REACH, 0);
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.MISS) return RateModeFlight.GROUND_EFFECT_REACH;
        return Math.max(0, from.y - hit.getLocation().y);
    }

    private float[] attitudeAngles() {
        return anglesOf(attitude);
    }

    @Override
    protected boolean fallsLikeAPlane() {
        return fliesAsAircraft();
    }

    @Override
    protected Quaternionf wreckStartAttitude() {
        // A wreck starts from the flight attitude when one exists, copied so the wreck cannot
        // change it.
        return attitudeReady ? new Quaternionf(attitude) : super.wreckStartAttitude();
    }

    @Override
    protected float wreckStartRoll() {
        return attitudeReady ? attitudeAngles()[2] : 0f;
    }

    /**
     * Reads YXZ Euler angles and returns yaw (undoing the 180° − yaw used when building attitude),
     * pitch and roll, all in degrees.
     */
    private static float[] anglesOf(Quaternionfc rotation) {
        Vector3f euler = rotation.getEulerAnglesYXZ(new Vector3f());
        return new float[]{
                Mth.wrapDegrees(180f - euler.y() * Mth.RAD_TO_DEG),
                euler.x() * Mth.RAD_TO_DEG,
                euler.z() * Mth.RAD_TO_DEG
        };
    }

    /**
     * Keeps entity yaw and pitch in step with attitude on both sides; entity pitch is the negated
     * body pitch clamped to ±90. Only the server writes synced data, forcing a resend every 20
     * ticks even when unchanged.
     */
    private void publishAttitude() {
        float[] angles = attitudeAngles();
        setYRot(angles[0]);
        setXRot(Mth.clamp(-angles[1], -90f, 90f));
        if (level().isClientSide) return;
        entityData.set(DATA_ATTITUDE, new Quaternionf(attitude), tickCount % 20 == 0);
    }

    /**
     * Copies attitude and client render state from another instance so the shown attitude carries
     * over without a jump.
     */
    public void adoptAttitudeFrom(InterceptorDroneEntity previous) {
        attitude.set(previous.attitude);
        clientAttitude.set(previous.clientAttitude);
        clientAttitudeOld.set(previous.clientAttitudeOld);
        clientNose = previous.clientNose;
        clientNoseOld = previous.clientNoseOld;
        clientBank = previous.clientBank;
        clientBankOld = previous.clientBankOld;
        clientAttitudeShown = previous.clientAttitudeShown;
        attitudeReady = previous.attitudeReady;
    }

    /**
     * The synced attitude becomes this client's attitude, then feeds the render blend.
     */
    private void readAttitude() {
        attitude.set(entityData.get(DATA_ATTITUDE));
        shiftClientAttitude();
    }

    private boolean clientAttitudeShown;

    /**
     * Moves the current shown attitude into the previous slot, except on the first call, where
     * both get the new one, then updates nose, bank and a yaw kept continuous with the entity's
     * current yaw.
     */
    private void shiftClientAttitude() {
        clientAttitudeOld.set(clientAttitudeShown ? clientAttitude : attitude);
        clientAttitude.set(attitude);
        clientAttitudeShown = true;
        float[] angles = attitudeAngles();
        clientNose = angles[1];
        clientBank = angles[2];
        float yaw = getYRot() + Mth.wrapDegrees(angles[0] - getYRot());
        yRotO = getYRot();
        xRotO = getXRot();
        setYRot(yaw);
        setXRot(Mth.clamp(-angles[1], -90f, 90f));
    }

    /**
     * On a rate-mode client the angles come from the blended attitude; otherwise from the raw
     * attitude.
     */
    public float[] attitudeAngles(float partialTick) {
        if (level().isClientSide && rateMode()) {
            Vector3f euler = blendedAttitude(partialTick).getEulerAnglesYXZ(new Vector3f());
            return new float[]{
                    Mth.wrapDegrees(180f - euler.y() * Mth.RAD_TO_DEG),
                    euler.x() * Mth.RAD_TO_DEG,
                    euler.z() * Mth.RAD_TO_DEG
            };
        }
        return attitudeAngles();
    }

    @Nullable
    @Override
    public Quaternionf renderRotation(float partialTick) {
        if (!rateMode() || isWrecked()) return null;
        return new Quaternionf(level().isClientSide ? blendedAttitude(partialTick) : attitude);
    }

    /**
     * Uses the blended attitude on the client and the raw attitude on the server.
     */
    public float[] cameraAngles(float partialTick, float mountTilt) {
        return RateModeFlight.cameraAnglesOf(level().isClientSide ? blendedAttitude(partialTick) : attitude,
                mountTilt);
    }

    private static final float PROP_MAX_RATE = 100f;

    /**
     * Slerps the previous into the current shown attitude, writing into the shared clientBlend
     * with partialTick clamped to 0–1; each call overwrites the last result.
     */
    private Quaternionf blendedAttitude(float partialTick) {
        clientAttitudeOld.slerp(clientAttitude, Mth.clamp(partialTick, 0f, 1f), clientBlend);
        return clientBlend.normalize();
    }

    /**
     * Fraction of the full climb step available at this fade: 0.12 is lift at MAX_POWER with a
     * full pack, so fade 1 gives 1, fade 0.75 gives 0.5 and fade 0.5 or less gives none.
     */
    private static float climbAuthority(float fade) {
        double best = 0.12000000476837158;
        double full = best - GRAVITY;
        if (full <= 0) return 0f;
        return (float) Mth.clamp((best * fade - GRAVITY) / full, 0.0, 1.0);
    }

    /**
     * Battery output factor from the open-circuit cell voltage at the current charge; it scales
     * thrust, lift and rates.
     */
    public float packFade() {
        return FpvPack.powerFade(FpvPack.openCircuitCellVolts(getCharge()));
    }

    @Override
    public float propTargetRate() {
        if (motorsDead()) return 0f;
        // Blades follow airspeed or input load, whichever is higher.
        double topSpeed = Math.max(1.0, topSpeedKmh());
        double speedKmh = getDeltaMovement().length() * SkyfrontConfig.KMH_PER_BLOCK_TICK;
        float drive = (float) Mth.clamp(Math.max(speedKmh / topSpeed, inputLoad()), 0.0, 1.0);
        // Idle props spin at 28% of PROP_MAX_RATE; drive 0.5 gives 64.
        return Mth.lerp(drive, PROP_MAX_RATE * 0.28f, PROP_MAX_RATE);
    }

    @Override
    public float bodyPitch(float partialTick) {
        if (!level().isClientSide) return rateMode() ? attitudeAngles()[1] : -tiltFromTravel(true);
        return rateMode() ? attitudeAngles(partialTick)[1] : -Mth.lerp(partialTick, clientNoseOld, clientNose);
    }

    @Override
    public float bodyRoll(float partialTick) {
        if (!level().isClientSide) return rateMode() ? attitudeAngles()[2] : tiltFromTravel(false);
        return rateMode() ? attitudeAngles(partialTick)[2] : Mth.lerp(partialTick, clientBankOld, clientBank);
    }

    /**
     * Projects velocity onto the heading's forward or side axis and scales it so top speed shows
     * the full tilt: half top speed forward gives 39° of nose.
     */
    private float tiltFromTravel(boolean alongNose) {
        Vec3 velocity = getDeltaMovement();
        float yawRad = getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yawRad);
        double cos = Mth.cos(yawRad);
        double along = alongNose ? -velocity.x * sin + velocity.z * cos : velocity.x * cos + velocity.z * sin;
        float max = alongNose ? MAX_NOSE_TILT : MAX_TILT;
        double cap = Math.max(topSpeed(), 1e-3);
        return (float) Mth.clamp(along / cap * max, -max, max);
    }

    @Override
    public void selfDestruct(@Nullable Entity by) {
        destroyNow(by);
    }

    /**
     * Sets off the warhead at the current position with the overridable power, damage, radius,
     * effect and airframe flag below.
     */
    @Override
    protected void goOff(ServerLevel level, @Nullable Entity attacker) {
        GrenadeAttachments.detonateWarhead(level, position(), this, attacker,
                warheadPower(), warheadVehicleDamage(), warheadVehicleRadius(),
                warheadEffect(), againstAirframes());
    }

    protected boolean againstAirframes() {
        return true;
    }

    /**
     * The config value is unboxed to double, then narrowed to float.
     */
    protected float warheadPower() {
        return (float) ((double) SkyfrontConfig.INTERCEPTOR_BLAST.get());
    }

    protected float warheadVehicleDamage() {
        return (float) ((double) SkyfrontConfig.INTERCEPTOR_VEHICLE_DAMAGE.get());
    }

    protected float warheadVehicleRadius() {
        return (float) ((double) SkyfrontConfig.INTERCEPTOR_VEHICLE_RADIUS.get());
    }

    protected int warheadEffect() {
        return WARHEAD_EFFECT;
    }
}
