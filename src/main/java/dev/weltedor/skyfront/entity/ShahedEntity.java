package dev.weltedor.skyfront.entity;

import dev.weltedor.skyfront.client.ClientLatency;
import dev.weltedor.skyfront.compat.sbw.SbwCompat;
import dev.weltedor.skyfront.compat.sbw.SbwVehicles;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.item.ShahedItem;
import dev.weltedor.skyfront.network.ShahedSpawnPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Drone projectile with a ground-launch sequence (parked, takeoff, climb, turn, rail) and guided
 * flight along a waypoint route. It ends in a terminal dive or, when shot down or out of range, a
 * fall. The server steers; clients dead-reckon from the synced motion and are pulled toward server
 * positions.
 */
public class ShahedEntity extends Projectile implements GeoEntity {
    // SYNCED DATA
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Boolean> IS_DIVING = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> IS_FALLING = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DIVE_MODE = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> HEALTH_FRACT = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> SWERVE_DIR = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.INT); // Sideways direction of the fall curve (-1, 0, 1)
    // Ground-launch state (parked / taking off / climbing / turning on target / on the rail)
    public static final int STATE_GUIDED = 0;   // normal guided flight
    public static final int STATE_PARKED = 1;   // parked, waiting for launch
    public static final int STATE_TAKEOFF = 2;  // accelerating along the ground in a straight line
    public static final int STATE_CLIMB = 3;    // climbing to cruise altitude
    public static final int STATE_TURN = 4;     // circling to align with the target
    public static final int STATE_RAIL = 5;     // accelerating along the launch rail
    /**
     * Holds one of the STATE_* values. Any value other than STATE_PARKED or STATE_GUIDED runs
     * tickLaunchSequence.
     */
    private static final EntityDataAccessor<Integer> LAUNCH_STATE = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.INT);
    /**
     * Altitude used for intermediate waypoints and as the climb and turn target during a ground
     * launch.
     */
    private static final EntityDataAccessor<Integer> CRUISE_ALT = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.INT);
    /** Whether the current target is the final destination. false while flying towards the
     *  intermediate waypoints of a multi-point route, which are flown at cruise altitude. */
    private static final EntityDataAccessor<Boolean> FINAL_LEG = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.BOOLEAN);
    // SYNCED DIVE PROGRESS (0 = flat/cruise, 1 = fully nose-down) — drives smooth tilt client-side
    private static final EntityDataAccessor<Float> DIVE_PROGRESS = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.FLOAT);

    // SPEED (blocks/tick)
    public static final double CRUISE_SPEED = 1.5;
    public static final double DIVE_SPEED = 3.6;     // CRUISE_SPEED + DIVE_BOOST
    private static final double DIVE_BOOST = 2.1;
    private static final double KMH_PER_SHAHED_SPEED = 123.33333333333333;
    private static final double JET_PACE = 1.35;
    public static final double JET_CRUISE_SPEED = 3.5027027027027033;
    public static final double JET_DIVE_BOOST = 1.9702702702702704;
    private static final double JET_TURN_SCALE = 1.45;
    private static final double JET_CLIMB_ACCELERATION = 0.025;
    private static final double JET_CLIMB_RATE = 1.2;
    private static final float JET_LAUNCH_TURN = 3.6f;
    private static final double JET_TURN_CLEARANCE = 6.0;
    private static final double JET_WAYPOINT_REACH = 40.0;
    private static final double JET_WAYPOINT_PASS = 70.0;

    // BOOSTER: burns for BOOSTER_TICKS after launch (jets and rail launches only)
    public static final int BOOSTER_TICKS = 32;
    /**
     * Synced so clients can show the booster flame. It is cleared the tick boosterTicks reaches
     * BOOSTER_TICKS.
     */
    private static final EntityDataAccessor<Boolean> BOOSTER_LIT = SynchedEntityData.defineId(ShahedEntity.class, EntityDataSerializers.BOOLEAN);
    private static final double JET_BOOST_ACCELERATION = 0.08;
    private static final double JET_RAIL_ACCELERATION = 0.35;
    private static final double JET_RAIL_EXIT_SPEED = 2.5;
    private int boosterTicks = -1; // -1 = no booster

    // Synced velocities at or above this are ignored (see lerpMotion)
    private static final double SYNCED_VELOCITY_LIMIT = 3.85;
    private static final float EXPLOSION_POWER = 12.0f;
    private static final float EXPLOSION_RADIUS = 25.0f;
    private static final float SBW_VEHICLE_DIRECT_HIT_DAMAGE = 1200.0f;
    private static final float SBW_VEHICLE_EXPLOSION_DAMAGE = 900.0f;
    private static final float SBW_VEHICLE_EXPLOSION_RADIUS = 16.0f;

    /**
     * Burning while boosterTicks is 0..31, which is BOOSTER_TICKS ticks in all; -1 means no
     * booster.
     */
    private boolean boosterBurning() {
        return boosterTicks >= 0 && boosterTicks < BOOSTER_TICKS;
    }

    public boolean boosterLit() {
        return entityData.get(BOOSTER_LIT);
    }

    /**
     * Both helpers feed guided speed, turn radii and the fall speed cap. Changing them changes all
     * three.
     */
    public static double cruiseSpeed(boolean jet) { return jet ? JET_CRUISE_SPEED : CRUISE_SPEED; }
    public static double diveBoost(boolean jet) { return jet ? JET_DIVE_BOOST : DIVE_BOOST; }

    // Jet airframe variant
    public boolean isJet() {
        return getType() == ModEntities.JET_SHAHED.get();
    }

    /** Apply a dive trigger-distance preset to the flight fields. */
    private void applyDiveMode(String mode) {
        // Only "high" selects the long preset; every other string falls to the short one. The
        // distances are not saved, so this is re-run on load and every guided tick.
        if (mode.equals("high")) {
            diveDistance = 350.0;
            diveTransitionDistance = 500.0;
        } else {
            diveDistance = 150.0; // any other mode
            diveTransitionDistance = 280.0;
        }
    }

    /**
     * Latches on: nothing in this class sets it back to false once the drone is inside
     * diveDistance.
     */
    private boolean isDiving = false;
    private float diveProgress = 0f; // 0.0 to 1.0 transition
    private double diveDistance = 150.0;
    private double diveTransitionDistance = 180.0;
    private Vec3 lastDirection = new Vec3(0, -1, 0);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // NETWORKING: Track when to send sync packets
    private int syncTickCounter = 0;
    /**
     * Cruise resyncs every 40 ticks. Diving on the final leg resyncs every 2 ticks, because the
     * path bends quickly there.
     */
    private static final int SYNC_INTERVAL = 40; // sync every 2s during cruise
    private static final int DIVE_SYNC_INTERVAL = 2; // sync every 2 ticks while diving
    private boolean initialPacketSent = false;
    // CLIENT-SIDE PREDICTIVE INTERPOLATION: Server position the client gently converges toward
    private net.minecraft.world.phys.Vec3 serverTargetPos = null;
    // Beyond this gap, snap rather than chase
    private static final double CORRECTION_SNAP_DISTANCE = 30.0;
    // Portion of the remaining server-client gap closed each client tick
    private static final double CORRECTION_SHARE = 0.12;

    // DESTRUCTION: Drone absorbs damage until its health runs out, then falls
    private float droneHealth = -1f; // -1 = not yet shot, will be set to config value on first hit
    private boolean isFalling = false;
    private float postFallDamage = 0f; // cumulative damage absorbed while falling
    // Set before an intentional discard so remove() lets it through and notifies every client.
    private boolean pendingSelfDiscard = false;

    // GROUND-LAUNCH STATE (only set for launcher-deployed drones)
    // Where the ground roll started.
    private net.minecraft.world.phys.Vec3 takeoffOrigin = null;
    // Where the drone was launched from; anchors the flight-range limit.
    private net.minecraft.world.phys.Vec3 launchOrigin = null;
    /** Flattened waypoint route of {x, z} pairs, ending at the final target. Empty for drones
     *  without a route. */
    private int[] route = new int[0];
    /**
     * Index of the current {x, z} pair; its x is at route[routeIndex * 2].
     */
    private int routeIndex = 0;
    private double waypointClosest = Double.MAX_VALUE; // closest approach to current waypoint (pass trigger)
    private int launchTurnTicks = 0; // safety for the TURN loop
    private boolean targetGroundResolved = false; // final target y snapped to the ground once its chunk loads
    private static final int FALLBACK_TARGET_Y = 64; // placeholder final-target y until the ground is resolved
    // The terminal this drone is bound to, or null.
    private net.minecraft.core.BlockPos boundTerminal = null;

    // Grows while falling; drives the fall's heading bend, curve and roll.
    private float destroyRot = 0.0f;
    // Client-side fall roll (degrees).
    private float rollDeg = 0f;
    private float prevRollDeg = 0f; // previous-tick roll for frame interpolation

    // RAIL LAUNCH (blocks/tick)
    private static final double RAIL_ACCELERATION = 0.16;
    private static final double RAIL_EXIT_SPEED = 0.9;
    private static final double BOOST_ACCELERATION = 0.025;
    private boolean onRail;
    private float railPitch;
    private double railRun;
    @Nullable
    private Vec3 railStart;

    // Body-local offset (blocks) from the body centre to the engine, per airframe.
    private static final double JET_ENGINE_BACK = 2.05;
    private static final double JET_ENGINE_UP = 0.19;
    private static final double MOTOR_BACK = 2.0;
    private static final double MOTOR_UP = 0.27;

    // Constructor for EntityType (used by the EntityType registry)
    public ShahedEntity(EntityType<? extends ShahedEntity> entityType, Level level) {
        super(entityType, level);
        // Flight moves by setPos each tick, so vanilla gravity would only pull on top of the
        // steering.
        this.setNoGravity(true);
        // No block collision — impacts are detected explicitly along the move vector.
        this.noPhysics = true;
        // Always render, regardless of frustum culling.
        this.noCulling = true;
    }

    // Constructor for manual spawning
    public ShahedEntity(Level level, Vec3 startPos, BlockPos targetPos, String diveMode) {
        this(ModEntities.SHAHED.get(), level, startPos, targetPos, diveMode);
    }

    // Constructor with an explicit entity type
    public ShahedEntity(EntityType<? extends ShahedEntity> entityType, Level level, Vec3 startPos, BlockPos targetPos, String diveMode) {
        this(entityType, level);
        this.setPos(startPos);
        // Remember where this drone physically started — anchors the flight-range limit.
        this.launchOrigin = startPos;
        this.entityData.set(TARGET_POS, targetPos);
        this.entityData.set(DIVE_MODE, diveMode);
        applyDiveMode(diveMode);
        Vec3 targetVec = Vec3.atCenterOf(targetPos);
        Vec3 dir = targetVec.subtract(startPos);
        // A start on the target's centre keeps the default straight-down direction instead of
        // normalizing a zero vector.
        if (dir.lengthSqr() > 0.0001) {
            this.lastDirection = dir.normalize();
        }
    }

    /** Seat this drone on a launch rail, parked until launch. */
    public void seatOnRail(net.minecraft.world.phys.Vec3 pos, float yawDeg, float pitchDeg, double run) {
        // initParked runs first because it clears noPhysics and enables gravity; the rail settings
        // below override that.
        initParked(pos, yawDeg);
        this.onRail = true;
        this.railPitch = pitchDeg;
        this.railRun = run;
        this.setXRot(-pitchDeg);
        this.xRotO = -pitchDeg;
        // Moves freely along the rail, without collision or gravity.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public boolean isOnRail() {
        return onRail;
    }

    /** Park this drone at the given position and yaw, immobile until launched. */
    public void initParked(net.minecraft.world.phys.Vec3 startPos, float yawDeg) {
        this.setPos(startPos);
        this.setYRot(yawDeg);
        this.yRotO = yawDeg;
        this.setXRot(0f);
        this.entityData.set(LAUNCH_STATE, STATE_PARKED);
        this.noPhysics = false;          // rest on the ground like a normal entity
        this.setNoGravity(false);
        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /**
     * Launch this ground-spawned drone on its route (flattened {x, z} points, ending at the
     * final target). It takes off and climbs, flies each waypoint at {@code altitude},
     * then approaches the final target with the final-leg dive profile.
     */
    public void launchFromGround(int[] routePoints, int altitude, String diveMode) {
        // The route must hold at least one {x, z} pair, because route[0] and route[1] are read
        // directly. It is copied so later edits by the caller do not alter the flight.
        this.route = routePoints.clone();
        this.routeIndex = 0;
        this.entityData.set(CRUISE_ALT, altitude);
        // With a single pair (length 2), the first target is already the final one. Its y is then
        // the placeholder until the ground is resolved.
        setWaypointTarget(this.route[0], this.route[1], this.route.length <= 2);
        // A single-point route is its own (final) leg; otherwise the first leg is an in-transit
        // waypoint that holds altitude until reached.
        this.entityData.set(FINAL_LEG, this.route.length <= 2);
        this.entityData.set(DIVE_MODE, diveMode);
        this.entityData.set(LAUNCH_STATE, STATE_TAKEOFF);
        // Jets and rail launches get a booster.
        boolean boosted = isJet() || onRail;
        // 0 starts the burn; tick() advances it once per server tick.
        this.boosterTicks = boosted ? 0 : -1;
        this.entityData.set(BOOSTER_LIT, boosted);
        this.takeoffOrigin = this.position();
        this.launchOrigin = this.position(); // flight-range limit anchor
        this.noPhysics = false;          // collide with blocks during the ground roll
        this.setNoGravity(true);
        // Rail launch: ride the rail instead of the ground roll.
        if (onRail) {
            // Overrides STATE_TAKEOFF set above, so rail launches skip the ground roll.
            entityData.set(LAUNCH_STATE, STATE_RAIL);
            railStart = this.position();
            noPhysics = true;
        }
    }

    public int getLaunchState() { return entityData.get(LAUNCH_STATE); }
    public boolean isParked() { return entityData.get(LAUNCH_STATE) == STATE_PARKED; }
    public boolean isFinalLeg() { return entityData.get(FINAL_LEG); }
    /** Synced 0..1 dive blend — the client mirrors the server's head-down pitch from this. */
    public float getSyncedDiveProgress() { return entityData.get(DIVE_PROGRESS); }
    @Nullable
    public net.minecraft.world.phys.Vec3 getLaunchOrigin() { return launchOrigin; }

    /**
     * Set droneHealth directly, without hit effects, and update the synced health fraction.
     * A negative value means "not yet shot" (full health).
     */
    public void setDroneHealthDirect(float hp) {
        this.droneHealth = hp;
        // maxDroneHealth() is at least 1, so the division is always defined. A negative hp reads
        // as full health (1).
        this.entityData.set(HEALTH_FRACT, hp < 0 ? 1f : Math.max(0f, hp / maxDroneHealth()));
    }
    public float getDroneHealth() { return droneHealth; }

    /** The terminal this drone is bound to, or null. */
    public void setBoundTerminal(@Nullable net.minecraft.core.BlockPos pos) { this.boundTerminal = pos; }
    @Nullable
    public net.minecraft.core.BlockPos getBoundTerminal() { return boundTerminal; }

    // INTERACTION
    @Override
    public boolean canBeCollidedWith() {
        // Only parked drones are solid.
        return isParked();
    }

    // Sneak-interacting with a parked drone picks it back up as an item.
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        if (isParked() && player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                net.minecraft.world.item.ItemStack stack = toItem();
                if (!player.addItem(stack)) player.drop(stack, false); // inventory full → drop it on the ground
                // discardAsItem flags the removal so remove() does not swallow it.
                discardAsItem();
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.interact(player, hand);
    }

    /** The airframe variant of this entity. */
    public dev.weltedor.skyfront.item.ShahedItem.Airframe airframe() {
        return dev.weltedor.skyfront.item.ShahedItem.Airframe.of(this.getType());
    }

    /** This drone as an item of its airframe, keeping UUID / health / terminal / dimension. */
    public net.minecraft.world.item.ItemStack toItem() {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(this.airframe().item());
        dev.weltedor.skyfront.item.ShahedItem.writeData(stack, this.getUUID(), this.droneHealth,
                this.boundTerminal, this.level().dimension().location().toString());
        return stack;
    }

    /** Discard without any death effect (no explosion / fall); remove() still tells every client
     *  to drop the entity. */
    public void discardAsItem() {
        pendingSelfDiscard = true;
        // Without pendingSelfDiscard set first, remove() ignores a server-side DISCARDED removal.
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Increase render distance to 700 blocks (700^2 = 490000)
        // This ensures drones stay visible even when flying across the map
        return distance < 490000.0;
    }

    /**
     * Server position update for client-side prediction. Targets the server position advanced by
     * the current motion over the packet's age, and snaps if that is far from the rendered
     * position. Does nothing server-side.
     */
    public void setServerPosition(Vec3 pos) {
        if (!this.level().isClientSide) return;
        // Extrapolates the reported position by the client's current motion. For example, motion
        // 1.5 blocks/tick and a packet 3 ticks old puts the target 4.5 blocks ahead.
        Vec3 predicted = pos.add(this.getDeltaMovement().scale(ClientLatency.packetAgeTicks()));
        // Compared squared: a gap over 30 blocks (900 squared) teleports instead of easing.
        if (predicted.distanceToSqr(this.position()) > CORRECTION_SNAP_DISTANCE * CORRECTION_SNAP_DISTANCE) {
            this.setPos(predicted.x, predicted.y, predicted.z);
            this.serverTargetPos = null;
        } else {
            this.serverTargetPos = predicted;
        }
    }

    /** Client-only: move a share of the way toward the predicted server position (see
     *  setServerPosition). Position-only — motion is left untouched. */
    private void tickClientCorrection() {
        if (this.serverTargetPos == null) return;
        // The target advances with the same motion the client applies. Only the original gap
        // closes, not a growing lag behind a moving drone.
        this.serverTargetPos = this.serverTargetPos.add(this.getDeltaMovement());
        Vec3 d = this.serverTargetPos.subtract(this.position());
        if (d.lengthSqr() < 1e-6) return;
        // Closing 12% per tick leaves 0.88^n of the gap. A 10-block gap is about 2.8 blocks after
        // 10 ticks.
        this.setPos(this.getX() + d.x * CORRECTION_SHARE,
                    this.getY() + d.y * CORRECTION_SHARE,
                    this.getZ() + d.z * CORRECTION_SHARE);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Client: instead of lerping, converge toward the server position via setServerPosition
        // and keep our own motion.
        if (this.level().isClientSide) {
            Vec3 raw = new Vec3(x, y, z);
            // Seed the velocity from consecutive server positions one tick apart.
            if (this.trackedPos != null && this.tickCount - this.trackedTick == 1) {
                Vec3 d = raw.subtract(this.trackedPos);
                double sp = d.length();
                // Steps of 3 blocks or less, or 15 or more, are not taken as velocity. So at 1.5
                // blocks/tick cruise the seeded motion is never replaced here.
                if (sp > 3.0 && sp < 15.0) this.setDeltaMovement(d);
            }
            this.trackedPos = raw;
            this.trackedTick = this.tickCount;
            setServerPosition(raw);
            // Rotation is applied at once; only the position is eased.
            this.setRot(yRot, xRot);
            return;
        }
        super.lerpTo(x, y, z, yRot, xRot, steps);
    }

    /** Last server position received and the tick it arrived on (see lerpTo). */
    private Vec3 trackedPos;
    private int trackedTick;

    @Override
    public void lerpMotion(double x, double y, double z) {
        // Same bound as SYNCED_VELOCITY_LIMIT. It admits the standard dive (3.6) but drops jet
        // dive velocities (up to about 5.47 per axis). Those then come only from lerpTo's seeding
        // or the drone's own simulation.
        if (Math.abs(x) >= SYNCED_VELOCITY_LIMIT || Math.abs(y) >= SYNCED_VELOCITY_LIMIT || Math.abs(z) >= SYNCED_VELOCITY_LIMIT) {
            // Implausibly large synced velocity: ignored.
        } else {
            setDeltaMovement(x, y, z);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(IS_DIVING, false);
        builder.define(IS_FALLING, false);
        builder.define(DIVE_MODE, "low");
        builder.define(HEALTH_FRACT, 1.0f);
        builder.define(SWERVE_DIR, 0);
        builder.define(LAUNCH_STATE, STATE_GUIDED);
        builder.define(BOOSTER_LIT, false);
        builder.define(CRUISE_ALT, 150);
        builder.define(FINAL_LEG, true);
        builder.define(DIVE_PROGRESS, 0f);
    }

    // =====================================================================
    // INTERACTION & COLLISION
    // =====================================================================
    @Override
    public boolean isPickable() {
        // Targetable until removed.
        return !isRemoved();
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Drones never collide with one another or with other projectiles.
        if (entity instanceof ShahedEntity || entity instanceof Projectile) return false;
        return super.canHitEntity(entity);
    }

    // =====================================================================
    // MAIN TICK LOOP
    // =====================================================================
    @Override
    public void tick() {
        super.tick();
        // Advance the booster burn on the server.
        if (!level().isClientSide && boosterBurning()) {
            // The burn is counted only server-side. Clients learn when it ends from BOOSTER_LIT.
            boosterTicks++;
            if (!boosterBurning()) entityData.set(BOOSTER_LIT, false);
        }
        // Runs after super.tick(), so the position effects below see this tick's move.
        tickFlight();

        // Client-side engine exhaust effects.
        if (level().isClientSide && !this.isRemoved()) {
            dev.weltedor.skyfront.client.JetExhaustEffects.tick(this);
        }
    }

    /** World position of the engine — body centre pushed aft and up along the body axes. */
    public net.minecraft.world.phys.Vec3 enginePosition() {
        // fwd and up are unit vectors at right angles, built from yaw and pitch. In level flight
        // the engine is MOTOR_BACK behind the centre and MOTOR_UP above it.
        double rad = Math.toRadians(getYRot());
        double xr = Math.toRadians(getXRot());
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(
                Math.sin(rad) * Math.cos(xr), Math.sin(xr), Math.cos(rad) * Math.cos(xr));
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(
                -Math.sin(rad) * Math.sin(xr), Math.cos(xr), -Math.cos(rad) * Math.sin(xr));
        double back = isJet() ? JET_ENGINE_BACK : MOTOR_BACK;
        double upOff = isJet() ? JET_ENGINE_UP : MOTOR_UP;
        return this.position().add(fwd.scale(-back)).add(up.scale(upOff));
    }

    private void tickFlight() {
        // A shot-down drone only falls, whatever its launch state.
        if (entityData.get(IS_FALLING)) {
            // Falling takes priority over every launch state, including parked.
            tickFalling();
            return;
        }

        int launchState = entityData.get(LAUNCH_STATE);
        if (launchState == STATE_PARKED) {
            tickParked();
            return;
        }
        if (launchState != STATE_GUIDED) {
            tickLaunchSequence(launchState);
            return;
        }

        // CLIENT
        // We don't calculate where the drone SHOULD be. We calculate where it IS,
        // based on the velocity the server told us to use
        if (level().isClientSide) {
            // Correction first, then the synced motion is applied. The client never recomputes
            // steering.
            tickClientCorrection();
            Vec3 motion = getDeltaMovement();
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }

        // SERVER: guided flight along the route; only the final leg runs the dive math.
        BlockPos targetPos = entityData.get(TARGET_POS);
        Vec3 targetVec = Vec3.atCenterOf(targetPos);
        String mode = entityData.get(DIVE_MODE);
        // Re-applied each tick, because DIVE_MODE can change (load, sync) without the fields being
        // updated.
        applyDiveMode(mode);

        Vec3 currentPos = position();
        // Horizontal only: waypoint reach and dive distances ignore the altitude difference.
        double distToTarget = Math.sqrt(Math.pow(targetVec.x - currentPos.x, 2) + Math.pow(targetVec.z - currentPos.z, 2));
        boolean finalLeg = entityData.get(FINAL_LEG);

        // Hand over to the next waypoint when within reach, or once the closest approach has passed.
        double waypointRadius = isJet() ? JET_WAYPOINT_REACH : 24.0;
        // Reset to Double.MAX_VALUE whenever a new waypoint is set.
        waypointClosest = Math.min(waypointClosest, distToTarget);
        // A pass counts once the drone came within 40 blocks (70 for jets) and is now farther than
        // that minimum. The margin is max(4, 1.5 × cruise): 4 blocks standard, about 5.25 for
        // jets. This stops the drone from circling a waypoint it overshot.
        boolean passed = waypointClosest < (isJet() ? JET_WAYPOINT_PASS : 40.0)
                && distToTarget > waypointClosest + Math.max(4.0, cruiseSpeed(isJet()) * 1.5);
        if (!finalLeg && !level().isClientSide && (distToTarget < waypointRadius || passed)) {
            // The isClientSide test is always false here, since the client returned above.
            routeIndex++;
            int i = routeIndex * 2;
            if (i + 1 < route.length) {
                // The pair at index i is the last one when i + 2 reaches the array length. For
                // example, 3 pairs give length 6, and pair index 2 (i = 4) is final.
                finalLeg = (i + 2) >= route.length;
                setWaypointTarget(route[i], route[i + 1], finalLeg);
                entityData.set(FINAL_LEG, finalLeg);
            } else {
                // The route is exhausted, so the current target becomes the final one as it
                // stands.
                finalLeg = true;
                entityData.set(FINAL_LEG, true);
            }
            targetPos = entityData.get(TARGET_POS);
            targetVec = Vec3.atCenterOf(targetPos);
            distToTarget = Math.sqrt(Math.pow(targetVec.x - currentPos.x, 2)
                    + Math.pow(targetVec.z - currentPos.z, 2));
        }

        // Snap the final target's altitude to the terrain once its chunk is loaded.
        if (finalLeg && !level().isClientSide) {
            // Re-read afterwards, because a resolved ground height replaces TARGET_POS.
            resolveTargetGround(targetPos);
            targetPos = entityData.get(TARGET_POS);
            targetVec = Vec3.atCenterOf(targetPos);
        }

        Vec3 toTargetFlat = new Vec3(targetVec.x - currentPos.x, 0, targetVec.z - currentPos.z);
        Vec3 dirXZ = new Vec3(lastDirection.x, 0, lastDirection.z);
        // Target within ~20° of the heading (dot > 0.94).
        boolean facingTarget = toTargetFlat.lengthSqr() < 1e-4 || dirXZ.lengthSqr() < 1e-4
                || toTargetFlat.normalize().dot(dirXZ.normalize()) > 0.94;

        // Dive only on the final leg, once facing the target and inside the transition distance.
        float targetDiveProgress = 0;
        boolean wereNotDiving = !isDiving;
        // Inside the transition band the target blend ramps linearly. With the short preset (150 /
        // 280), 215 blocks gives t = 65 / 130 = 0.5, so the target is 0.5.
        if (finalLeg && facingTarget && distToTarget < diveTransitionDistance) {
            if (distToTarget < diveDistance) {
                isDiving = true;
                targetDiveProgress = 1.0f;
            } else {
                float t = (float)((distToTarget - diveDistance) / (diveTransitionDistance - diveDistance));
                targetDiveProgress = 1.0f - t;
            }
        }
        // Normalized to the standard cruise of 1.5. Standard drones get 1.0; jets get about 2.34.
        float speedFactor = (float)(cruiseSpeed(isJet()) / CRUISE_SPEED);
        // Each tick closes 3.5% of the gap to the target blend, about 8.2% for jets. Off the final
        // leg the target is 0, so any blend decays.
        diveProgress = diveProgress + (targetDiveProgress - diveProgress) * 0.035f * speedFactor;
        diveProgress = Math.max(0, Math.min(1, diveProgress));
        // Publish the dive blend the client tilts from; only when it changes noticeably, to avoid
        // needless resyncs.
        if (Math.abs(diveProgress - entityData.get(DIVE_PROGRESS)) > 0.02f) {
            entityData.set(DIVE_PROGRESS, diveProgress);
        }

        Vec3 nextDirection;
        Vec3 diff = targetVec.subtract(currentPos);
        // Within 2 blocks the heading is held, which avoids normalizing a near-zero vector.
        if (diff.lengthSqr() < 4.0) {
            nextDirection = lastDirection;
        } else if (diveProgress < 0.01f) {
            // Not diving — fly LEVEL at the current altitude toward the target.
            Vec3 levelTarget = new Vec3(targetVec.x, currentPos.y, targetVec.z);
            Vec3 levelDiff = levelTarget.subtract(currentPos);
            nextDirection = levelDiff.lengthSqr() > 1e-4 ? levelDiff.normalize() : diff.normalize();
        } else {
            // Diving — blend toward the real 3D target vector
            Vec3 levelTarget2 = new Vec3(targetVec.x, currentPos.y, targetVec.z);
            Vec3 levelDiffD = levelTarget2.subtract(currentPos);
            Vec3 levelDirD = levelDiffD.lengthSqr() > 1e-4 ? levelDiffD.normalize() : lastDirection;
            Vec3 steepDir = diff.lengthSqr() > 1e-4 ? diff.normalize() : lastDirection;

            // Blend: level direction to the 3D target vec
            Vec3 blended = new Vec3(levelDirD.x, 0, levelDirD.z);
            // Linear blend from the level heading (y = 0) to the straight line at the target. At
            // diveProgress 0.5 the vertical part is half of steepDir.y.
            blended = blended.add(
                    (steepDir.x - levelDirD.x) * diveProgress,
                    levelDirD.y + (steepDir.y - levelDirD.y) * diveProgress,
                    (steepDir.z - levelDirD.z) * diveProgress
            );
            nextDirection = blended.lengthSqr() > 1e-4 ? blended.normalize() : lastDirection;
        }

        // Cap how fast the heading can swing each tick
        // The turn rate is 2.5°/tick level and 5°/tick fully diving; jets get ×1.45, so 3.625° to
        // 7.25°. The turning radius is speed / rate in radians. Level standard: 1.5 / 0.0436 ≈ 34
        // blocks. Level jet: 3.50 / 0.0633 ≈ 55 blocks.
        if (nextDirection.lengthSqr() > 1e-4 && lastDirection.lengthSqr() > 1e-4) {
            // Turn rate grows from 2.5°/tick to 5°/tick with the dive (faster for jets).
            double maxTurn = Math.toRadians((2.5 + 2.5 * diveProgress) * (isJet() ? JET_TURN_SCALE : 1.0));
            // Target inside the turning circle: hold the level heading instead of circling it.
            if (finalLeg && !isDiving && insideTurn(currentPos, targetVec,
                    (cruiseSpeed(isJet()) + diveBoost(isJet()) * diveProgress) / maxTurn)) {
                // Flattened to level, so a target close abeam is overflown and re-approached
                // rather than orbited.
                nextDirection = new Vec3(lastDirection.x, 0, lastDirection.z).normalize();
            }
            // Turn smoothly from the current heading toward the new direction
            nextDirection = turnToward(lastDirection, nextDirection, maxTurn);
        }
        // Kept for the next tick's turn limit and saved on unload.
        if (nextDirection.lengthSqr() > 1e-4) lastDirection = nextDirection;
        // Full dive speed: 1.5 + 2.1 = 3.6 blocks/tick standard, about 5.47 for jets.
        double speed = cruiseSpeed(isJet()) + (diveBoost(isJet()) * diveProgress);
        Vec3 newVel = nextDirection.scale(speed);

        // Motion (also used by client prediction) and orientation follow the chosen direction.
        setDeltaMovement(newVel);
        if (newVel.lengthSqr() > 1e-4) {
            // Yaw = atan2(x, z) in degrees. Pitch is positive when climbing, matching the forward
            // vector in enginePosition().
            setYRot((float)(Math.atan2(newVel.x, newVel.z) * 57.29577951308232)); // 180 / π
            double vh = Math.sqrt(newVel.x * newVel.x + newVel.z * newVel.z);
            setXRot((float)(Math.atan2(newVel.y, vh) * 57.29577951308232));
        }

        // IS_DIVING is synced only on the first tick of the dive; it switches the client
        // animation.
        if (wereNotDiving && isDiving) entityData.set(IS_DIVING, true);

        {
            // Impact with anything along the move vector.
            net.minecraft.world.phys.HitResult hr = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            // Hits are tested on the motion just set, before the move, so the drone never passes
            // through what it would hit.
            if (hr.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                onHit(hr);
                return;
            }
            // Impact: the dive reached the target's altitude.
            if (isDiving && getY() <= targetVec.y) {
                // After ground resolution targetVec.y is the heightmap y plus 0.5. The dive
                // detonates at that height even when nothing was hit along the move.
                explode();
                return;
            }
        }

        // Beyond MAX_FLIGHT_RANGE from the launch point the drone starts falling.
        if (checkFlightRange()) return;

        // The move happens only after the hit, dive and range checks all pass.
        setPos(getX() + newVel.x, getY() + newVel.y, getZ() + newVel.z);
        // At 25% health or below, the engine sputters.
        if (entityData.get(HEALTH_FRACT) <= 0.25f) tickDamagedEngineEffects();
        sendFlightSync();
    }

    /**
     * Every 4 ticks: keep the current chunk and the chunks ahead along the flight direction
     * ticking, and preload chunks farther ahead.
     */
    private void maintainFlightChunks() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Runs every 4th tick to limit chunk-ticket work.
        if (tickCount % 4 != 0) return;
        net.minecraft.world.level.ChunkPos now = chunkPosition();
        dev.weltedor.skyfront.util.ChunkLoadHelper.keepTicking(serverLevel, now);
        Vec3 m = getDeltaMovement();
        double h = m.horizontalDistance();
        if (h < 1.0E-3) return;
        double nx = m.x / h, nz = m.z / h;
        // The ticking horizon is at least 48 blocks and grows to 10 ticks of travel. At 1.5
        // blocks/tick it marks the chunks 16, 32 and 48 blocks ahead.
        double tickingHorizon = Math.max(48.0, h * 10.0);
        net.minecraft.world.level.ChunkPos last = now;
        for (double d = 16; d <= tickingHorizon; d += 16) {
            net.minecraft.world.level.ChunkPos c = dev.weltedor.skyfront.util.ChunkLoadHelper.chunkAt(getX() + nx * d, getZ() + nz * d);
            // Skips repeats when consecutive 16-block samples fall in the same chunk.
            if (!c.equals(last)) {
                dev.weltedor.skyfront.util.ChunkLoadHelper.keepTicking(serverLevel, c);
                last = c;
            }
        }
        // Preloading reaches at least 160 blocks, or 30 ticks of travel. It starts 48 blocks past
        // the ticking horizon in 64-block steps: 96 and 160 at cruise.
        double loadHorizon = Math.max(160.0, h * 30.0);
        for (double d = tickingHorizon + 48; d <= loadHorizon; d += 64) {
            dev.weltedor.skyfront.util.ChunkLoadHelper.preloadAhead(serverLevel,
                    dev.weltedor.skyfront.util.ChunkLoadHelper.chunkAt(getX() + nx * d, getZ() + nz * d));
        }
    }

    /**
     * True once the drone has flown horizontally beyond MAX_FLIGHT_RANGE from its launch point;
     * it then starts falling.
     */
    private boolean checkFlightRange() {
        if (level().isClientSide || launchOrigin == null || isFalling) return false;
        int max = dev.weltedor.skyfront.config.SkyfrontConfig.MAX_FLIGHT_RANGE.get();
        double dx = getX() - launchOrigin.x;
        double dz = getZ() - launchOrigin.z;
        // Squared comparison, so no square root is needed. A null launchOrigin disables the range
        // limit.
        if (dx * dx + dz * dz > (double) max * max) {
            startFalling();
            return true;
        }
        return false;
    }

    /**
     * True when the target lies inside one of the two turning circles (given radius) to the left
     * and right of the current heading, i.e. the drone cannot turn straight onto it.
     */
    private boolean insideTurn(Vec3 currentPos, Vec3 targetVec, double radius) {
        Vec3 d = new Vec3(lastDirection.x, 0, lastDirection.z);
        if (d.lengthSqr() < 1e-6 || !Double.isFinite(radius)) return false; // no heading / invalid radius: can't test
        d = d.normalize();
        // Target projected to the drone's altitude.
        Vec3 curXZ = new Vec3(targetVec.x, currentPos.y, targetVec.z);
        // Centres of the left and right turning circles, one radius to each side of the heading at
        // the drone's altitude.
        Vec3 left = currentPos.add(-d.z * radius, 0, d.x * radius);
        Vec3 right = currentPos.add(d.z * radius, 0, -d.x * radius);
        // The 0.98 factor keeps a target lying on the circle's edge from counting as inside.
        return Math.min(curXZ.distanceTo(left), curXZ.distanceTo(right)) < radius * 0.98;
    }

    /** Aim a flight leg at waypoint (x,z): cruise altitude for intermediate waypoints, a
     *  placeholder y for the final target until resolveTargetGround() snaps it to the ground. */
    private void setWaypointTarget(int x, int z, boolean finalLeg) {
        // The final leg starts at y 64 until resolveTargetGround replaces it.
        int y = finalLeg ? FALLBACK_TARGET_Y : entityData.get(CRUISE_ALT);
        entityData.set(TARGET_POS, new net.minecraft.core.BlockPos(x, y, z));
        // Cleared so the next final leg is resolved again.
        targetGroundResolved = false;
        waypointClosest = Double.MAX_VALUE; // fresh approach for the nearest-pass handover
    }

    /**
     * Snap the final target's altitude to the ground height at its XZ once that chunk is loaded;
     * until then, request the chunk once a second. Runs once.
     */
    private void resolveTargetGround(net.minecraft.core.BlockPos current) {
        if (targetGroundResolved) return;
        if (level() instanceof ServerLevel serverLevel) {
            if (serverLevel.hasChunkAt(current)) {
                // Takes the MOTION_BLOCKING height at the target's x and z; its y input is
                // ignored.
                int groundY = serverLevel.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        current.getX(), current.getZ());
                entityData.set(TARGET_POS, new net.minecraft.core.BlockPos(current.getX(), groundY, current.getZ()));
                targetGroundResolved = true;
            } else if (tickCount % 20 == 0) {
                // Not loaded yet — request it.
                dev.weltedor.skyfront.util.ChunkLoadHelper.preloadAhead(serverLevel,
                        new net.minecraft.world.level.ChunkPos(current));
            }
        }
    }

    /**
     * Rotate {@code from} toward {@code to} by at most {@code maxAngleRad}.
     * {@code to} is normalized; the result is a unit vector.
     */
    private static Vec3 turnToward(Vec3 from, Vec3 to, double maxAngleRad) {
        Vec3 a = from.normalize();
        Vec3 b = to.normalize();
        double dot = Math.max(-1.0, Math.min(1.0, a.dot(b)));
        double angle = Math.acos(dot);
        // Returns the target direction directly when the gap is within one step or negligible.
        if (angle <= maxAngleRad || angle < 1e-4) return b;
        // Near-exact reversal: nudge the target so the step has a defined direction.
        if (angle > Math.PI - 1e-3) b = b.add(0.01, 0, 0.01).normalize();
        // Moves a fraction along the straight line from a to b and then renormalizes. The swung
        // angle is therefore close to, not exactly, maxAngleRad.
        Vec3 stepped = a.add(b.subtract(a).scale(maxAngleRad / angle));
        // lengthSqr guard: a step that cancels to ~0 must not be normalized into NaN.
        return stepped.lengthSqr() > 1e-8 ? stepped.normalize() : b;
    }

    /** Send a packet to the players in this drone's level. */
    private void sendToHearers(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        if (level() instanceof ServerLevel sl) {
            dev.weltedor.skyfront.network.NetworkHandler.sendToLevel(sl, payload);
        }
    }

    /** Keep flight chunks loaded and send the authoritative flight state: once at first, then
     *  every SYNC_INTERVAL ticks, or every DIVE_SYNC_INTERVAL ticks while diving on the final leg. */
    private void sendFlightSync() {
        maintainFlightChunks();
        BlockPos target = entityData.get(TARGET_POS);
        String mode = entityData.get(DIVE_MODE);
        // The first packet goes out on the first synced tick, whatever the interval counter says.
        if (!initialPacketSent) {
            initialPacketSent = true;
            sendToHearers(new ShahedSpawnPacket(getId(), position(), target, mode,
                    entityData.get(HEALTH_FRACT), entityData.get(IS_FALLING), entityData.get(DIVE_PROGRESS),
                    entityData.get(FINAL_LEG), airframe() == ShahedItem.Airframe.JET));
        }
        syncTickCounter++;
        // Uses the local blend, not the synced one, to choose the fast interval.
        boolean diving = entityData.get(FINAL_LEG) && diveProgress > 0.01f;
        if (syncTickCounter >= (diving ? DIVE_SYNC_INTERVAL : SYNC_INTERVAL)) {
            syncTickCounter = 0;
            sendToHearers(new ShahedSpawnPacket(getId(), position(), target, mode,
                    entityData.get(HEALTH_FRACT), entityData.get(IS_FALLING), entityData.get(DIVE_PROGRESS),
                    entityData.get(FINAL_LEG), airframe() == ShahedItem.Airframe.JET));
        }
    }

    /** Parked: settle onto the ground under simple gravity; rail-seated drones stay put. */
    private void tickParked() {
        if (level().isClientSide) return;
        if (onRail) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (!onGround()) {
            // Simple gravity with drag: −0.06 per tick, then ×0.98, applied through move() so
            // blocks stop it.
            setDeltaMovement(getDeltaMovement().add(0, -0.06, 0).multiply(0.98, 0.98, 0.98));
            move(MoverType.SELF, getDeltaMovement());
        } else {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Takeoff, climb, turn and rail phases of a ground launch. */
    private void tickLaunchSequence(int state) {
        if (level().isClientSide) {
            // Client: dead-reckon from the synced motion; the ground roll keeps its height.
            tickClientCorrection();
            Vec3 m = getDeltaMovement();
            // During the ground roll the client drops the −0.08 push-down from the synced motion.
            // Only the server's collision keeps it on the ground.
            if (state == STATE_TAKEOFF) {
                setPos(getX() + m.x, getY(), getZ() + m.z);
            } else {
                setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
            }
            return;
        }
        // Rail launches skip chunk upkeep until they reach the climb.
        if (state != STATE_RAIL) maintainFlightChunks();
        double yawRad = Math.toRadians(getYRot());
        Vec3 forward = new Vec3(Math.sin(yawRad), 0, Math.cos(yawRad));
        BlockPos target = entityData.get(TARGET_POS);
        int cruiseAlt = entityData.get(CRUISE_ALT);
        switch (state) {
            case STATE_TAKEOFF: {
                // Covers a save made mid-roll without a stored origin.
                if (takeoffOrigin == null) takeoffOrigin = position();
                double run = position().multiply(1, 0, 1).distanceTo(takeoffOrigin.multiply(1, 0, 1));
                // Speed rises 0.032 per block rolled, from 0.12 up to 0.9. At the 24-block
                // handover it is 0.12 + 0.768 = 0.888.
                double speed = Math.min(0.12 + run * 0.032, 0.9);
                // The −0.08 holds the drone against the ground through move(), so collision stays
                // active.
                Vec3 motion = forward.scale(speed).add(0, -0.08, 0);
                setDeltaMovement(motion);
                move(MoverType.SELF, motion);
                setXRot(0f);
                // Running into a wall during the roll detonates the drone.
                if (horizontalCollision) {
                    explode();
                    return;
                }
                if (run >= 24.0) {
                    entityData.set(LAUNCH_STATE, STATE_CLIMB);
                    // Climbing moves by setPos, so block collision is switched off here.
                    noPhysics = true;
                }
                break;
            }
            case STATE_CLIMB: {
                Vec3 current = getDeltaMovement();
                // Jets get 0.08 while boosting, else 0.025. Standard drones get 0.025 while
                // boosting, else 0.008. Forward speed grows by this each tick up to cruise.
                double acceleration = isJet()
                        ? (boosterBurning() ? JET_BOOST_ACCELERATION : JET_CLIMB_ACCELERATION)
                        : (boosterBurning() ? BOOST_ACCELERATION : 0.008);
                // Standard drones from a 0.888 roll without booster need about (1.5 − 0.888) /
                // 0.008 ≈ 77 ticks to reach cruise.
                double fwdSpeed = Math.min(current.horizontalDistance() + acceleration, cruiseSpeed(isJet()));
                double remaining = cruiseAlt - getY();
                // The vertical target scales with the height left. Standard: 0.04 × remaining,
                // between 0.03 and 0.3. Jets: 0.06 × remaining, between 0.1 and 1.2. At 100 blocks
                // below cruise that gives 0.3 and 1.2.
                double targetVy = isJet() ? Math.max(0.1, Math.min(remaining * 0.06, JET_CLIMB_RATE))
                        : Math.max(0.03, Math.min(remaining * 0.04, 0.3));
                // vy eases toward the target by 4.5% per tick (15% for jets), so the climb pitches
                // up gradually.
                double vy = current.y + (targetVy - current.y) * (isJet() ? 0.15 : 0.045);
                // Jets start turning toward the target once clear of the launch point.
                if (isJet() && launchOrigin != null && getY() - launchOrigin.y > JET_TURN_CLEARANCE) {
                    Vec3 aim = Vec3.atCenterOf(target);
                    float bearing = (float) (Math.atan2(aim.x - getX(), aim.z - getZ()) * 57.29577951308232);
                    float delta = Mth.wrapDegrees(bearing - getYRot());
                    // Limited to JET_LAUNCH_TURN degrees per tick. Mth.wrapDegrees makes it turn
                    // the short way round.
                    setYRot(getYRot() + Mth.clamp(delta, -JET_LAUNCH_TURN, JET_LAUNCH_TURN));
                    double turnedRad = Math.toRadians(getYRot());
                    forward = new Vec3(Math.sin(turnedRad), 0, Math.cos(turnedRad));
                }
                Vec3 motion = forward.scale(fwdSpeed).add(0, vy, 0);
                setDeltaMovement(motion);
                // Returns before moving when the climb path hits a block or entity; onHit handles
                // the impact.
                if (checkFlightCollision()) return;
                setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
                setXRot((float) (Math.atan2(motion.y, motion.horizontalDistance()) * 57.29577951308232));
                if (checkFlightRange()) return;
                // The turn phase starts within half a block of cruise altitude.
                if (getY() >= cruiseAlt - 0.5) {
                    entityData.set(LAUNCH_STATE, STATE_TURN);
                }
                break;
            }
            case STATE_TURN: {
                Vec3 targetVec = Vec3.atCenterOf(target);
                float bearing = (float) (Math.atan2(targetVec.x - getX(), targetVec.z - getZ()) * 57.29577951308232);
                // delta is taken before this tick's step; the alignment check below uses it.
                float delta = Mth.wrapDegrees(bearing - getYRot());
                float turn = isJet() ? JET_LAUNCH_TURN : 2.2f;
                float step = Mth.clamp(delta, -turn, turn);
                setYRot(getYRot() + step);
                double newYawRad = Math.toRadians(getYRot());
                Vec3 dir = new Vec3(Math.sin(newYawRad), 0, Math.cos(newYawRad));
                // Holds cruise altitude with at most 0.1 blocks/tick of correction either way.
                double vy = Mth.clamp((cruiseAlt - getY()) * 0.1, -0.1, 0.1);
                Vec3 motion = dir.scale(cruiseSpeed(isJet())).add(0, vy, 0);
                setDeltaMovement(motion);
                if (checkFlightCollision()) return;
                setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
                setXRot(0f);
                if (checkFlightRange()) return;
                launchTurnTicks++;
                // The turn gives up after a bit more than a full circle: 169 ticks at 2.2°, 103
                // ticks at 3.6°.
                boolean fullCircle = launchTurnTicks * turn > 370.0f;
                // Hand over to guided flight once aligned, after a full circle, or when the
                // target is inside the turning circle.
                if (Math.abs(delta) < 4.0f || fullCircle
                        || insideTurn(position(), targetVec, cruiseSpeed(isJet()) / Math.toRadians(turn))) {
                    // Guided flight's turn limiting starts from the heading flown here.
                    lastDirection = dir;
                    launchTurnTicks = 0;
                    entityData.set(LAUNCH_STATE, STATE_GUIDED);
                }
                break;
            }
            case STATE_RAIL: {
                double pitch = Math.toRadians(railPitch);
                // Direction up the rail: the yaw heading tilted up by railPitch degrees.
                Vec3 along = new Vec3(forward.x * Math.cos(pitch), Math.sin(pitch), forward.z * Math.cos(pitch));
                // Speed grows 0.16 per tick up to 0.9 (jets: 0.35 up to 2.5).
                double speed = isJet() ? Math.min(getDeltaMovement().length() + JET_RAIL_ACCELERATION, JET_RAIL_EXIT_SPEED)
                        : Math.min(getDeltaMovement().length() + RAIL_ACCELERATION, RAIL_EXIT_SPEED);
                Vec3 motion = along.scale(speed);
                setDeltaMovement(motion);
                setXRot(railPitch);
                setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
                if (railStart == null) railStart = position();
                // End of the rail: continue with the climb.
                if (position().distanceTo(railStart) >= railRun) {
                    // The rail ends once the straight-line distance from railStart reaches
                    // railRun.
                    onRail = false;
                    entityData.set(LAUNCH_STATE, STATE_CLIMB);
                }
                break;
            }
            default:
                break;
        }
        sendFlightSync();
    }

    /** Handles an impact along the move vector; true if something was hit. */
    private boolean checkFlightCollision() {
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            return true;
        }
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Non-positive damage and client calls change nothing and return false.
        if (level().isClientSide || isRemoved() || amount <= 0f) return false;
        if (isInvulnerableTo(source)) return false;
        // Never damaged by itself.
        if (source.getEntity() == this || source.getDirectEntity() == this) return false;

        // Hit point: where the shot came from, clamped onto the bounding box.
        Vec3 origin = null;
        Entity direct = source.getDirectEntity();
        // A distinct direct entity (a projectile) marks the hit point. Otherwise the attacker's
        // eyes do, then the source position.
        if (direct != null && direct != source.getEntity()) {
            origin = direct.position();
        } else if (source.getEntity() instanceof LivingEntity attacker) {
            origin = attacker.getEyePosition();
        } else if (source.getSourcePosition() != null) {
            origin = source.getSourcePosition();
        }
        Vec3 hitPos;
        if (origin != null) {
            AABB box = getBoundingBox();
            // Clamping the origin onto the box puts the effects on the drone's near surface.
            hitPos = new Vec3(Mth.clamp(origin.x, box.minX, box.maxX), Mth.clamp(origin.y, box.minY, box.maxY),
                    Mth.clamp(origin.z, box.minZ, box.maxZ));
        } else {
            hitPos = position().add(0, getBbHeight() * 0.5, 0);
        }
        if (level() instanceof ServerLevel serverLevel) spawnBulletImpact(serverLevel, hitPos);
        level().playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.NETHERITE_BLOCK_HIT,
                SoundSource.HOSTILE, 1.4f, 0.7f + random.nextFloat() * 0.4f);

        // Massive damage detonates it outright.
        if (amount >= maxDroneHealth() * 2f) {
            // One hit of at least twice the maximum health detonates it outright. With health 20
            // that is 40 or more.
            explode();
            return true;
        }
        if (isFalling) {
            // While falling, damage adds up until it reaches maximum health, then the drone
            // detonates.
            postFallDamage += amount;
            if (postFallDamage >= maxDroneHealth()) explode();
            return true;
        }
        // Health is taken from config on the first hit, so a config change applies to drones not
        // yet shot.
        if (droneHealth < 0f) droneHealth = (float) SkyfrontConfig.SHAHED_HEALTH.get().doubleValue();
        droneHealth -= amount;
        entityData.set(HEALTH_FRACT, Math.max(0f, droneHealth / maxDroneHealth()));
        if (droneHealth <= 0f) {
            // A parked drone has nothing to fall from, so it explodes instead.
            if (isParked()) {
                explode();
            } else {
                startFalling();
            }
        }
        return true;
    }

    private static float maxDroneHealth() {
        // At least 1, so health fractions never divide by zero.
        return (float) Math.max(1.0, SkyfrontConfig.SHAHED_HEALTH.get());
    }

    /** Switch to the falling state (shot down or out of range). */
    private void startFalling() {
        isFalling = true;
        entityData.set(IS_FALLING, true);
        entityData.set(HEALTH_FRACT, 0f);
        noPhysics = true;
        // A direction already set, for example one loaded from a save, is kept.
        if (entityData.get(SWERVE_DIR) == 0) entityData.set(SWERVE_DIR, random.nextBoolean() ? 1 : -1);
        net.minecraft.world.phys.Vec3 fv = getDeltaMovement();
        setNoGravity(true);
        setDeltaMovement(fv.x, fv.y - 0.05, fv.z); // small initial downward push
    }

    /**
     * Sporadic engine sputter (sound, flame, sparks, smoke) for drones at or below 25 % health.
     */
    private void tickDamagedEngineEffects() {
        if (!(level() instanceof ServerLevel sl)) return;
        // About one tick in 35.
        if (random.nextInt(35) != 0) return;
        Vec3 eng = enginePosition();
        level().playSound(null, eng.x, eng.y, eng.z, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST,
                net.minecraft.sounds.SoundSource.HOSTILE, 4f, 0.5f + random.nextFloat() * 0.2f);
        sendParticlesForced(sl, net.minecraft.core.particles.ParticleTypes.FLAME, eng.x, eng.y, eng.z, 8, 0.3, 0.2, 0.3, 0.06);
        sendParticlesForced(sl, net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, eng.x, eng.y, eng.z, 5, 0.2, 0.2, 0.2, 0.15);
        sendParticlesForced(sl, net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, eng.x, eng.y, eng.z, 4, 0.2, 0.2, 0.2, 0.02);
    }

    /** Bullet hit (server): a small spark and smoke burst at the hit point. */
    private void spawnBulletImpact(ServerLevel sl, Vec3 pos) {
        sendParticlesForced(sl, net.minecraft.core.particles.ParticleTypes.CRIT,           pos.x, pos.y, pos.z, 6, 0.1, 0.1, 0.1, 0.15);
        sendParticlesForced(sl, net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,  pos.x, pos.y, pos.z, 8, 0.1, 0.1, 0.1, 0.2);
        sendParticlesForced(sl, net.minecraft.core.particles.ParticleTypes.SMOKE,           pos.x, pos.y, pos.z, 3, 0.05, 0.05, 0.05, 0.02);
    }

    /**
     * FALLING: the heading bends toward straight down at a growing rate, speed grows while the
     * drone points down, and the fall curves sideways in the SWERVE_DIR direction.
     */
    private void tickFalling() {
        // destroyRot grows 0.12 per tick. Each effect below is capped at a different point in the
        // fall.
        destroyRot += 0.12f;

        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        double s = v.length();
        // A stalled drone restarts at 0.1 blocks/tick straight down, so normalizing is defined.
        if (s < 1e-4) { v = new net.minecraft.world.phys.Vec3(0, -0.1, 0); s = 0.1; }

        // Heading and speed are handled separately: the heading bends toward straight down at a
        // rate that grows with the fall.
        double headWeight = Math.min(0.0012 * destroyRot, 0.06);
        // The pull toward straight down grows to 6% of the gap per tick, capped once destroyRot
        // reaches 50 (about 417 ticks).
        net.minecraft.world.phys.Vec3 curDir = v.scale(1.0 / s);
        net.minecraft.world.phys.Vec3 down = new net.minecraft.world.phys.Vec3(0, -1, 0);
        net.minecraft.world.phys.Vec3 dir = curDir.add(down.subtract(curDir).scale(headWeight));
        dir = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : down;
        // Speed grows only to the extent the heading points down, up to the cap.
        double speedCap = Math.max(4.6, cruiseSpeed(isJet()) + diveBoost(isJet()));
        // The speed cap is at least 4.6 (standard 3.6 → 4.6; jets about 5.47). Speed grows by 0.02
        // × the downward share of the heading.
        s = Math.min(s + 0.02 * Math.max(0, -dir.y), speedCap);

        // The extra sink caps at 0.06 blocks/tick when destroyRot reaches 30 (250 ticks).
        v = dir.scale(s).add(0, -Math.min(0.002 * destroyRot, 0.06), 0);

        int fallCurve = entityData.get(SWERVE_DIR);
        // Curve the fall sideways, more strongly as it goes on.
        if (fallCurve != 0) {
            // The sideways turn caps at 0.045 rad (about 2.6°) per tick when destroyRot reaches
            // 11.25, about 94 ticks.
            double theta = fallCurve * Math.min(destroyRot * 0.004, 0.045);
            double cos = Math.cos(theta), sin = Math.sin(theta);
            v = new net.minecraft.world.phys.Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
        }
        setDeltaMovement(v);

        // Roll for rendering.
        prevRollDeg = rollDeg;
        // Roll speed caps at 9° per tick when destroyRot reaches 6 (50 ticks).
        float fallRoll = Math.min(destroyRot * 1.5f, 9.0f);
        rollDeg -= fallRoll;

        if (v.lengthSqr() > 1.0e-4) {
            setYRot((float) (Math.atan2(v.x, v.z) * 57.29577951308232));
            double hh = Math.sqrt(v.x * v.x + v.z * v.z);
            setXRot((float) (Math.atan2(v.y, hh) * 57.29577951308232));
        }

        // Clients run the same fall math, so the curve continues between the 4-tick syncs.
        if (level().isClientSide) {
            // Continue on the synced motion (dead reckoning), corrected toward the server position.
            tickClientCorrection();
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            return;
        }

        // Impact first, then move.
        net.minecraft.world.phys.HitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            onHit(hit);
            return;
        }
        // Moves only after the move vector tested clear.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);

        if (random.nextInt(22) == 0) {
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST, net.minecraft.sounds.SoundSource.HOSTILE, 3.5f, 0.4f + random.nextFloat() * 0.15f);
        }
        // Safety: it should have hit by now. Only if it somehow drifts below the world.
        if (getY() < level().getMinBuildHeight() - 8) { explode(); return; }
        maintainFlightChunks();
        // Send the authoritative fall state every 4 ticks.
        if (++syncTickCounter >= 4) {
            // Falling resyncs every 4 ticks, reusing the cruise counter.
            syncTickCounter = 0;
            sendToHearers(new dev.weltedor.skyfront.network.ShahedSpawnPacket(
                    getId(), position(), entityData.get(TARGET_POS), entityData.get(DIVE_MODE), entityData.get(HEALTH_FRACT),
                    entityData.get(IS_FALLING), entityData.get(DIVE_PROGRESS), entityData.get(FINAL_LEG),
                    airframe() == ShahedItem.Airframe.JET));
        }
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult result) {
        super.onHitBlock(result);
        // Explosion is server-only; clients get it through the explosion packet.
        if (!level().isClientSide) explode();
    }

    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) {
        super.onHitEntity(result);
        if (!level().isClientSide) {
            // Direct hit on an SBW vehicle.
            if (SbwCompat.isLoaded()) {
                // The vehicle damage is applied before explode(), alongside its area damage.
                SbwVehicles.damageVehicleDirectHit(result.getEntity(), this, getOwner(), SBW_VEHICLE_DIRECT_HIT_DAMAGE);
            }
            explode();
        }
    }


    // =====================================================================
    // EXPLOSION LOGIC
    // =====================================================================
    private void explode() {
        if (!level().isClientSide) {
            Vec3 pos = position();

            // SYNC WITH CLIENTS: Send the explosion effects to the players in the level
            float particleMultiplier = dev.weltedor.skyfront.config.SkyfrontConfig.areExplosionParticlesEnabled()
                ? dev.weltedor.skyfront.config.SkyfrontConfig.getParticleMultiplier() / 100.0f
                : 0.0f;

            // The packet goes out before the removal, so clients still know the entity id.
            sendToHearers(new dev.weltedor.skyfront.network.ShahedExplosionPacket(getId(), pos, particleMultiplier,
                    dev.weltedor.skyfront.config.SkyfrontConfig.areCustomExplosionSoundsEnabled()));

            // SERVER-SIDE DAMAGE
            Entity owner = this.getOwner();

            // -------------------------------------------------------------------------
            // ENTITY DAMAGE within 25 blocks (3D distance)
            // - Players: tiered damage
            // - Other living entities: linear falloff to 0 at 25 blocks
            // -------------------------------------------------------------------------
            AABB explosionBox = new AABB(
                pos.x - EXPLOSION_RADIUS, pos.y - EXPLOSION_RADIUS, pos.z - EXPLOSION_RADIUS,
                pos.x + EXPLOSION_RADIUS, pos.y + EXPLOSION_RADIUS, pos.z + EXPLOSION_RADIUS
            );

            // A 50-block cube; the 3D distance tests below drop its corners.
            List<Entity> entities = level().getEntities(this, explosionBox);

            for (Entity entity : entities) {
                if (entity instanceof Player) {
                    Player player = (Player) entity;

                    // 3D distance to the blast
                    double distance = player.position().distanceTo(pos);

                    // TIERED DAMAGE CURVE
                    // 0-17 blocks:   40 HP (Full)
                    // 17-20 blocks:  30 HP (High)
                    // 20-22 blocks:  20 HP (Med)
                    // 22-24 blocks:  12 HP (Low)
                    // 24-25 blocks:   6 HP (Graze/Edge)
                    // > 25 blocks:    0 HP

                    float maxExplosionDamage = 0.0f;

                    // Players take fixed tiers by 3D distance, not a smooth falloff.
                    if (distance <= 17.0) {
                        maxExplosionDamage = 40.0f;
                    } else if (distance <= 20.0) {
                        maxExplosionDamage = 30.0f;
                    } else if (distance <= 22.0) {
                        maxExplosionDamage = 20.0f;
                    } else if (distance <= 24.0) {
                        maxExplosionDamage = 12.0f;
                    } else if (distance <= EXPLOSION_RADIUS) {
                        maxExplosionDamage = 6.0f;
                    }

                    if (maxExplosionDamage > 0) {
                        // Explosion damage attributed to the drone and its owner
                        DamageSource explosionSource;
                        if (owner instanceof LivingEntity) {
                            explosionSource = player.damageSources().explosion(this, (LivingEntity) owner);
                        } else {
                            explosionSource = player.damageSources().explosion(this, null);
                        }

                        // Apply calculated damage
                        player.hurt(explosionSource, maxExplosionDamage);

                        // ADDITIONAL EFFECT: Knockback
                        Vec3 knockDir = player.position().subtract(pos).normalize();
                        // Knockback falls linearly to 0 at 25 blocks: 1.5 at 10 blocks. Vertical
                        // push is 60% of that.
                        double knockbackMultiplier = Math.max(0, 1.0 - (distance / EXPLOSION_RADIUS)) * 2.5;
                        player.push(knockDir.x * knockbackMultiplier, knockDir.y * knockbackMultiplier * 0.6, knockDir.z * knockbackMultiplier);
                        player.hurtMarked = true;
                    }
                } else if (entity instanceof LivingEntity) {
                    LivingEntity living = (LivingEntity)entity;
                    double distance = living.position().distanceTo(pos);
                    if (distance <= EXPLOSION_RADIUS) {
                        // Linear falloff for mobs/villagers
                        double strength = 1.0 - (distance / EXPLOSION_RADIUS);
                        // Mobs take 36 × (1 − d / 25): 36 at the centre, 21.6 at 10 blocks.
                        float vanillaDamage = (float) ((12.0 * strength) * 3.0);
                        DamageSource source = (owner instanceof LivingEntity) ? living.damageSources().explosion(this, (LivingEntity) owner) : living.damageSources().explosion(this, null);
                        living.hurt(source, vanillaDamage);
                        Vec3 kb = living.position().subtract(pos).normalize();
                        double power = strength * 2.0;
                        living.push(kb.x * power, kb.y * power * 0.6, kb.z * power);
                        living.hurtMarked = true;
                    }
                }
            }

            // SBW vehicles in the area
            if (level() instanceof ServerLevel) {
                if (dev.weltedor.skyfront.compat.sbw.SbwCompat.isLoaded())
                    dev.weltedor.skyfront.compat.sbw.SbwVehicles.damageVehiclesAround((ServerLevel) level(), this, owner, pos, SBW_VEHICLE_EXPLOSION_DAMAGE, SBW_VEHICLE_EXPLOSION_RADIUS);
            }

            // Only pass LivingEntity owners (Players/Mobs); others map to null source
            LivingEntity attributionOwner = owner instanceof LivingEntity ? (LivingEntity)owner : null;

            // With custom explosion sounds enabled, the vanilla explosion plays the empty sound.
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> vanillaSound =
                    dev.weltedor.skyfront.config.SkyfrontConfig.areCustomExplosionSoundsEnabled()
                            ? net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(net.minecraft.sounds.SoundEvents.EMPTY)
                            : net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE;

            // A vanilla explosion of power 12 without fire. Blocks are destroyed only when the
            // config allows it.
            level().explode(this,
                damageSources().explosion(this, attributionOwner),
                    null,
                pos.x, pos.y, pos.z,
                EXPLOSION_POWER,
                false,
                dev.weltedor.skyfront.config.SkyfrontConfig.doStrikeDronesBreakBlocks() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE,
                net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                vanillaSound);

            // Debris burst, oriented along the flight direction (or the body's rotation when parked/still).
            if (level() instanceof ServerLevel slDebris) {
                net.minecraft.world.phys.Vec3 kv = getDeltaMovement();
                float yaw, pitch;
                if (isParked() || kv.lengthSqr() <= 1e-4) {
                    yaw = getYRot();
                    pitch = getXRot();
                } else {
                    yaw = (float) Math.toDegrees(Math.atan2(kv.x, kv.z));
                    // Pitch uses −y here, so a descending drone gives a positive debris pitch.
                    pitch = (float) Math.toDegrees(Math.atan2(-kv.y, kv.horizontalDistance()));
                }
                dev.weltedor.skyfront.entity.DebrisEntity.burst(slDebris,
                        isJet() ? dev.weltedor.skyfront.entity.DebrisEntity.Airframe.JET_SHAHED
                                : dev.weltedor.skyfront.entity.DebrisEntity.Airframe.SHAHED,
                        pos,
                        dev.weltedor.skyfront.entity.DebrisEntity.shahedAttitude(yaw, pitch),
                        kv);
            }
        }
        pendingSelfDiscard = true; // intentional terminal removal → broadcast to every client
        this.discard();
    }

    /**
     * Stray server-side discards are ignored; an intentional removal also tells every client
     * to drop the drone.
     */
    @Override
    public void remove(RemovalReason reason) {
        // Server-side DISCARDED without the flag is swallowed and the drone stays. Every other
        // removal reason, unloading included, passes.
        if (reason == RemovalReason.DISCARDED && !pendingSelfDiscard && !level().isClientSide) {
            return;
        }
        if (!level().isClientSide) {
            // Every player is told, not only those in this level.
            dev.weltedor.skyfront.network.NetworkHandler.sendToAllPlayers(
                    new dev.weltedor.skyfront.network.ShahedRemovePacket(getId()));
        }
        super.remove(reason);
    }

    // =====================================================================
    // GETTERS & SAVE/LOAD
    // =====================================================================
    public boolean getIsDiving() { return entityData.get(IS_DIVING); }
    public boolean getIsFalling() { return entityData.get(IS_FALLING); }
    public float getHealthFraction() { return entityData.get(HEALTH_FRACT); }
    /** Current fall roll, interpolated to the render frame. */
    public float getRenderRoll(float partialTick) { return prevRollDeg + (rollDeg - prevRollDeg) * partialTick; }
    public String getDiveMode() { return entityData.get(DIVE_MODE); }
    public double getDiveDistance() { return diveDistance; }
    public double getDiveTransitionDistance() { return diveTransitionDistance; }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        BlockPos pos = entityData.get(TARGET_POS);
        compound.putInt("TargetX", pos.getX());
        compound.putInt("TargetY", pos.getY());
        compound.putInt("TargetZ", pos.getZ());
        compound.putBoolean("IsDiving", isDiving);
        compound.putFloat("DiveProgress", diveProgress);
        compound.putString("DiveMode", entityData.get(DIVE_MODE));
        compound.putDouble("LastDirX", lastDirection.x);
        compound.putDouble("LastDirY", lastDirection.y);
        compound.putDouble("LastDirZ", lastDirection.z);
        compound.putFloat("DroneHealth", droneHealth);
        compound.putBoolean("IsFalling", isFalling);
        compound.putFloat("DestroyRot", destroyRot);
        compound.putFloat("PostFallDamage", postFallDamage);
        compound.putInt("SwerveDir", entityData.get(SWERVE_DIR));
        compound.putInt("LaunchState", entityData.get(LAUNCH_STATE));
        compound.putInt("CruiseAlt", entityData.get(CRUISE_ALT));
        if (takeoffOrigin != null) {
            compound.putDouble("TakeoffX", takeoffOrigin.x);
            compound.putDouble("TakeoffY", takeoffOrigin.y);
            compound.putDouble("TakeoffZ", takeoffOrigin.z);
        }
        if (boundTerminal != null) {
            compound.putIntArray("BoundTerminal", new int[]{ boundTerminal.getX(), boundTerminal.getY(), boundTerminal.getZ() });
        }
        if (launchOrigin != null) {
            compound.putDouble("LaunchOriginX", launchOrigin.x);
            compound.putDouble("LaunchOriginY", launchOrigin.y);
            compound.putDouble("LaunchOriginZ", launchOrigin.z);
        }
        compound.putIntArray("Route", route);
        compound.putInt("RouteIndex", routeIndex);
        compound.putInt("BoosterTicks", boosterTicks);
        compound.putBoolean("TargetGroundResolved", targetGroundResolved);
        compound.putBoolean("FinalLeg", entityData.get(FINAL_LEG));
        compound.putBoolean("OnRail", onRail);
        compound.putFloat("RailPitch", railPitch);
        compound.putDouble("RailRun", railRun);
        if (railStart != null) {
            compound.putDouble("RailStartX", railStart.x);
            compound.putDouble("RailStartY", railStart.y);
            compound.putDouble("RailStartZ", railStart.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        BlockPos targetPos = new BlockPos(compound.getInt("TargetX"), compound.getInt("TargetY"), compound.getInt("TargetZ"));
        entityData.set(TARGET_POS, targetPos);

        isDiving = compound.getBoolean("IsDiving");
        diveProgress = compound.getFloat("DiveProgress");
        String savedMode = compound.getString("DiveMode");
        entityData.set(DIVE_MODE, savedMode);
        // Restores the dive distances, since they are not saved.
        applyDiveMode(savedMode);
        entityData.set(IS_DIVING, isDiving); // sync loaded state to the client

        if (compound.contains("LastDirX")) {
            lastDirection = new Vec3(compound.getDouble("LastDirX"), compound.getDouble("LastDirY"), compound.getDouble("LastDirZ"));
        }

        // Restore health (saves without DroneHealth get -1 = "not yet shot")
        droneHealth = compound.contains("DroneHealth") ? compound.getFloat("DroneHealth") : -1f;
        // The IsFalling flag must agree with the synced IS_FALLING. tickFlight reads the synced
        // one, while hurt and the range check read this field.
        isFalling = compound.getBoolean("IsFalling");
        destroyRot = compound.getFloat("DestroyRot");
        postFallDamage = compound.getFloat("PostFallDamage");
        entityData.set(IS_FALLING, isFalling); // sync loaded falling state to client
        entityData.set(HEALTH_FRACT, droneHealth < 0f ? 1f : Math.max(0f, droneHealth / maxDroneHealth()));
        // A missing entry reads 0; startFalling picks a fresh direction in that case.
        entityData.set(SWERVE_DIR, compound.getInt("SwerveDir"));

        int launchState = compound.getInt("LaunchState");
        entityData.set(LAUNCH_STATE, launchState);
        if (compound.contains("CruiseAlt")) entityData.set(CRUISE_ALT, compound.getInt("CruiseAlt"));
        if (compound.contains("TakeoffX")) {
            takeoffOrigin = new Vec3(compound.getDouble("TakeoffX"), compound.getDouble("TakeoffY"), compound.getDouble("TakeoffZ"));
        }
        if (compound.contains("LaunchOriginX")) {
            launchOrigin = new Vec3(compound.getDouble("LaunchOriginX"), compound.getDouble("LaunchOriginY"), compound.getDouble("LaunchOriginZ"));
        }
        route = compound.getIntArray("Route");
        routeIndex = compound.getInt("RouteIndex");
        if (compound.contains("BoosterTicks")) boosterTicks = compound.getInt("BoosterTicks");
        // Recomputed so a burn that ended before saving doesn't show as lit.
        entityData.set(BOOSTER_LIT, boosterBurning());
        targetGroundResolved = compound.getBoolean("TargetGroundResolved");
        if (compound.contains("FinalLeg")) entityData.set(FINAL_LEG, compound.getBoolean("FinalLeg"));
        if (compound.contains("BoundTerminal")) {
            int[] t = compound.getIntArray("BoundTerminal");
            if (t.length == 3) boundTerminal = new BlockPos(t[0], t[1], t[2]);
        }
        // Block collision only while parked or rolling on the ground; gravity only while parked.
        this.noPhysics = launchState != STATE_PARKED && launchState != STATE_TAKEOFF;
        // Mirrors initParked and launchFromGround: block collision only while parked or rolling,
        // gravity only while parked.
        this.setNoGravity(launchState != STATE_PARKED);
        // Restore the rail state.
        this.onRail = compound.getBoolean("OnRail");
        this.railPitch = compound.getFloat("RailPitch");
        this.railRun = compound.getDouble("RailRun");
        if (compound.contains("RailStartX")) {
            this.railStart = new Vec3(compound.getDouble("RailStartX"), compound.getDouble("RailStartY"), compound.getDouble("RailStartZ"));
        }
        // Rail-seated parked drones override the parked defaults above.
        if (this.onRail && launchState == STATE_PARKED) {
            // Seated on a rail: no collision or gravity.
            noPhysics = true;
            setNoGravity(true);
        }
    }

    public float getDiveProgress() { return diveProgress; }

    // GECKOLIB ANIMATION SYSTEMS
    // Plays the dive animation while diving or falling, the fly loop otherwise.

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
        controllerRegistrar.add(new AnimationController<>(this, "controller", 0, this::predicate));
    }

    private PlayState predicate(AnimationState<ShahedEntity> event) {
        // Parked drones do not animate.
        if (isParked()) return PlayState.STOP;
        // Falling and diving share the dive loop.
        if (entityData.get(IS_FALLING) || entityData.get(IS_DIVING)) {
            event.getController().setAnimation(RawAnimation.begin().thenLoop("animation.shahed.dive"));
        } else {
            event.getController().setAnimation(RawAnimation.begin().thenLoop("animation.shahed.fly"));
        }
        return PlayState.CONTINUE;
    }

    @Override
    public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Send particle effects, forcing delivery to ALL players in the level to bypass visibility culling. */
    private <T extends net.minecraft.core.particles.ParticleOptions> void sendParticlesForced(ServerLevel sl, T type, double x, double y, double z, int count, double spreadX, double spreadY, double spreadZ, double speed) {
        for (ServerPlayer p : sl.players()) {
            // The long-distance flag makes each player receive the particles from far away.
            sl.sendParticles(p, type, true, x, y, z, count, spreadX, spreadY, spreadZ, speed);
        }
    }
}
