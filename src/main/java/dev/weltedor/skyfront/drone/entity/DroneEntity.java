package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.client.ClientLatency;
import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneLinks;
import dev.weltedor.skyfront.drone.DroneLongRange;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.RebJamming;
import dev.weltedor.skyfront.drone.TrackerAccess;
import dev.weltedor.skyfront.drone.network.DroneInputPayload;
import dev.weltedor.skyfront.drone.network.DroneJamPayload;
import dev.weltedor.skyfront.drone.network.DroneStatePayload;
import dev.weltedor.skyfront.drone.network.StopControlPayload;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.entity.DebrisEntity;
import dev.weltedor.skyfront.entity.LauncherEntity;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.util.ChunkLoadHelper;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Base drone: rigid flying physics, gamepad-style pilot control and shared sync/attachment logic.
 */
public class DroneEntity extends Entity {
    /** How far the pilot's control link reaches, in blocks. */
    public double controlRange() {
        return SkyfrontConfig.MAVIC_CONTROL_RANGE.get();
    }

    /** The same, pre-squared: read on every server tick to tear an out-of-range link down. */
    public double controlRangeSqr() {
        double range = controlRange();
        return range * range;
    }

    /** Ticks of flight one full battery allows. */
    public int fullFlightTicks() {
        // The tuning value is cast to whole seconds before scaling, so 30.5 s gives 600 ticks.
        return (int) DroneTuning.get(DroneTuning.Value.MAVIC_FLIGHT_SECONDS) * 20;
    }

    // --- Flight feel (each drone variant fine-tunes these) ---

    /** Thrust acceleration per tick (blocks/tick²). */
    protected float thrust() {
        return AIR_ACCEL;
    }

    /** Optional top speed in blocks/tick (0 = no cap). */
    protected double topSpeed() {
        return 0.0;
    }

    /** The crash threshold in km/h, read from tuning on every check. */
    public double crashSpeedKmh() {
        return DroneTuning.get(DroneTuning.Value.MAVIC_CRASH_SPEED);
    }

    /** The crash threshold in blocks/tick. */
    public double crashSpeed() {
        // One block per tick is 20 blocks per second, which is 72 km/h. A 36 km/h threshold is
        // therefore 0.5 blocks/tick.
        return crashSpeedKmh() / SkyfrontConfig.KMH_PER_BLOCK_TICK;
    }

    /** Approach speed from which entities in the drone's path are checked for a ram. */
    protected double ramSpeed() {
        return crashSpeed();
    }

    /** How far, in blocks, the entity search reaches beyond the swept path. */
    private static final double CLOSING_LEAD = 4.0;

    /** Pilot look sensitivity multiplier. */
    public double lookGearing() {
        return SkyfrontConfig.MAVIC_LOOK_SENSITIVITY.get();
    }

    /** Camera gimbal lag factor. */
    public double gimbalLag() {
        return 0.08;
    }

    /** Whether the control link gets long-range chunk handling: true past a 128-block control range. */
    public boolean needsLongRangeLink() {
        return controlRange() > 128.0;
    }

    /** Whether this drone can carry an attached store at all. */
    protected boolean carriesStores() {
        return true;
    }

    protected boolean canCarry(ItemStack stack) {
        return GrenadeAttachments.isAttachable(stack);
    }

    /** Where an item of this kind sits on the airframe. */
    public GrenadeAttachments.Mount mountFor(ItemStack stack) {
        return GrenadeAttachments.mountOf(stack);
    }

    /** Whether a carried store turns with the airframe's attitude. */
    public boolean storesFollowAttitude() {
        return false;
    }

    /** Whether this drone has a thermal camera. */
    public boolean hasThermalCamera() {
        return false;
    }

    // --- On-screen display ---

    /** Style of the on-screen display drawn over the camera feed. */
    public enum Osd {
        CAMERA,
        BETAFLIGHT,
        INAV,
        BETAFLIGHT_GPS,
        OPENIPC,
        NONE;

        /** Whether this OSD belongs to a flight-controller firmware. */
        public boolean isFlightController() {
            return this == BETAFLIGHT || this == INAV || this == BETAFLIGHT_GPS || this == OPENIPC;
        }
    }

    public Osd osdStyle() {
        return Osd.CAMERA;
    }

    /** Whether the zoom wheel moves this camera. */
    public boolean hasCameraZoom() {
        return true;
    }

    public boolean hasEngineSound() {
        return true;
    }

    // --- Arming (rotor switch) ---

    /** Whether this airframe has a rotor switch that must be armed before flight. */
    public boolean requiresArming() {
        return false;
    }

    /** Whether the rotor switch is engaged. Airframes without one always count as armed. */
    public boolean isArmed() {
        return !requiresArming() || armedSwitch();
    }

    /** The rotor switch: this station's prediction while piloting locally, otherwise the synced value. */
    private boolean armedSwitch() {
        // A pilotArmed of -1 means no local prediction. The piloting client then reads the synced
        // value like any other station.
        return locallyControlled && pilotArmed >= 0 ? pilotArmed == 1 : entityData.get(DATA_ARMED);
    }

    /** Arms or disarms; the server also keeps the flight clock from it. */
    public void setArmed(boolean armed) {
        if (locallyControlled) {
            // Predicted locally; the synced value stays the server's.
            pilotArmed = armed ? 1 : 0;
            return;
        }
        boolean was = entityData.get(DATA_ARMED);
        if (armed && !was) {
            // The flight clock runs from the tick the rotors were armed. The server alone keeps
            // it, since the local path returns above.
            armedAt = level().getGameTime();
        } else if (!armed && was && armedAt >= 0) {
            // Whole seconds are frozen at disarm: armed at tick 1000 and disarmed at 1610 gives 30
            // s.
            stoppedSeconds = (int) ((level().getGameTime() - armedAt) / 20);
            armedAt = -1;
        }
        entityData.set(DATA_ARMED, armed);
    }

    /** Seconds the rotors have been turning this flight. */
    public int flightSeconds() {
        if (armedAt >= 0 && entityData.get(DATA_ARMED)) {
            return (int) Math.max(0, (level().getGameTime() - armedAt) / 20);
        }
        return stoppedSeconds;
    }

    /** Whether the rotors were armed within the last two seconds. */
    public boolean justArmed() {
        // Two seconds is 40 ticks.
        return armedAt >= 0 && level().getGameTime() - armedAt < 40;
    }

    /** Where the current link was established; set on the first link or when taken over on the ground. */
    @Nullable
    private Vec3 linkHome;

    @Nullable
    public Vec3 linkHome() {
        return linkHome;
    }

    // --- Camera ---

    /** Thermal view toggle. */
    private boolean thermalCamera;

    public boolean thermalCamera() {
        return thermalCamera;
    }

    /** Only takes effect on drones that have a thermal camera. */
    public void setThermalCamera(boolean on) {
        thermalCamera = on && hasThermalCamera();
    }

    private long armedAt = -1;

    /** Flight time frozen at disarm. */
    private int stoppedSeconds;

    // --- Inertial flight constants ---

    /** Gimbal pitch limits, in degrees. */
    public static final float MIN_PITCH = -25.0F;

    public static final float MAX_PITCH = 90.0F;

    /** Thrust acceleration (blocks/tick²). */
    private static final float AIR_ACCEL = 0.026F;

    /** Horizontal drag per tick (horizontal velocity kept = this each tick). */
    protected static final float AIR_FRICTION = 0.91F;

    /** Vertical drag per tick. */
    private static final float VERTICAL_FRICTION = 0.98F;

    /** Axis input magnitude while a key is held. */
    private static final float INPUT_PEAK = 1.5F;

    /** Per-tick decay of an axis input with no key held. */
    private static final float INPUT_DECAY = 0.3F;

    /** Keys-held boost: an axis receiving input applies friction closer to 1, so it keeps almost all its momentum. */
    protected static final float HORIZONTAL_BOOST = 1.05F;

    private static final float HORIZONTAL_HOLD = 0.95F;

    private static final float VERTICAL_BOOST = 0.99F;

    private static final float VERTICAL_HOLD = 0.87F;

    /** Maximum descent speed of the battery-out autoland. */
    private static final double AUTOLAND_SPEED = 0.1;

    /** Per-tick descent acceleration of the autoland. */
    private static final double AUTOLAND_EASE = 0.012;

    /** Per-tick horizontal retention during the autoland. */
    private static final double AUTOLAND_DRAG = 0.93;

    /** Lateral grip of the airframe on the ground against its own momentum. */
    private static final double GROUND_FRICTION = 0.82;

    /** Horizontal speed below which a grounded skid stops (blocks/tick). */
    private static final double SKID_STOP_SPEED = 0.02;

    // --- Visual tilt ---
    public float minPitch() {
        return MIN_PITCH;
    }

    public float maxPitch() {
        return MAX_PITCH;
    }

    /** Visual body pitch; level by default. */
    public float bodyPitch(float partialTick) {
        return 0.0f;
    }

    public float bodyRoll(float partialTick) {
        return 0.0f;
    }

    // --- Synced data ---
    private static final EntityDataAccessor<Optional<UUID>> DATA_CONTROLLER =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Float> DATA_CHARGE =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    /** Carried store; empty when none. */
    private static final EntityDataAccessor<ItemStack> DATA_ATTACHMENT =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.ITEM_STACK);
    /** Knocked out of the sky and falling. */
    private static final EntityDataAccessor<Boolean> DATA_WRECKED =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);
    /** Fell into water: broken and sinking. */
    private static final EntityDataAccessor<Boolean> DATA_DROWNED =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);
    /** Input load, 0 to 1, synced for observers; quantised to sixteenths before it goes out. */
    private static final EntityDataAccessor<Float> DATA_LOAD =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    /** The rotor switch. */
    private static final EntityDataAccessor<Boolean> DATA_ARMED =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);

    // --- Pilot control ---
    /** Whether this station is the one flying the drone. */
    public boolean locallyControlled;

    // --- Input-sequencing queue state ---
    /** Inputs received but not yet flown; capped at {@link #MAX_QUEUED_INPUTS}, dropping the oldest. */
    private final ArrayDeque<PilotInput> inputQueue = new ArrayDeque<>();
    /** Latest input flown, repeated while the link is silent. */
    private PilotInput lastInput = PilotInput.NEUTRAL;
    private int lastInputSeq = -1;
    /** Highest seq accepted; {@code Integer.MIN_VALUE} until the first packet arrives. */
    private int receivedSeq = Integer.MIN_VALUE;
    /** Wall-clock time of the last real input packet. */
    private long lastInputNanos = System.nanoTime();
    /** Guessed inputs flown ahead of the real ones; real inputs that arrive later are skipped for them. */
    private int owedInputs;
    /** Ticks of input the server may still fly, refilled by real time elapsed. */
    private double inputCredit = INPUT_CREDIT_START;

    /** When the credit last refilled. */
    private long creditClock;
    /** Ticks since the last real packet. */
    private int inputSilence;
    private int simTick;
    private boolean simulatedThisTick;
    /** Silence, in ticks, after which the held input is released to neutral. */
    private static final int INPUT_SILENCE_LIMIT = 20;
    /** Silence, in ticks, after which the link is dropped. */
    private static final int LINK_SILENCE_TICKS = 100;
    /** Silence, in ticks, before the last input starts being repeated. */
    private static final int STALL_TOLERANCE_TICKS = 4;
    /** Cap on queued inputs. */
    private static final int MAX_QUEUED_INPUTS = 40;
    /** Inputs flown per server tick at most. */
    private static final int MAX_INPUTS_PER_TICK = 40;
    /** Credit a fresh link starts with. */
    private static final double INPUT_CREDIT_START = 4.0;

    /** The credit's ceiling. */
    private static final double MAX_INPUT_CREDIT = 40.0;

    /** The credit's refill rate: one credit per nominal tick of real time. */
    private static final double NANOS_PER_TICK = 1_000_000_000.0 / 20;

    /** Cap on how many guessed inputs may be owed at once. */
    private static final int MAX_OWED_INPUTS = 100;
    /** Largest yaw step, in degrees, one gimbal update may make. */
    private static final float MAX_GIMBAL_STEP = 170.0F;
    // Analog stick state for the current step.
    private float stickRoll;
    private float stickPitch;
    private float stickYaw;
    private float stickThrottle;
    private static final int NO_ORDER = Integer.MIN_VALUE;

    /** Buffer a newly received input, ignoring stale sequence numbers and dropping the oldest past the cap. */
    public void acceptPilotInput(PilotInput input) {
        // Duplicates and anything at or below the highest seq accepted are ignored, so a resent
        // packet is never flown twice.
        if (input.seq() <= receivedSeq) {
            return;
        }
        receivedSeq = input.seq();
        inputQueue.addLast(input.sanitized());
        // Each dropped input still counts as flown for the acknowledgement. Like a real input
        // arriving late in flyQueuedInputs, it pays back one owed guess.
        while (inputQueue.size() > MAX_QUEUED_INPUTS) {
            PilotInput dropped = inputQueue.pollFirst();
            lastInput = dropped;
            lastInputSeq = dropped.seq();
            if (owedInputs > 0) {
                owedInputs--;
            }
        }
        inputSilence = 0;
        lastInputNanos = System.nanoTime();
    }

    /** Highest input sequence acknowledged as flown, counting guessed inputs still owed. */
    public int linkAckSeq() {
        // Guessed inputs stand in for sequence numbers the pilot has not sent yet, so they count
        // as flown. Example: last real seq 50 with 3 owed acknowledges 53. Before any input has
        // been flown the result is -1.
        return lastInputSeq < 0 ? -1 : lastInputSeq + owedInputs;
    }

    /** Execute one pilot input. */
    public void flyPilotStep(PilotInput input) {
        // Input bits: 1 forward, 2 back, 4 left, 8 right, 16 up, 32 down, 64 arm switch sent, 128 armed.
        if (input.holds(DroneInputPayload.ARM_SET) && requiresArming() && !isWrecked()) {
            boolean wanted = input.holds(DroneInputPayload.ARM_ON);
            if (armedSwitch() != wanted) {
                setArmed(wanted);
            }
        }
        // The battery drains only while airborne.
        if (!isGrounded()) {
            drainCharge();
        }
        setSticks(input.roll(), input.pitch(), input.yaw(), input.throttle());
        if (!flownOnSticks() && input.hasGimbal()) {
            setGimbal(input.gimbalYaw(), input.gimbalPitch());
        }
        applyControlInput(
                input.holds(DroneInputPayload.FORWARD), input.holds(DroneInputPayload.BACKWARD),
                input.holds(DroneInputPayload.LEFT), input.holds(DroneInputPayload.RIGHT),
                input.holds(DroneInputPayload.UP), input.holds(DroneInputPayload.DOWN));
    }

    /** Whether the drone is flown from here or has any controller. */
    protected boolean isPiloted() {
        return locallyControlled || isControlled();
    }

    /** Whether the body turns on the sticks rather than following the gimbal. */
    public boolean flownOnSticks() {
        return false;
    }

    public void setGimbal(float yaw, float pitch) {
        // Turn at most MAX_GIMBAL_STEP degrees in one update.
        float step = Mth.wrapDegrees(yaw - getYRot());
        // The difference is wrapped first, so a target of -190° from 0° is a 170° step. Anything
        // over 170° moves 170° toward it.
        if (Math.abs(step) <= MAX_GIMBAL_STEP) {
            setYRot(yaw);
        } else {
            setYRot(getYRot() + Math.copySign(MAX_GIMBAL_STEP, step));
        }
        setXRot(Mth.clamp(pitch, minPitch(), maxPitch()));
    }

    /** Latch the four flight channels for this tick, clamped to their transmitter range. */
    public void setSticks(float roll, float pitch, float yaw, float throttle) {
        stickRoll = Mth.clamp(roll, -1f, 1f);
        stickPitch = Mth.clamp(pitch, -1f, 1f);
        stickYaw = Mth.clamp(yaw, -1f, 1f);
        stickThrottle = Mth.clamp(throttle, 0f, 1f);
    }

    protected float stickRoll() {
        return stickRoll;
    }

    protected float stickPitch() {
        return stickPitch;
    }

    protected float stickYaw() {
        return stickYaw;
    }

    protected float stickThrottle() {
        return stickThrottle;
    }

    /** The throttle channel, 0 to 1. */
    public float throttleStick() {
        return stickThrottle;
    }

    protected void releaseSticks() {
        stickRoll = 0f;
        stickPitch = 0f;
        stickYaw = 0f;
        stickThrottle = 0f;
    }

    /** Drop buffered inputs and reset the repeat/seq bookkeeping. */
    private void resetPilotQueue() {
        inputQueue.clear();
        lastInput = PilotInput.NEUTRAL;
        lastInputSeq = -1;
        receivedSeq = Integer.MIN_VALUE;
        lastInputNanos = System.nanoTime();
        owedInputs = 0;
        inputCredit = INPUT_CREDIT_START;
        creditClock = 0L;
        inputSilence = 0;
        dropAtSeq = Integer.MIN_VALUE;
        destructAtSeq = Integer.MIN_VALUE;
    }

    /** Pending drop and self-destruct orders, carried out once the input they were issued at has been flown. */
    private int dropAtSeq = Integer.MIN_VALUE;

    private int destructAtSeq = Integer.MIN_VALUE;

    /** Set while flight is being replayed; suppresses ram checks and movement sounds. */
    private boolean replaying;

    /** Speed of the last collision, in blocks/tick. */
    public float lastCollisionSpeed;

    @Nullable
    public Entity lastRammed;

    /** Queue a store drop at the given input sequence. */
    public void orderDrop(ServerPlayer pilot, int seq) {
        dropAtSeq = orderSeq(seq);
        carryOutOrders(pilot);
    }

    public void orderSelfDestruct(ServerPlayer pilot, int seq) {
        destructAtSeq = orderSeq(seq);
        carryOutOrders(pilot);
    }

    /**
     * Turn "now" into a serving seq, clamped to what has actually been heard so an order never waits
     * on an input still in flight.
     */
    private int orderSeq(int seq) {
        // When nothing has been heard yet, the order gets -1. That is not above linkAckSeq()'s -1
        // for an unflown link, so such an order fires at once.
        return receivedSeq == Integer.MIN_VALUE ? -1 : Math.min(seq, receivedSeq);
    }

    /** Carry out any order whose sequence has been flown; false when the drone was removed by it. */
    private boolean carryOutOrders(@Nullable ServerPlayer pilot) {
        if (dropAtSeq == Integer.MIN_VALUE && destructAtSeq == Integer.MIN_VALUE) {
            return true;
        }
        int reached = linkAckSeq();
        // The drop is checked before the self-destruct, so a store due in the same step leaves the
        // drone before a variant's self-destruct runs.
        if (dropAtSeq != Integer.MIN_VALUE && dropAtSeq <= reached) {
            dropAtSeq = Integer.MIN_VALUE;
            if (pilot != null) {
                releaseStore(pilot);
            }
        }
        if (destructAtSeq != Integer.MIN_VALUE && destructAtSeq <= reached) {
            destructAtSeq = Integer.MIN_VALUE;
            selfDestruct(pilot);
            // A variant may survive its own self-destruct; only a removed drone stops the tick.
            return !isRemoved();
        }
        return true;
    }

    /** Self-destruct hook for variants; does nothing by default. */
    public void selfDestruct(@Nullable Entity by) {}

    /** Drop the carried store below the drone. */
    private void releaseStore(ServerPlayer pilot) {
        ItemStack attachment = getAttachment();
        if (!GrenadeAttachments.isDroppable(attachment) || !(level() instanceof ServerLevel level)) {
            return;
        }
        setAttachment(ItemStack.EMPTY);
        boolean released = false;
        try {
            released = GrenadeAttachments.release(level, pilot, attachment,
                    grenadeDropPoint(), getDeltaMovement());
        } catch (Throwable failure) {
            // A failing release must not take the tick down; the item is dropped instead.
            DroneMod.LOGGER.error("Could not release {} from the drone",
                    BuiltInRegistries.ITEM.getKey(attachment.getItem()), failure);
        }
        if (!released) {
            spawnAtLocation(attachment);
        }
    }

    /** Copy the simulated flight state, for prediction and reconciliation. */
    public void captureFlightState(DroneFlightState out) {
        out.x = getX();
        out.y = getY();
        out.z = getZ();
        Vec3 velocity = getDeltaMovement();
        out.vx = velocity.x;
        out.vy = velocity.y;
        out.vz = velocity.z;
        out.yRot = getYRot();
        out.xRot = getXRot();
        out.inputSideways = inputSideways;
        out.inputVertical = inputVertical;
        out.inputForward = inputForward;
        out.charge = getCharge();
        out.armed = armedSwitch();
        out.airframe = false;
    }

    public void restoreFlightState(DroneFlightState state) {
        setPos(state.x, state.y, state.z);
        setDeltaMovement(state.vx, state.vy, state.vz);
        setYRot(state.yRot);
        setXRot(state.xRot);
        inputSideways = state.inputSideways;
        inputVertical = state.inputVertical;
        inputForward = state.inputForward;
        // Charge and the rotor switch are written only when they differ.
        if (getCharge() != state.charge) {
            setCharge(state.charge);
        }
        if (armedSwitch() != state.armed) {
            setArmed(state.armed);
        }
    }

    /** A series of frames is being replayed rather than flown live: flown, but mute. */
    public void setReplaying(boolean replaying) {
        this.replaying = replaying;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        // A replay makes no movement sounds.
        return replaying ? MovementEmission.NONE : super.getMovementEmission();
    }

    /** Make the previous-tick position and rotation agree with the current ones. */
    public void settleInterpolation() {
        // This leaves no previous-tick gap after a state restore or replay, so rendering does not
        // interpolate across the jump.
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** Remember that the predicted body crashed, and what it rammed. */
    public void notePredictedImpact() {
        if (lastCollisionSpeed * SkyfrontConfig.KMH_PER_BLOCK_TICK >= crashSpeedKmh()) {
            impactPredicted = true;
            predictedRamId = lastRammed != null ? lastRammed.getId() : -1;
        }
    }

    /** An entity in the drone's path and the fraction of the move at which it is reached. */
    protected record Ram(Entity entity, double contact) {}

    /**
     * The nearest entity along this body's path this tick, and where the body meets it. The hull is
     * swept rather than tested at its end points. On the locally piloted client the search widens and
     * other entities are led by the packet age, since what is seen of them is that far behind.
     */
    @Nullable
    private Ram entityInTheWay(Vec3 from, Vec3 travel) {
        AABB start = getBoundingBox().move(from.x - getX(), from.y - getY(), from.z - getZ());
        double oneWay = level().isClientSide && locallyControlled && !replaying
                ? ClientLatency.packetAgeTicks()
                : 0.0;
        // The search box is widened by 8 blocks per tick of packet age. At 2 ticks of age it
        // reaches 4 + 0.1 + 16 = 20.1 blocks beyond the swept path.
        AABB path = start.expandTowards(travel).inflate(CLOSING_LEAD + 0.1 + oneWay * LEAD_REACH_PER_TICK);
        Ram closest = null;
        for (Entity other : level().getEntities(this, path, this::isSolidToDrone)) {
            Vec3 closing = travel.subtract(other.getDeltaMovement());
            AABB hull = other.getBoundingBox().inflate(0.1);
            if (oneWay > 0.0) {
                // On the piloting client, other entities are shown late by the packet age, so
                // their hull is moved ahead along their velocity before the sweep.
                hull = hull.move(other.getDeltaMovement().scale(leadTicks(other, oneWay)));
            }
            double contact = sweptContact(start, closing, hull);
            // Also test against the distance the entity actually covered since its last tick.
            Vec3 stride = new Vec3(other.getX() - other.xo, other.getY() - other.yo, other.getZ() - other.zo);
            // A drone that flew several steps in its last server tick covered several steps of
            // distance. Dividing by the step count gives one step's stride, to match this
            // single-step sweep.
            if (other instanceof DroneEntity drone && drone.stepsLastTick > 1) {
                stride = stride.scale(1.0 / drone.stepsLastTick);
            }
            if (stride.lengthSqr() > 1.0e-6) {
                double fromStart = sweptContact(start, travel.subtract(stride),
                        hull.move(stride.scale(-1.0)));
                if (fromStart >= 0.0 && (contact < 0.0 || fromStart < contact)) {
                    contact = fromStart;
                }
            }
            if (contact >= 0.0 && (closest == null || contact < closest.contact())) {
                closest = new Ram(other, contact);
            }
        }
        return closest;
    }

    /** Simulation steps flown in the last server tick. */
    private int stepsLastTick = 1;
    private static final double LEAD_REACH_PER_TICK = 8.0;

    /** Ticks an entity is led by to cover the packet age, depending on how its position reaches us. */
    private static double leadTicks(Entity other, double oneWay) {
        if (other instanceof ShahedEntity) {
            // A Shahed is led by one packet age only.
            return oneWay;
        }
        if (other instanceof DroneEntity watched && !Double.isNaN(watched.playbackTick)) {
            // A drone played back from snapshots is also shown its playback delay behind the
            // stream, so that delay is added to the lead.
            return 2.0 * oneWay + watched.playbackDelay;
        }
        return 2.0 * oneWay;
    }

    /**
     * The fraction of one move along {@code travel} at which {@code self} first touches
     * {@code other}, or {@code -1} where it does not touch at all inside the move.
     */
    private static double sweptContact(AABB self, Vec3 travel, AABB other) {
        // Slab test run on each axis in turn. The contact fraction is the latest entry and the
        // miss test uses the earliest exit. Example: self spans x 0..1, other spans x 3..4,
        // travel.x is 4. Entry is (3-1)/4 = 0.5 and exit is (4-0)/4 = 1. Boxes that already
        // overlap give 0, because entry starts at 0.
        double entry = 0.0;
        double exit = 1.0;
        double[][] axes = {
            {travel.x, self.minX, self.maxX, other.minX, other.maxX},
            {travel.y, self.minY, self.maxY, other.minY, other.maxY},
            {travel.z, self.minZ, self.maxZ, other.minZ, other.maxZ}
        };
        for (double[] axis : axes) {
            double d = axis[0];
            double smin = axis[1]; double smax = axis[2];
            double omin = axis[3]; double omax = axis[4];
            // With no motion on this axis the boxes must strictly overlap here. Faces that only
            // touch count as a miss.
            if (d == 0.0) {
                if (smax <= omin || smin >= omax) {
                    return -1.0;
                }
                continue;
            }
            double enters = (omin - smax) / d;
            double leaves = (omax - smin) / d;
            // Taking min and max of the two times handles negative travel, where "enters" and
            // "leaves" swap places.
            entry = Math.max(entry, Math.min(enters, leaves));
            exit = Math.min(exit, Math.max(enters, leaves));
        }
        // Exit never exceeds 1, so a returned contact always lies within 0..1 of this move.
        return entry <= exit ? entry : -1.0;
    }

    private boolean isSolidToDrone(Entity other) {
        if (other.isRemoved()) {
            return false;
        }
        if (other instanceof DroneEntity drone) {
            // Other drones only count when they fly as an intact aircraft.
            return drone instanceof InterceptorDroneEntity aircraft && aircraft.fliesAsAircraft() && !aircraft.isWrecked();
        }
        if (other instanceof Player player && player.isSpectator()) {
            return false;
        }
        if (other instanceof DebrisEntity) {
            return false;
        }
        if (other instanceof LauncherEntity) {
            return false;
        }
        if (other instanceof DroneStandEntity) {
            return false;
        }
        return other.canBeCollidedWith() || other.isPickable();
    }

    private float health = -1.0F;
    private boolean destroyed;
    private float spin;
    /** Wreck roll angle (degrees). */
    private float roll;
    private float rollOld;
    /** Fall curl direction (±1) once knocked out of the sky, 0 otherwise. */
    private int swerve;
    /** Per-axis input magnitudes in this drone's frame (sideways, vertical, forward); smoothly ramped. */
    protected float inputSideways;
    protected float inputVertical;
    protected float inputForward;
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;
    private double lerpXRot;
    private int rotSteps;
    /** Offset still to be walked off toward the last tracked position. */
    private Vec3 observerCorrection = Vec3.ZERO;

    /** Ticks since the last tracker position or motion update. */
    private int trackerSilence;

    // --- Proxy playback (the client flight buffer) ---
    /** One authoritative frame of the drone, stamped with the server tick it was flown on. */
    private record Snapshot(int simTick, double x, double y, double z, double vx, double vy, double vz,
            float yRot, float xRot, Quaternionf attitude) {}

    private final ArrayDeque<Snapshot> snapshots = new ArrayDeque<>();

    /** The server tick currently on screen; NaN until something has been played. */
    private double playbackTick = Double.NaN;

    /** How far behind the newest snapshot playback runs, in server ticks. Adapted to the stream. */
    private double playbackDelay = SNAPSHOT_DELAY_START;

    /** Ticks since a snapshot arrived. */
    private int ticksSinceSnapshot = Integer.MAX_VALUE / 2;

    /** Ticks played without running past the newest snapshot. */
    private int steadyTicks;
    /** Client ticks counted while observing. */
    private int observerClock;

    /** Server ticks per client tick, measured from the stream itself and smoothed. */
    private double streamRate = 1.0;

    /** The snapshot tick the rate was last measured from, and the client tick it arrived on. */
    private int rateFromSim = Integer.MIN_VALUE;
    private int rateFromClock;

    /** Smoothed server ticks between arriving snapshots. */
    private double snapshotSpacing = 1.0;

    /** Offset left by a playback restart, walked off over a few ticks. */
    private Vec3 playbackCorrection = Vec3.ZERO;

    /** The attitude of the snapshot currently played, or null when not playing. */
    @Nullable
    protected Quaternionf playedAttitude;

    /** Snapshots kept at most. */
    private static final int SNAPSHOT_BUFFER = 32;
    /** Lower bound, in ticks, on how long the buffer stays usable without a new snapshot. */
    private static final int SNAPSHOT_STALE_TICKS = 10;
    /** Starting playback delay, in server ticks. */
    private static final double SNAPSHOT_DELAY_START = 2.0;
    private static final double SNAPSHOT_DELAY_MIN = 1.5;
    private static final double SNAPSHOT_DELAY_MAX = 6.0;
    /** Playhead drift, in server ticks, past which playback jumps instead of slewing. */
    private static final double SNAPSHOT_RESYNC_TICKS = 8.0;
    /** Largest slew per tick, as a share of the stream rate. */
    private static final double SNAPSHOT_MAX_SKEW = 0.15;
    /** Share of the playhead's offset from its target slewed off each tick. */
    private static final double SNAPSHOT_CATCH_UP = 0.1;
    /** Client ticks the stream rate is measured over. */
    private static final int STREAM_RATE_WINDOW = 10;
    private static final double STREAM_RATE_MIN = 0.05;
    private static final double STREAM_RATE_MAX = 1.5;

    /** Share of the playback correction kept each tick. */
    private static final double PLAYBACK_CORRECTION_KEEP = 0.7;

    /** Server ticks a snapshot is extrapolated past at most. */
    private static final double SNAPSHOT_MAX_GUESS = 3.0;

    /** Steady ticks after which the playback delay shrinks. */
    private static final int SNAPSHOT_STEADY_TICKS = 100;

    /** Whether the predicted body crashed, for the pilot's client to consume. */
    private boolean impactPredicted;

    /** Buffer an authoritative frame for playback on an observing client. */
    public void acceptSnapshot(DroneStatePayload state) {
        if (locallyControlled) {
            return;
        }
        Snapshot newest = snapshots.peekLast();
        // A frame at or below the newest one but within 32 ticks of it is a duplicate or
        // out-of-order arrival and is ignored. One further back starts the buffer over.
        if (newest != null && state.simTick() <= newest.simTick()) {
            // A duplicate or late frame is ignored; one far behind means the tick counter restarted.
            if (state.simTick() >= newest.simTick() - SNAPSHOT_BUFFER) {
                return;
            }
            forgetSnapshots();
        }
        // A stream silent past staleTicks() is dropped before the new frame is buffered, so
        // playback restarts from it.
        if (ticksSinceSnapshot > staleTicks()) {
            forgetSnapshots();
        } else if (!Double.isNaN(playbackTick) && state.simTick() <= playbackTick) {
            // Arrived too late to be played: run further behind the stream.
            playbackDelay = Math.min(maxPlaybackDelay(), playbackDelay + 0.5);
            steadyTicks = 0;
        }
        timeStream(snapshots.peekLast(), state.simTick());
        snapshots.addLast(new Snapshot(state.simTick(), state.x(), state.y(), state.z(), state.vx(), state.vy(),
                state.vz(), state.yRot(), state.xRot(),
                new Quaternionf(state.qx(), state.qy(), state.qz(), state.qw()).normalize()));
        while (snapshots.size() > SNAPSHOT_BUFFER) {
            snapshots.pollFirst();
        }
        ticksSinceSnapshot = 0;
    }

    private void forgetSnapshots() {
        snapshots.clear();
        playbackTick = Double.NaN;
        ticksSinceSnapshot = Integer.MAX_VALUE / 2;
        playbackDelay = Math.max(SNAPSHOT_DELAY_START, minPlaybackDelay());
        steadyTicks = 0;
        rateFromSim = Integer.MIN_VALUE;
    }

    /** Update the measured snapshot spacing and stream rate. */
    private void timeStream(@Nullable Snapshot newest, int simTick) {
        if (newest != null && simTick > newest.simTick()) {
            // Spacing is smoothed, moving 20% toward each new gap. From 1.0, a gap of 3 gives 1.4.
            snapshotSpacing += (simTick - newest.simTick() - snapshotSpacing) * 0.2;
        }
        if (rateFromSim == Integer.MIN_VALUE) {
            rateFromSim = simTick;
            rateFromClock = observerClock;
            return;
        }
        int elapsed = observerClock - rateFromClock;
        if (elapsed >= STREAM_RATE_WINDOW) {
            // This is measured over at least 10 client ticks and clamped to 0.05..1.5 before
            // smoothing halfway. Twenty server ticks over ten client ticks measure 2.0, which
            // counts as 1.5.
            double measured = (double) (simTick - rateFromSim) / elapsed;
            streamRate += (Mth.clamp(measured, STREAM_RATE_MIN, STREAM_RATE_MAX) - streamRate) * 0.5;
            rateFromSim = simTick;
            rateFromClock = observerClock;
        }
    }

    private double minPlaybackDelay() {
        // The delay never drops below one snapshot spacing, so there is normally a later frame to
        // interpolate toward. Spacing 3 gives a minimum of 3.
        return Math.max(SNAPSHOT_DELAY_MIN, snapshotSpacing);
    }

    private double maxPlaybackDelay() {
        // The ceiling is at least 6 ticks and grows with sparse streams. Spacing 3 gives max(6, 7)
        // = 7.
        return Math.max(SNAPSHOT_DELAY_MAX, 2.0 * snapshotSpacing + 1.0);
    }

    /** Ticks without a snapshot after which the buffer is dropped, scaled to the stream's pace. */
    private int staleTicks() {
        // Three snapshot gaps in client ticks, kept within 10..60. Spacing 1 at rate 1 gives 3,
        // raised to 10. Spacing 10 at rate 0.5 gives 60.
        double gap = snapshotSpacing / Math.max(streamRate, STREAM_RATE_MIN);
        return (int) Mth.clamp(Math.ceil(3.0 * gap), SNAPSHOT_STALE_TICKS, 60.0);
    }

    /** Advance the playhead and place the drone at the interpolated (or briefly extrapolated) snapshot. */
    private void playSnapshots() {
        // The buffer must not be empty here. tickObserver calls this only when it holds a
        // snapshot.
        Snapshot newest = snapshots.peekLast();
        Vec3 shownBefore = position();
        // Playback aims to run playbackDelay ticks behind the newest snapshot. Snapshots at 100
        // with delay 2 target tick 98.
        double target = newest.simTick() - playbackDelay;
        boolean restarted = false;
        if (Double.isNaN(playbackTick)) {
            playbackTick = newest.simTick();
            restarted = true;
        } else if (Math.abs(target - playbackTick) > Math.max(SNAPSHOT_RESYNC_TICKS, 2.0 * snapshotSpacing + 2.0)) {
            playbackTick = target;
            restarted = true;
        } else {
            double rate = streamRate;
            // Normal pace is the stream rate, adjusted by a tenth of the offset, capped at 15% of
            // the rate. Rate 1 with the target 5 ticks ahead advances 1.15, not 1.5.
            playbackTick += rate + Mth.clamp((target - playbackTick) * SNAPSHOT_CATCH_UP,
                    -SNAPSHOT_MAX_SKEW * rate, SNAPSHOT_MAX_SKEW * rate);
        }
        // Running past the newest snapshot means extrapolating. That resets the steady count, so
        // the delay does not shrink.
        if (playbackTick > newest.simTick()) {
            steadyTicks = 0;
        } else if (++steadyTicks > SNAPSHOT_STEADY_TICKS) {
            // After 100 steady ticks the delay shrinks by a quarter tick, never below
            // minPlaybackDelay().
            playbackDelay = Math.max(minPlaybackDelay(), playbackDelay - 0.25);
            steadyTicks = 0;
        }
        // Drop snapshots the playhead has fully passed, keeping the one just before it.
        while (snapshots.size() >= 2) {
            Iterator<Snapshot> walk = snapshots.iterator();
            walk.next();
            if (!(walk.next().simTick() <= playbackTick)) {
                break;
            }
            snapshots.pollFirst();
        }
        Iterator<Snapshot> walk = snapshots.iterator();
        Snapshot before = walk.next();
        Snapshot after = walk.hasNext() ? walk.next() : null;
        Quaternionf attitude = new Quaternionf();
        double x;
        double y;
        double z;
        Vec3 velocity;
        float yaw;
        float pitch;
        // This interpolates only when the playhead lies strictly between two snapshots. Otherwise
        // it extrapolates from the earlier one for at most 3 ticks of its velocity.
        if (after != null && !(playbackTick <= before.simTick())) {
            double t = (playbackTick - before.simTick()) / (after.simTick() - before.simTick());
            x = Mth.lerp(t, before.x(), after.x());
            y = Mth.lerp(t, before.y(), after.y());
            z = Mth.lerp(t, before.z(), after.z());
            velocity = new Vec3(Mth.lerp(t, before.vx(), after.vx()), Mth.lerp(t, before.vy(), after.vy()),
                    Mth.lerp(t, before.vz(), after.vz()));
            yaw = Mth.rotLerp((float) t, before.yRot(), after.yRot());
            pitch = Mth.lerp((float) t, before.xRot(), after.xRot());
            before.attitude().slerp(after.attitude(), (float) t, attitude);
        } else {
            double ahead = Mth.clamp(playbackTick - before.simTick(), 0.0, SNAPSHOT_MAX_GUESS);
            x = before.x() + before.vx() * ahead;
            y = before.y() + before.vy() * ahead;
            z = before.z() + before.vz() * ahead;
            velocity = new Vec3(before.vx(), before.vy(), before.vz());
            yaw = before.yRot();
            pitch = before.xRot();
            attitude.set(before.attitude());
        }
        if (restarted) {
            // On a restart, the jump from what was on screen is kept as an offset and eased off,
            // unless it is 24 blocks or more. Then the drone snaps.
            Vec3 gap = shownBefore.subtract(x, y, z);
            playbackCorrection = gap.lengthSqr() < OBSERVER_SNAP_DISTANCE * OBSERVER_SNAP_DISTANCE ? gap : Vec3.ZERO;
        }
        if (playbackCorrection != Vec3.ZERO) {
            x += playbackCorrection.x;
            y += playbackCorrection.y;
            z += playbackCorrection.z;
            // The offset keeps 70% per tick (1 block becomes 0.7, then 0.49) and is dropped once
            // under 0.001 blocks.
            playbackCorrection = playbackCorrection.scale(PLAYBACK_CORRECTION_KEEP);
            if (playbackCorrection.lengthSqr() < 1.0e-6) {
                playbackCorrection = Vec3.ZERO;
            }
        }
        setPos(x, y, z);
        setDeltaMovement(velocity);
        // Yaw is moved by the wrapped difference rather than set outright, so the unwrapped angle
        // stays continuous and render interpolation does not swing the long way round.
        setYRot(getYRot() + Mth.wrapDegrees(yaw - getYRot()));
        setXRot(pitch);
        playedAttitude = attitude.normalize();
    }

    /** The entity the predicted crash rammed, or {@code -1}. */
    private int predictedRamId = -1;
    private static final int RAM_REPORT_LAG_TICKS = 10;
    private static final double RAM_REPORT_MARGIN = 3.0;
    private static final double RAM_REPORT_TARGET_SPEED_CAP = 3.0;
    private static final double RAM_REPORT_SPEED_SHARE = 0.75;

    /** Recent peak approach speed, decaying each tick; a reported ram needs enough of it. */
    private double recentApproach;

    /** Share of the remembered approach kept each tick. */
    private static final double RECENT_APPROACH_KEEP = 0.85;

    /** Correction gap past which an observed drone snaps instead of easing. */
    private static final double OBSERVER_SNAP_DISTANCE = 24.0;
    /** Share of the correction offset applied per tick. */
    private static final double OBSERVER_CORRECTION_SHARE = 0.25;
    /** Ticks the tracked position is led by to make up for packet age. */
    private static final double OBSERVER_PACKET_AGE_TICKS = 2.0;

    /** Ticks without tracker updates after which an observed drone stops extrapolating its velocity. */
    private static final int OBSERVER_SILENCE_TICKS = 6;
    /** Last pilot, kept for kill credit and saved with the drone. */
    @Nullable private UUID lastPilotId;

    /** Who knocked the drone out of the sky, credited when the wreck lands. */
    @Nullable private UUID downedById;

    /** The jam strength last sent to the pilot. */
    private float reportedJam;

    // --- Propeller animation (client; local to each entity, never synced) ---
    /** Blade rate while airborne with charge. */
    static final float PROP_FLYING_RATE = 28.0F;
    /** Blade rate while airborne with an empty battery. */
    private static final float PROP_AUTOLAND_RATE = 11.0F;
    /** Speed easing on spin-up. */
    private static final float PROP_SPIN_UP_STEP = PROP_FLYING_RATE / 6;

    /** Speed easing on spin-down. */
    private static final float PROP_SPIN_DOWN_STEP = PROP_FLYING_RATE / 20;

    private float propRate;
    private float propPhase;
    private float propPhaseOld;

    /** Predicted charge on the piloting client; NaN when there is no prediction. */
    private float pilotCharge = Float.NaN;

    /** Predicted rotor switch on the piloting client: 1 armed, 0 disarmed, -1 no prediction. */
    private int pilotArmed = -1;

    /** Drop the piloting client's predicted charge and switch. */
    public void clearPilotPrediction() {
        pilotArmed = -1;
        pilotCharge = Float.NaN;
    }

    /** Input load: the synced value on observing clients, the live one otherwise. */
    public final float inputLoad() {
        if (level().isClientSide && !locallyControlled) {
            return entityData.get(DATA_LOAD);
        }
        return computeInputLoad();
    }

    /** Magnitude of the axis inputs, normalised against {@link #INPUT_PEAK} and clamped to 0..1. */
    protected float computeInputLoad() {
        // All three axes at a held 1.5 give sqrt(6.75) / 1.5 ≈ 1.73, which is clamped to 1.
        double load = Math.sqrt(inputSideways * inputSideways + inputVertical * inputVertical
                + inputForward * inputForward) / INPUT_PEAK;
        return (float) Mth.clamp(load, 0.0, 1.0);
    }

    /** Sync the input load, quantised to sixteenths so only real changes are sent. */
    private void syncInputLoad() {
        // Quantised to sixteenths: 0.53 becomes round(8.48) / 16 = 0.5, so small jitter does not
        // resync.
        float quantized = Math.round(computeInputLoad() * 16.0F) / 16.0F;
        if (entityData.get(DATA_LOAD) != quantized) {
            entityData.set(DATA_LOAD, quantized);
        }
    }

    public int predictedRamId() {
        return predictedRamId;
    }

    /**
     * The point on {@code target} nearest this drone, if it lies within the distance the two could
     * plausibly have closed while a ram report was in flight; otherwise {@code null}.
     */
    @Nullable
    public Vec3 reportedRamContact(Entity target) {
        if (target != this && isSolidToDrone(target) && target.level() == level()) {
            // Reach grows with both speeds. Example: target speed 0.5 gives 5, drone speed 1 gives
            // 3, plus the 3-block margin, for 11 blocks. Target speed is capped at 3 blocks/tick,
            // so it adds at most 30.
            double reach = Math.min(target.getDeltaMovement().length(), RAM_REPORT_TARGET_SPEED_CAP) * RAM_REPORT_LAG_TICKS
                    + getDeltaMovement().length() * 3.0 + RAM_REPORT_MARGIN;
            AABB hull = target.getBoundingBox();
            Vec3 centre = getBoundingBox().getCenter();
            Vec3 nearest = new Vec3(Mth.clamp(centre.x, hull.minX, hull.maxX),
                    Mth.clamp(centre.y, hull.minY, hull.maxY), Mth.clamp(centre.z, hull.minZ, hull.maxZ));
            return nearest.distanceTo(centre) <= reach ? nearest : null;
        }
        return null;
    }

    /** Accept a ram reported by the pilot's client when it is plausible; the drone crashes into the target. */
    public boolean acceptReportedRam(ServerPlayer pilot, Entity target) {
        if (isControlledBy(pilot) && !isWrecked() && !destroyed) {
            Vec3 nearest = reportedRamContact(target);
            if (nearest == null) {
                return false;
            }
            // A report is accepted only if this drone recently approached at three quarters of ram
            // speed or more. The remembered approach decays by 0.85 per tick: 1.0 becomes 0.85,
            // then 0.7225.
            if (!(recentApproach < ramSpeed() * RAM_REPORT_SPEED_SHARE) && nothingSolidBetween(nearest)) {
                // The drone is placed with its centre height on the contact point, since the
                // position is the bottom of the bounding box.
                setPos(nearest.x, nearest.y - getBbHeight() * 0.5, nearest.z);
                setDeltaMovement(Vec3.ZERO);
                lastRammed = target;
                releaseControl(StopControlPayload.Reason.CRASHED);
                destroyOnImpact(pilot);
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean nothingSolidBetween(Vec3 contact) {
        Vec3 from = getBoundingBox().getCenter();
        BlockHitResult hit = level()
                .clip(new ClipContext(from, contact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit within one block of the contact still passes, so a target standing against a
        // wall can be rammed.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(contact) < 1.0;
    }

    public boolean consumePredictedImpact() {
        boolean predicted = impactPredicted;
        impactPredicted = false;
        return predicted;
    }

    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        // The drone's own flight physics moves it; vanilla gravity would fight it.
        this.setNoGravity(true);
        // Rendered even when its bounding box is outside the view frustum.
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_CONTROLLER, Optional.empty());
        builder.define(DATA_CHARGE, 1.0F);
        builder.define(DATA_ATTACHMENT, ItemStack.EMPTY);
        builder.define(DATA_WRECKED, false);
        builder.define(DATA_DROWNED, false);
        builder.define(DATA_LOAD, 0.0F);
        builder.define(DATA_ARMED, false);
    }

    /** Falling out of the sky or sunk: no longer controllable. */
    public boolean isWrecked() {
        return entityData.get(DATA_WRECKED) || entityData.get(DATA_DROWNED);
    }

    /** Fell into water and is sinking. */
    public boolean isDrowned() {
        return entityData.get(DATA_DROWNED);
    }

    /** Wreck spin (visual only). */
    public float getSpin() {
        return spin;
    }

    /** Interpolated wreck roll angle (degrees). */
    public float getRoll(float partialTick) {
        return Mth.lerp(partialTick, rollOld, roll);
    }

    // --- Attached store ---

    /** The store carried under the body (empty while none is mounted). */
    public ItemStack getAttachment() {
        return entityData.get(DATA_ATTACHMENT);
    }

    public boolean hasAttachment() {
        return !getAttachment().isEmpty();
    }

    /** Mount a store under the body (or clear it with {@link ItemStack#EMPTY}); synced via DATA_ATTACHMENT. */
    public void setAttachment(ItemStack stack) {
        entityData.set(DATA_ATTACHMENT, stack);
    }

    /** Where a dropped store falls from: just under the body, so it doesn't strike the drone. */
    public Vec3 grenadeDropPoint() {
        // One body height plus a small margin below the drone's position.
        return position().add(0.0, -(getBbHeight() + 0.2), 0.0);
    }

    // --- Charge ---

    /** Battery charge, 0 to 1; the piloting client's prediction while it has one. */
    public float getCharge() {
        return locallyControlled && !Float.isNaN(pilotCharge) ? pilotCharge : entityData.get(DATA_CHARGE);
    }

    public void setCharge(float charge) {
        // Charge is clamped to 0..1 on every write, so saved or predicted values outside that
        // range cannot persist.
        float clamped = Mth.clamp(charge, 0.0F, 1.0F);
        if (locallyControlled) {
            // Predicted locally; the synced value stays the server's.
            pilotCharge = clamped;
            return;
        }
        entityData.set(DATA_CHARGE, clamped);
    }

    /** Airborne drain: one full battery over {@link #fullFlightTicks()} ticks, when enabled in tuning. */
    protected void drainCharge() {
        if (!DroneTuning.flag(DroneTuning.Value.BATTERY_DRAIN)) {
            return;
        }
        // Each airborne step takes 1/fullFlightTicks() of the battery. At 12000 ticks that is
        // 1/12000 per step. A zero tick count divides to infinity and the clamp empties the
        // battery.
        setCharge(getCharge() - 1.0F / fullFlightTicks());
    }

    /** Drain the battery for one tick when asked, ending the flight once it is empty. */
    public void tickBattery(boolean draining) {
        if (draining) {
            drainCharge();
            if (getCharge() <= 0) {
                packRanOut();
            }
        }
    }

    /** Tell the pilot the battery is empty and release the link. */
    private void packRanOut() {
        String notice = autolandsWhenFlat()
                ? "message.skyfront.drone.battery_empty"
                : "message.skyfront.drone.battery_dead";
        getControllerId().map(id -> level().getPlayerByUUID(id)).ifPresent(
                pilot -> pilot.displayClientMessage(Component.translatable(notice), true));
        releaseControl(autolandsWhenFlat()
                ? StopControlPayload.Reason.NORMAL
                : StopControlPayload.Reason.BATTERY);
    }

    // --- Control ownership ---

    public Optional<UUID> getControllerId() {
        return entityData.get(DATA_CONTROLLER);
    }

    public boolean isControlledBy(Player player) {
        return getControllerId().filter(id -> id.equals(player.getUUID())).isPresent();
    }

    public boolean isControlled() {
        return getControllerId().isPresent();
    }

    public void setController(@Nullable UUID id) {
        // Remember the pilot so explosions credit the player even after the link ends.
        if (id != null) {
            lastPilotId = id;
            // The link home is set on the first link, or when taken over on the ground.
            if (!level().isClientSide && (linkHome == null || isGrounded())) {
                linkHome = position();
            }
        }
        UUID previous = getControllerId().orElse(null);
        // Every controller change, including a release, also clears the input queue, pending
        // orders and sticks, so nothing carries over to the next pilot.
        thermalCamera = false;
        entityData.set(DATA_CONTROLLER, Optional.ofNullable(id));
        DroneLinks.controllerChanged(this, previous, id);
        resetPilotQueue();
        releaseSticks();
    }

    /** Credit the given entity, or failing that the last pilot. */
    @Nullable
    protected Entity creditFor(@Nullable Entity given) {
        if (given == null && lastPilotId != null) {
            return level().getPlayerByUUID(lastPilotId);
        }
        return given;
    }

    /** Who knocked the drone out of the sky, or the last pilot when unknown. */
    @Nullable
    private Entity downedBy() {
        Entity downer = downedById != null && level() instanceof ServerLevel level
                ? level.getEntity(downedById) : null;
        return creditFor(downer);
    }

    /** Send the jam strength to the pilot every five ticks while there is, or was, any. */
    private void reportJam(ServerPlayer pilot, float jam) {
        // While jam is present it is sent every five ticks. Once it clears, one last zero is sent,
        // because reportedJam is still above zero.
        if ((jam > 0 || reportedJam > 0) && tickCount % 5 == 0
                && pilot.connection.hasChannel(DroneJamPayload.TYPE)) {
            PacketDistributor.sendToPlayer(pilot, new DroneJamPayload(getId(), jam));
            reportedJam = jam;
        }
    }

    /**
     * Called when jamming overpowers the link: control drops, and an analog or digital FPV link
     * goes into its failsafe.
     */
    public void dropJammedLink() {
        // Read before the release clears the link.
        RebJamming.Link link = RebJamming.link(this);
        releaseControl(StopControlPayload.Reason.JAMMED);
        reportedJam = 0;
        if (link == RebJamming.Link.ANALOG || link == RebJamming.Link.DIGITAL_FPV) {
            if (this instanceof InterceptorDroneEntity fpv) {
                fpv.failsafe();
            }
        }
    }

    /** Releases the controller. {@code outOfRange} only chooses the reason sent to the pilot. */
    public void releaseControl(boolean outOfRange) {
        releaseControl(outOfRange
                ? StopControlPayload.Reason.OUT_OF_RANGE
                : StopControlPayload.Reason.NORMAL);
    }

    /** Releases the controller, telling the pilot why. */
    public void releaseControl(StopControlPayload.Reason reason) {
        if (level().isClientSide) {
            return;
        }
        getControllerId().ifPresent(id -> {
            Player player = level().getPlayerByUUID(id);
            // A pilot no longer found still gets the long-range release, with a null player.
            ServerPlayer sp = player instanceof ServerPlayer ok ? ok : null;
            if (sp != null) {
                if (sp.connection.hasChannel(StopControlPayload.TYPE)) {
                    PacketDistributor.sendToPlayer(sp, new StopControlPayload(reason, getX(), getY(), getZ()));
                }
                // A destroyed or crashed drone is unlinked from the pilot's monitor.
                if (reason == StopControlPayload.Reason.DESTROYED
                        || reason == StopControlPayload.Reason.CRASHED) {
                    SbwMonitor.unlinkMatching(sp, this);
                }
            }
            DroneLongRange.release(this, sp);
        });
        // Remembered while the controller is still set.
        DroneLinks.remember(this);
        setController(null);
    }

    // --- Tick: server gate + shared client smoothing ---

    @Override
    public void tick() {
        // The previous position is taken before super.tick(), so interpolation covers everything
        // flown this tick.
        xo = getX();
        yo = getY();
        zo = getZ();
        super.tick();

        // Only the server decides drowning. Clients see it through the synced flag.
        if (!level().isClientSide && !destroyed && !isDrowned() && isInWater()) {
            drown();
        }

        if (isDrowned()) {
            tickDrowning();
            return;
        }
        if (level().isClientSide) {
            tickPropAnimation();
        }
        // The piloting client flies the drone itself; observers only play back what the server sends.
        if (level().isClientSide && locallyControlled) {
            // The piloting client drops any observer playback and smoothing state, so nothing of
            // it applies when control ends.
            playedAttitude = null;
            forgetSnapshots();
            lerpSteps = 0;
            rotSteps = 0;
            wreckSteps = 0;
            observerCorrection = Vec3.ZERO;
            return;
        }
        if (level().isClientSide) {
            clearPilotPrediction();
        }
        if (isWrecked()) {
            tickFalling(); // server flies the fall; the client follows the tracked position.
            return;
        }
        if (level().isClientSide) {
            tickObserver();
            return;
        }
        int simBefore = simTick;
        serverTick();
        // This is at least 1 even when nothing was flown, because other drones divide their stride
        // by it.
        stepsLastTick = Math.max(1, simTick - simBefore);
    }

    // --- Propeller animation ---

    /** Ease the blade rate toward the target and advance the phase. */
    private void tickPropAnimation() {
        propPhaseOld = propPhase;

        float targetRate = propTargetRate();
        if (targetRate > propRate) {
            // Spin-up covers 0 to 28 in six ticks and spin-down takes twenty, so the rotors wind
            // down more slowly than they start.
            propRate = Math.min(propRate + PROP_SPIN_UP_STEP, targetRate);
        } else {
            propRate = Math.max(propRate - PROP_SPIN_DOWN_STEP, targetRate);
        }
        propPhase += propRate / 20.0F;
    }

    /** Full rate while it has charge, a slower rate while gliding empty, still once it is down. */
    public float propTargetRate() {
        boolean airborne = !isRemoved() && !isGrounded();
        if (!airborne) {
            return 0;
        }
        return getCharge() > 0 ? PROP_FLYING_RATE : PROP_AUTOLAND_RATE;
    }

    /** Interpolated blade phase for the given partial tick. */
    public float getPropPhase(float partialTick) {
        return Mth.lerp(partialTick, propPhaseOld, propPhase);
    }

    /** Observer-side update: play buffered snapshots, or else follow the tracker with a bounded correction. */
    private void tickObserver() {
        playedAttitude = null;
        observerClock++;
        if (!snapshots.isEmpty()) {
            // The counter is post-incremented, so the tick a snapshot arrived on counts as 0.
            if (ticksSinceSnapshot++ < staleTicks()) {
                playSnapshots();
                lerpSteps = 0;
                observerCorrection = Vec3.ZERO;
                rotSteps = 0;
                return;
            }
            forgetSnapshots();
        }

        // Extrapolate on the last known velocity until the tracker goes silent.
        Vec3 velocity = ++trackerSilence > OBSERVER_SILENCE_TICKS ? Vec3.ZERO : getDeltaMovement();
        if (lerpSteps > 0) {
            lerpSteps = 0;
            // The tracked position is led by two ticks of velocity to make up for its age before
            // the correction is measured.
            Vec3 target = new Vec3(lerpX, lerpY, lerpZ).add(velocity.scale(OBSERVER_PACKET_AGE_TICKS));
            observerCorrection = target.subtract(position());
            if (observerCorrection.lengthSqr() > OBSERVER_SNAP_DISTANCE * OBSERVER_SNAP_DISTANCE) {
                setPos(target.x, target.y, target.z);
                observerCorrection = Vec3.ZERO;
            }
        }
        if (velocity.lengthSqr() > 1.0e-8 || observerCorrection.lengthSqr() > 1.0e-6) {
            // A quarter of the gap is applied per tick: 4 blocks closes by 1, then by 0.75, and so
            // on.
            Vec3 step = velocity.add(observerCorrection.scale(OBSERVER_CORRECTION_SHARE));
            observerCorrection = observerCorrection.scale(1.0 - OBSERVER_CORRECTION_SHARE);
            setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
        }
        if (rotSteps > 0) {
            // Each step covers the remaining turn divided by the steps left, so the target is
            // reached exactly when rotSteps hits 0.
            float yRot = getYRot() + (float) Mth.wrapDegrees(lerpYRot - getYRot()) / rotSteps;
            float xRot = getXRot() + (float) (lerpXRot - getXRot()) / rotSteps;
            rotSteps--;
            setRot(yRot, xRot);
        }
    }

    /** Keep chunks along the flight loaded, every fourth tick. */
    private void maintainFlightChunks() {
        if (tickCount % 4 != 0) {
            return;
        }
        loadFlightChunks();
    }

    /**
     * Keep the drone's chunk ticking and load ahead along its course; a long-range drone keeps a
     * loaded square around a point ahead of it and preloads further along its heading.
     */
    public void loadFlightChunks() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos current = chunkPosition();
        ChunkLoadHelper.keepTicking(level, current);
        Vec3 motion = getDeltaMovement();
        double speed = motion.horizontalDistance();

        if (needsLongRangeLink()) {
            // The loaded square is centred 60% of the stream radius ahead along the heading. A
            // still drone centres it on itself.
            double lead = DroneLongRange.streamRadius() * 16.0 * 0.6;
            double leadX = speed > 0.001 ? motion.x / speed * lead : 0.0;
            double leadZ = speed > 0.001 ? motion.z / speed * lead : 0.0;
            ChunkPos centre = ChunkLoadHelper.chunkAt(getX() + leadX, getZ() + leadZ);
            int radius = DroneLongRange.loadedRadius();
            // This keeps (2r + 1)² chunks loaded: 25 at radius 2.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    ChunkLoadHelper.keepLoaded(level, new ChunkPos(centre.x + dx, centre.z + dz));
                }
            }

            // Preload along the heading beyond the loaded square.
            if (speed > 0.001) {
                double dirX = motion.x / speed;
                double dirZ = motion.z / speed;
                // Preloading runs from one chunk past the square to the greater of twice that
                // distance or four seconds of flight. At radius 2 that is 48 to 96 blocks.
                double preload = Math.max((radius + 1) * 16.0 * 2.0, speed * 20.0 * 4.0);
                for (double ahead = (radius + 1) * 16.0; ahead <= preload; ahead += 16.0) {
                    ChunkLoadHelper.preloadAhead(level, ChunkLoadHelper.chunkAt(
                            getX() + dirX * ahead, getZ() + dirZ * ahead));
                }
            }
            return;
        }

        if (speed < 0.001) {
            return;
        }
        double dirX = motion.x / speed;
        double dirZ = motion.z / speed;
        // Ticking span: at least three chunks, or two seconds of flight.
        double ticking = Math.max(48.0, speed * 20.0 * 2.0);
        ChunkPos last = current;
        for (double ahead = 16.0; ahead <= ticking; ahead += 16.0) {
            ChunkPos next = ChunkLoadHelper.chunkAt(getX() + dirX * ahead, getZ() + dirZ * ahead);
            if (!next.equals(last)) {
                ChunkLoadHelper.keepTicking(level, next);
                last = next;
            }
        }
        // Further out, up to six seconds of flight, chunks are only preloaded.
        double preload = Math.max(10.0 * 16.0, speed * 20.0 * 6.0);
        // Preloading starts 64 blocks past the ticking span and steps 64 blocks at a time. At 1
        // block/tick it covers only 112, inside the 160 minimum.
        for (double ahead = ticking + 64.0; ahead <= preload; ahead += 64.0) {
            ChunkPos far = ChunkLoadHelper.chunkAt(getX() + dirX * ahead, getZ() + dirZ * ahead);
            ChunkLoadHelper.preloadAhead(level, far);
        }
    }

    /** Authoritative server-side tick: check the link, then fly queued input or drift. */
    private void serverTick() {
        simulatedThisTick = false;

        Optional<UUID> controller = getControllerId();
        ServerPlayer pilot = controller
                .map(id -> level().getPlayerByUUID(id))
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .orElse(null);

        // A controlled drone whose pilot is gone, dead, elsewhere or out of range loses the link.
        if (controller.isPresent() && (pilot == null || pilot.isRemoved() || !pilot.isAlive()
                || pilot.level() != level() || distanceToSqr(pilot) > controlRangeSqr())) {
            releaseControl(true);
            pilot = null;
        } else if (controller.isPresent() && inputSilence > LINK_SILENCE_TICKS) {
            // No input for too long: the link is dropped.
            releaseControl(false);
            pilot = null;
        }

        if (pilot != null && isControlled()) {
            float jam = RebJamming.strength(this);
            if (jam >= 1.0F) {
                dropJammedLink();
                pilot = null;
            } else {
                reportJam(pilot, jam);
            }
        }

        if (tickCount % 10 == 0) {
            DroneLinks.remember(this);
        }

        if (getCharge() <= 0 && isControlled()) {
            packRanOut();
        }

        boolean piloted = isControlled() && pilot != null;
        // While the battery-out autoland runs, queued inputs are not flown, the input load is not
        // re-synced and flight chunks are not maintained. Only the descent is broadcast.
        if (autolandsWhenFlat() && getCharge() <= 0 && !isGrounded()) {
            // Battery out mid-flight: bleed horizontal speed and sink to the ground.
            Vec3 velocity = getDeltaMovement();
            // The descent grows by 0.012 per tick and is capped at 0.1 blocks/tick. From level
            // flight it reaches full sink speed in about nine ticks.
            double descent = Math.max(velocity.y - AUTOLAND_EASE, -AUTOLAND_SPEED);
            setDeltaMovement(velocity.x * AUTOLAND_DRAG, descent, velocity.z * AUTOLAND_DRAG);
            move(MoverType.SELF, getDeltaMovement());
            simTick++;
            simulatedThisTick = true;
            broadcastState();
            return;
        }

        if (piloted) {
            inputSilence++;
            if (!flyQueuedInputs(pilot)) {
                return;
            }
        } else {
            // A parked drone returns before broadcastState. Observers then fall back to the
            // tracker while nothing moves.
            if (isGrounded() && getDeltaMovement().lengthSqr() < 1.0e-6) {
                if (getDeltaMovement() != Vec3.ZERO) {
                    setDeltaMovement(Vec3.ZERO); // parked
                }
                syncInputLoad();
                return;
            }
            // Unpiloted drift flies on neutral sticks.
            if (!flyOneStep(PilotInput.NEUTRAL, null)) {
                return;
            }
        }
        syncInputLoad();
        if (piloted && isControlled()) {
            maintainFlightChunks();
            DroneLongRange.tick(this, pilot);
        }
        broadcastState();
    }

    // --- Input-sequencing service ---

    /** Refill the input credit by the real time elapsed, one credit per nominal tick, up to the cap. */
    private void refillInputCredit() {
        long now = System.nanoTime();
        if (creditClock != 0L) {
            // Elapsed nanoseconds convert at 50 ms per credit: 120 ms adds 2.4 credits, capped at
            // 40. A creditClock of 0 means the clock has not started, so the first call only
            // starts it.
            inputCredit = Math.min(MAX_INPUT_CREDIT, inputCredit + (now - creditClock) / NANOS_PER_TICK);
        }
        creditClock = now;
    }

    /**
     * Fly up to {@link #MAX_INPUTS_PER_TICK} queued inputs as credit allows; when the link is silent,
     * repeat the last input (released after {@link #INPUT_SILENCE_LIMIT} ticks) as a guess. Returns
     * false when the drone was destroyed or removed.
     */
    private boolean flyQueuedInputs(@Nullable ServerPlayer pilot) {
        // This is read before the owed inputs are consumed. Any packet this tick therefore
        // suppresses guessing, even if every input in it was already covered.
        boolean heard = !inputQueue.isEmpty();
        // Real inputs already covered by guesses are consumed without flying them.
        while (owedInputs > 0 && !inputQueue.isEmpty()) {
            PilotInput owed = inputQueue.pollFirst();
            lastInput = owed;
            lastInputSeq = owed.seq();
            owedInputs--;
        }
        if (!carryOutOrders(pilot)) {
            return false;
        }
        refillInputCredit();
        int flown = 0;
        // Credit limits steps to real elapsed time. At 20 credits per second, a burst of 40 queued
        // inputs after a hitch is flown only as far as the time that actually passed allows.
        while (!inputQueue.isEmpty() && flown < MAX_INPUTS_PER_TICK && inputCredit >= 1.0) {
            PilotInput input = inputQueue.pollFirst();
            inputCredit -= 1.0;
            lastInput = input;
            lastInputSeq = input.seq();
            flown++;
            if (!flyOneStep(input, pilot)) {
                return false;
            }
            if (!carryOutOrders(pilot)) {
                return false;
            }
            // Stop catching up once the drone reaches a chunk that is not entity-ticking. The rest
            // stays queued for the next tick.
            if (!keepStepping()) {
                break;
            }
        }
        if (heard) {
            return true;
        }
        double silent = (System.nanoTime() - lastInputNanos) / NANOS_PER_TICK;
        // No input has ever been flown on this link. The drone holds still for 20 ticks of
        // silence, then drifts on neutral sticks.
        if (lastInputSeq < 0) {
            // No input has arrived yet: hold still, then fly neutral once the silence is long.
            if (silent <= INPUT_SILENCE_LIMIT) {
                return true;
            }
            if (!flyOneStep(PilotInput.NEUTRAL, pilot)) {
                return false;
            }
            keepStepping();
            return true;
        }
        // The first four ticks of silence are tolerated without guessing, so ordinary packet
        // jitter does not create owed inputs.
        if (silent <= STALL_TOLERANCE_TICKS) {
            return true;
        }
        if (inputCredit < 1.0) {
            return true;
        }
        // After 20 ticks of silence the repeated input is the released form of the last one,
        // rather than the held keys.
        PilotInput held = silent > INPUT_SILENCE_LIMIT ? lastInput.released() : lastInput;
        // The guess takes the next seq after everything acknowledged, so a real input with that
        // seq arriving later is consumed as owed.
        PilotInput guess = held.withSeq(lastInputSeq + owedInputs + 1);
        inputCredit -= 1.0;
        // Past 100 owed inputs, guesses are still flown but no longer counted, so the
        // acknowledgement stops running ahead.
        if (owedInputs < MAX_OWED_INPUTS) {
            owedInputs++;
        }
        if (!flyOneStep(guess, pilot)) {
            return false;
        }
        if (carryOutOrders(pilot)) {
            keepStepping();
            return true;
        }
        return false;
    }

    private long steppedChunk = Long.MIN_VALUE;

    /** Stick deflection below which a stick counts as centred. */
    private static final float STICK_MOVES = 0.02F;

    /** Axis input per unit of stick deflection. */
    private static final float STICK_FULL = 0.5F;

    /**
     * Keep the drone's current chunk ticking; false when its position is not entity-ticking, which
     * ends this tick's catch-up.
     */
    private boolean keepStepping() {
        // Off the server or once removed, this never halts the catch-up loop.
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return true;
        }
        ChunkPos chunk = chunkPosition();
        // keepTicking is called only when the chunk changes, not on every step.
        if (chunk.toLong() != steppedChunk) {
            steppedChunk = chunk.toLong();
            ChunkLoadHelper.keepTicking(level, chunk);
        }
        return level.isPositionEntityTicking(blockPosition());
    }

    /** Fly one input; a collision at crash speed destroys the drone and returns false. */
    private boolean flyOneStep(PilotInput input, @Nullable ServerPlayer pilot) {
        flyPilotStep(input);
        simTick++;
        simulatedThisTick = true;
        // The km/h comparison uses 72 km/h per block/tick. Credit goes to the given pilot or, when
        // there is none, the last pilot.
        if (lastCollisionSpeed * SkyfrontConfig.KMH_PER_BLOCK_TICK >= crashSpeedKmh()) {
            // Credit the pilot, or failing that the last one.
            Entity credit = creditFor(pilot);
            releaseControl(StopControlPayload.Reason.CRASHED);
            destroyOnImpact(credit);
            return false;
        }
        return true;
    }

    /** Send the simulated state to every tracking player except the pilot. */
    private void broadcastState() {
        if (!simulatedThisTick) {
            return;
        }
        if (level() instanceof ServerLevel level) {
            Vec3 velocity = getDeltaMovement();
            Quaternionfc attitude = linkAttitude();
            DroneStatePayload state = new DroneStatePayload(getId(), simTick,
                    getX(), getY(), getZ(),
                    velocity.x, velocity.y, velocity.z,
                    getYRot(), getXRot(),
                    attitude.x(), attitude.y(), attitude.z(), attitude.w());
            TrackerAccess.Entry tracked = TrackerAccess.tracked(level, getId());
            if (tracked == null) {
                return;
            }
            for (ServerPlayerConnection connection : tracked.skyfront$seenBy()) {
                ServerPlayer watcher = connection.getPlayer();
                // The pilot predicts its own flight, so it is never sent state snapshots.
                if (!isControlledBy(watcher)
                        && watcher.connection.hasChannel(DroneStatePayload.TYPE)) {
                    PacketDistributor.sendToPlayer(watcher, state);
                }
            }
        }
    }

    /** Whether this airframe glides down on its own once its battery is empty. */
    public boolean autolandsWhenFlat() {
        return true;
    }

    /** Whether the motors have stopped: the drone is removed or wrecked. */
    public boolean motorsDead() {
        return isRemoved() || isWrecked();
    }

    /** Whether the body rests on a solid surface, probed just below its bounding box. */
    public boolean isGrounded() {
        AABB box = getBoundingBox();
        // The probe is inset 0.1 on each side and reaches from 0.06 below the feet to 0.01 above
        // them, so side walls do not count as ground.
        AABB probe = new AABB(box.minX + 0.1, box.minY - 0.06, box.minZ + 0.1,
                box.maxX - 0.1, box.minY + 0.01, box.maxZ - 0.1);
        return !level().noCollision(this, probe);
    }

    // --- Controls ---
    public void turnGimbal(double yawDelta, double pitchDelta) {
        float yaw = getYRot() + (float)yawDelta;
        float pitch = Mth.clamp(getXRot() + (float)pitchDelta, minPitch(), maxPitch());
        setYRot(yaw);
        setXRot(pitch);
        // The previous rotation is set too, so a gimbal turn shows at once without interpolation.
        yRotO = yaw;
        xRotO = pitch;
    }

    // --- Server flight control (inertial, gamepad-style, view-relative) ---

    /**
     * Apply one tick of controls and fly. Axis inputs ramp up while held and decay when released;
     * thrust is applied in the drone's facing, then per-axis friction in the drone's frame, capped
     * by the maximum descent speed and the optional top speed.
     */
    public void applyControlInput(boolean forward, boolean backward, boolean left, boolean right, boolean up, boolean down) {
        float wrapped = Mth.wrapDegrees(getYRot());
        // yRotO is shifted by the same amount as the wrap, so a yaw crossing ±180 does not
        // interpolate through a full turn.
        yRotO += wrapped - getYRot();
        setYRot(wrapped);
        // Roll is negated for the sideways axis. The yaw channel drives the vertical axis and
        // pitch drives the forward axis.
        float stickSideways = -stickRoll();
        float stickClimb = stickYaw();
        float stickForward = stickPitch();
        inputSideways = steer(inputSideways, left, right, stickSideways);
        inputVertical = steer(inputVertical, up, down, stickClimb);
        inputForward = steer(inputForward, forward, backward, stickForward);

        boolean grounded = isGrounded();
        // Ground handling runs before thrust, so a landing clears horizontal and downward input
        // before this step's push.
        float touchdownSpeed = grounded ? settleOnGround() : 0.0F;

        boolean sticksOut = Math.abs(stickSideways) > STICK_MOVES || Math.abs(stickForward) > STICK_MOVES
                || stickClimb < -STICK_MOVES;
        // On the ground only climbing counts as throttle. In the air any key or deflected stick
        // does.
        boolean throttled = up || stickClimb > STICK_MOVES
                || !grounded && (forward || backward || left || right || down || sticksOut);
        // Under throttle a slow drone gets a small horizontal push.
        if (throttled && getDeltaMovement().horizontalDistanceSqr() < 1.0) {
            // Horizontal speed under 1 block/tick grows by 4% per throttled tick.
            setDeltaMovement(getDeltaMovement().multiply(1.04, 1.0, 1.04));
        }
        // Inputs are doubled before thrust. A held key (1.5) gives 3, which vanilla moveRelative
        // normalises down to full thrust. A stick input of 0.25 gives 0.5, which stays below it.
        moveRelative(thrust(), new Vec3(2.0F * inputSideways, 2.0F * inputVertical, 2.0F * inputForward));
        Vec3 approach = getDeltaMovement();
        Vec3 from = position();
        recordImpact(from, approach, touchdownSpeed);

        // Friction is applied in the drone's own facing frame (local side / forward); y stays global.
        double yawRad = getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin((float) yawRad);
        double cos = Mth.cos((float) yawRad);
        Vec3 velocity = getDeltaMovement();
        // Velocity is rotated into the drone's frame so that each axis gets its own friction. It
        // is rotated back below.
        double localSide = velocity.x * cos + velocity.z * sin;
        double localForward = -velocity.x * sin + velocity.z * cos;
        // Horizontal retention is 0.91 × 1.05 = 0.9555 with input along the motion, and 0.91 ×
        // 0.95 = 0.8645 otherwise.
        localSide = axisFriction(localSide, inputSideways, AIR_FRICTION, HORIZONTAL_BOOST, HORIZONTAL_HOLD);
        localForward = axisFriction(localForward, inputForward, AIR_FRICTION, HORIZONTAL_BOOST, HORIZONTAL_HOLD);
        // Vertical retention is 0.98 × 0.99 = 0.9702 while boosting and 0.98 × 0.87 = 0.8526
        // otherwise.
        double localUp = axisFriction(velocity.y, inputVertical, VERTICAL_FRICTION, VERTICAL_BOOST, VERTICAL_HOLD);
        // The tuning value is in km/h: 36 km/h caps descent at 0.5 blocks/tick.
        double maxDescent = DroneTuning.get(DroneTuning.Value.MAVIC_MAX_DESCENT_SPEED) / SkyfrontConfig.KMH_PER_BLOCK_TICK;
        if (localUp < -maxDescent) {
            localUp = -maxDescent;
        }
        // Optional speed ceiling: scaling the horizontal plane keeps the heading.
        double cap = topSpeed();
        if (cap > 0) {
            double horizontal = Math.sqrt(localSide * localSide + localForward * localForward);
            // Both horizontal components are scaled together, so the heading is kept and only the
            // speed drops.
            if (horizontal > cap) {
                double scale = cap / horizontal;
                localSide *= scale;
                localForward *= scale;
            }
            if (localUp > cap) {
                localUp = cap;
            }
        }
        Vec3 newVelocity = new Vec3(
                localSide * cos - localForward * sin,
                localUp,
                localForward * cos + localSide * sin);
        // Residual speed under about 0.0003 blocks/tick is zeroed, so a drone at rest comes fully
        // to rest.
        if (newVelocity.lengthSqr() < 1.0e-7) {
            newVelocity = Vec3.ZERO;
        }
        setDeltaMovement(newVelocity);
    }

    /**
     * On the ground: clear horizontal and downward input, skid to a stop and return the speed the
     * body touched down at.
     */
    protected float settleOnGround() {
        float touchdownSpeed = (float) getDeltaMovement().length();
        inputSideways = 0f;
        inputForward = 0f;
        if (inputVertical < 0) {
            inputVertical = 0;
        }
        Vec3 landing = getDeltaMovement();
        // The ground keeps 82% of horizontal speed per tick, and the skid stops once under 0.02
        // blocks/tick.
        double skidX = landing.x * GROUND_FRICTION;
        double skidZ = landing.z * GROUND_FRICTION;
        if (skidX * skidX + skidZ * skidZ < SKID_STOP_SPEED * SKID_STOP_SPEED) {
            skidX = 0;
            skidZ = 0;
        }
        // Upward motion survives a landing so a climb can lift off. Downward motion is cut.
        setDeltaMovement(skidX, Math.max(landing.y, 0.0), skidZ);
        return touchdownSpeed;
    }

    /** Move the body, then record what it struck and how hard. */
    protected void recordImpact(Vec3 from, Vec3 approach, float touchdownSpeed) {
        move(MoverType.SELF, approach);
        if (!level().isClientSide) {
            // This is tracked on the server only, where reported rams are judged.
            recentApproach = Math.max(recentApproach * RECENT_APPROACH_KEEP, approach.length());
        }
        // The path search is skipped during replay and below ram speed. Slow contact with entities
        // is never a ram.
        Ram ram = replaying || approach.length() < ramSpeed() ? null : entityInTheWay(from, approach);
        float struck = impactSpeed(approach, ram);
        // A hard landing counts like a hit. The larger of the two speeds goes to the crash check.
        lastCollisionSpeed = Math.max(struck, touchdownSpeed);
        lastRammed = ram != null ? ram.entity() : null;
        if (ram != null) {
            // Stop at the point of contact.
            Vec3 contact = from.add(approach.scale(ram.contact()));
            setPos(contact.x, contact.y, contact.z);
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * The collision speed of this move: a ram always counts as at least crash speed, a block
     * collision counts at the approach speed, anything else is zero.
     */
    protected float impactSpeed(Vec3 approach, @Nullable Ram ram) {
        if (ram != null) {
            // Math.nextUp lifts the value one float step above the threshold, so that flyOneStep's
            // check (lastCollisionSpeed * 72 >= crashSpeedKmh()) still passes after the
            // km/h-to-blocks/tick round trip rounds down. A ram therefore always counts as a
            // crash.
            return Math.nextUp((float) Math.max(approach.length(), crashSpeed()));
        }
        return horizontalCollision || verticalCollision ? (float) approach.length() : 0;
    }

    /**
     * One axis setpoint: keys win; otherwise a deflected stick sets the input directly (easing down
     * when the stick is eased back); with neither the input decays.
     */
    protected static float steer(float axis, boolean positive, boolean negative, float stick) {
        // Keys take precedence over the stick. A stick inside the 0.02 deadzone counts as
        // released.
        if (positive || negative || Math.abs(stick) <= STICK_MOVES) {
            return decay(axis, positive, negative);
        }
        float wanted = stick * STICK_FULL;
        // Easing the stick back lowers the input by at most 0.3 per tick. At axis 0.5, a stick at
        // 0.2 (wanted 0.1) gives 0.2, then 0.1.
        if (Math.signum(wanted) == Math.signum(axis) && Math.abs(wanted) < Math.abs(axis)) {
            return axis > 0
                    ? Math.max(wanted, axis - INPUT_DECAY)
                    : Math.min(wanted, axis + INPUT_DECAY);
        }
        return wanted;
    }

    /** One tick of key input: full input while held, otherwise a decay toward zero. */
    protected static float decay(float axis, boolean positive, boolean negative) {
        if (positive) {
            return INPUT_PEAK;
        }
        if (negative) {
            return -INPUT_PEAK;
        }
        // A held key sets 1.5, but the decay clamps to ±1. Release runs 1.5, 1.0, 0.7, 0.4, 0.1,
        // then 0.
        return axis >= 0
                ? Mth.clamp(axis - INPUT_DECAY, 0.0F, 1.0F)
                : Mth.clamp(axis + INPUT_DECAY, -1.0F, 0.0F);
    }

    /**
     * One tick of body-frame air friction on one axis: an axis with input that is not opposing the
     * current motion uses the boost factor, otherwise the hold factor.
     */
    protected static double axisFriction(double localVelocity, float axisInput, float baseFriction, float boost, float hold) {
        // Input counts as boosting unless it opposes the motion. When the axis is nearly still
        // (under 0.001), any input boosts.
        boolean boosting = axisInput != 0 && (Math.signum(axisInput) != -Math.signum(localVelocity) || !(Math.abs(localVelocity) > 0.001));
        return localVelocity * baseFriction * (boosting ? boost : hold);
    }

    // --- Client smoothing ---
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The piloting client flies its own drone and ignores tracker positions.
        if (locallyControlled) {
            return;
        }
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        // The value 1 only flags a new tracked target. Observers and wrecks consume it on their
        // next tick.
        lerpSteps = 1;
        trackerSilence = 0;
        // This is at least one, so tickObserver never divides by zero.
        rotSteps = Math.max(steps, 1);
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
        if (locallyControlled) {
            return;
        }
        super.lerpMotion(x, y, z);
        trackerSilence = 0;
    }

    /** The attitude sent with the state to observers; level by default. */
    public Quaternionfc linkAttitude() {
        return LEVEL;
    }

    private static final Quaternionf LEVEL = new Quaternionf();

    /** Steps over which a wreck eases onto a new tracked position. */
    private static final int WRECK_LERP_STEPS = 3;
    private int wreckSteps;

    /** The body's render rotation, or null to use the default. */
    @Nullable
    public Quaternionf renderRotation(float partialTick) {
        return null;
    }

    /** The tracked client position the render layer should interpolate toward. */
    public double lerpTargetX() {
        return lerpSteps > 0 ? lerpX : getX();
    }

    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    /** Tracked facing for rendering; the locally piloted drone uses its live facing. */
    public float lerpTargetXRot() {
        return lerpSteps > 0 && !locallyControlled ? (float) lerpXRot : getXRot();
    }

    public float lerpTargetYRot() {
        return lerpSteps > 0 && !locallyControlled ? (float) lerpYRot : getYRot();
    }

    // --- Interaction ---
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Sneak-use with a monitor linked to this drone unlinks it.
        if (player.isShiftKeyDown() && SbwMonitor.isLinkedTo(held, this)) {
            if (!level().isClientSide) {
                SbwMonitor.unlink(held, player);
                releaseControl(false);
                player.displayClientMessage(Component.translatable("message.skyfront.drone.unlinked"), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Sneak-use packs the drone back up into its item.
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                packUpFor(player, !player.getAbilities().instabuild);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Using a monitor on the drone links it.
        if (SbwMonitor.isMonitor(held)) {
            if (!level().isClientSide) {
                if (SbwMonitor.isLinked(held)) {
                    player.displayClientMessage(SbwMonitor.isLinkedTo(held, this)
                            ? Component.translatable("message.skyfront.drone.linked")
                            : Component.translatable("message.skyfront.drone.monitor_busy"), true);
                } else {
                    SbwMonitor.link(held, this);
                    player.displayClientMessage(Component.translatable("message.skyfront.drone.linked"), true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Using an attachable item on an empty drone mounts one copy under the body.
        if (carriesStores() && !hasAttachment() && canCarry(held)) {
            if (!level().isClientSide) {
                // Only one item of the held stack is mounted.
                setAttachment(held.copyWithCount(1));
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                player.displayClientMessage(Component.translatable("message.skyfront.drone.grenade_attached"), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Packs the drone back up, giving its item and any store to the player; with
     * {@code giveItem=false} they are discarded.
     */
    public void packUpFor(Player player, boolean giveItem) {
        releaseControl(false);
        SbwMonitor.unlinkMatching(player, this);
        ItemStack store = getAttachment();
        // The store is cleared before discard, so removal hooks never see it still mounted.
        setAttachment(ItemStack.EMPTY);
        if (giveItem) {
            giveOrDrop(player, packedItem());
            if (!store.isEmpty()) {
                giveOrDrop(player, store);
            }
        }
        discard();
    }

    public void dropAsItem() {
        ItemStack store = getAttachment();
        setAttachment(ItemStack.EMPTY);
        spawnAtLocation(packedItem());
        if (!store.isEmpty()) {
            spawnAtLocation(store);
        }
        discard();
    }

    private void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            spawnAtLocation(stack);
        }
    }

    // --- Health ---
    /** Maximum hitpoints, configured by MAVIC_HITPOINTS; each variant can override. */
    protected double maxHitpoints() {
        return SkyfrontConfig.MAVIC_HITPOINTS.get();
    }

    /** Remaining hitpoints, initialised to the maximum on first use. */
    public float getHealth() {
        // A negative health means unset and is filled in from the current maximum.
        if (health < 0) {
            health = (float) maxHitpoints();
        }
        return health;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isWrecked() || destroyed || amount <= 0) {
            return false;
        }
        // The drone does not damage itself.
        if (source.getEntity() == this || source.getDirectEntity() == this) {
            return false;
        }
        health = getHealth() - amount;
        if (health <= 0) {
            // Control is dropped before the outcome, so the pilot is told "destroyed" even when
            // the drone only starts to fall.
            releaseControl(StopControlPayload.Reason.DESTROYED);
            Entity attacker = creditFor(source.getEntity());
            if (isGrounded()) {
                // Shot on the ground it is destroyed where it sits.
                destroyNow(attacker);
            } else if (GrenadeAttachments.isExplosive(getAttachment())
                    && random.nextInt(100) < SkyfrontConfig.DRONE_AIRBURST_CHANCE.get()) {
                // A lucky shot sets off the explosive store in the air.
                destroyNow(attacker);
            } else {
                downedById = attacker != null ? attacker.getUUID() : null;
                startFalling();
            }
        }
        return true;
    }

    private void startFalling() {
        entityData.set(DATA_WRECKED, true);
        swerve = random.nextBoolean() ? 1 : -1;
        // Gravity stays off; tickFalling integrates the fall itself.
        setNoGravity(true); // the wreck's fall is integrated by hand
        // Knock it downward while keeping its momentum.
        Vec3 velocity = getDeltaMovement();
        setDeltaMovement(velocity.add(0.0, -0.05, 0.0));
    }

    /**
     * Client-side wreck follow: ease onto a new tracked position over a few steps, otherwise carry
     * the velocity forward.
     */
    private void followWreck() {
        if (lerpSteps > 0) {
            lerpSteps = 0;
            wreckSteps = WRECK_LERP_STEPS;
        }
        if (wreckSteps > 0) {
            // The share grows each step (1/3, then 1/2, then 1), so the wreck lands on the tracked
            // position on the last step.
            double share = 1.0 / wreckSteps;
            setPos(getX() + (lerpX - getX()) * share, getY() + (lerpY - getY()) * share, getZ() + (lerpZ - getZ()) * share);
            setRot(getYRot() + (float) (Mth.wrapDegrees(lerpYRot - getYRot()) * share), getXRot() + (float) ((lerpXRot - getXRot()) * share));
            wreckSteps--;
        } else {
            Vec3 velocity = getDeltaMovement();
            setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
        }
    }

    /** Whether the wreck falls like a plane (spinning along its course) rather than tumbling like a quad. */
    protected boolean fallsLikeAPlane() {
        return false;
    }

    /** The attitude the tumble starts from. */
    protected Quaternionf wreckStartAttitude() {
        return new Quaternionf().rotationY((180.0F - getYRot()) * Mth.DEG_TO_RAD);
    }

    /** The roll a plane-style wreck starts its fall with. */
    protected float wreckStartRoll() {
        return 0;
    }

    /** Client-side tumble of a quad wreck. */
    private final Quaternionf tumble = new Quaternionf();
    private final Quaternionf tumbleOld = new Quaternionf();
    private final Vector3f tumbleAxis = new Vector3f();
    /** Peak tumble speed (radians/tick), picked on the first wreck tick. */
    private float tumbleRate;
    private boolean tumbleReady;
    private int wreckTicks;

    /** Ticks over which the tumble winds up to full speed. */
    private static final float TUMBLE_WIND_UP = 12F;
    private static final double QUAD_GRAVITY = 0.06;
    private static final double QUAD_DRAG = 0.975;
    private static final double QUAD_DRAG_VERTICAL = 0.962;
    private static final double SINK_SPEED = 0.05;

    /** How the wreck's model tumbles, or null for plane-style wrecks or before the tumble starts. */
    @Nullable
    public Quaternionf wreckRotation(float partialTick) {
        if (fallsLikeAPlane() || !tumbleReady) {
            return null;
        }
        return tumbleOld.slerp(tumble, Mth.clamp(partialTick, 0F, 1F), new Quaternionf());
    }

    /** The wreck's fall: the server flies it and destroys the drone on contact; the client follows. */
    private void tickFalling() {
        wreckTicks++;
        boolean plane = fallsLikeAPlane();
        if (plane) {
            // A plane-style wreck spins up and rolls as it falls.
            spin += 0.12F;
            // The starting roll is applied on the first wreck tick only.
            if (wreckTicks == 1) {
                roll = wreckStartRoll();
            }
            rollOld = roll;
            // Spin grows by 0.12 per tick, and the roll step is capped at 9° once spin reaches 6,
            // after 50 ticks.
            roll -= Math.min(spin * 1.5F, 9F);
        }
        if (level().isClientSide) {
            if (!plane) {
                tumbleStep();
            }
            followWreck();
            return;
        }
        Vec3 falling = plane ? planeFall() : quadFall();
        setDeltaMovement(falling);
        if (plane) {
            // Face along the course.
            setYRot((float) (Mth.atan2(-falling.x, falling.z) * Mth.RAD_TO_DEG));
            setXRot((float) (Mth.atan2(-falling.y, falling.horizontalDistance()) * Mth.RAD_TO_DEG));
        }
        move(MoverType.SELF, falling);
        // Any collision, ground contact or embedding ends the fall in destruction, as does sinking
        // 16 blocks below the build floor.
        if (horizontalCollision || verticalCollision || isGrounded() || isInWall()) {
            destroyNow(downedBy());
        } else if (getY() < level().getMinBuildHeight() - 16) {
            destroyNow(downedBy());
        }
    }

    /**
     * A plane-style fall: the course bends toward straight down as the spin grows, speed builds in
     * the dive, and the course curls to one side.
     */
    private Vec3 planeFall() {
        Vec3 motion = getDeltaMovement();
        double speed = motion.length();
        if (speed < 1.0e-4) {
            motion = new Vec3(0, -0.1, 0);
            speed = 0.1;
        }
        // The pull toward straight down grows with spin, up to 6% of the way per tick at spin 50.
        double blend = Math.min(0.0012 * spin, 0.06);
        Vec3 direction = motion.scale(1.0 / speed);
        Vec3 down = new Vec3(0, -1, 0);
        Vec3 aim = direction.add(down.subtract(direction).scale(blend));
        aim = aim.lengthSqr() > 1.0e-6 ? aim.normalize() : down;
        // Speed builds only in proportion to how steeply the course points down, and is capped at
        // 1.8 blocks/tick.
        double newSpeed = Math.min(speed + 0.02 * Math.max(0.0, -aim.y), 1.8);
        Vec3 falling = aim.scale(newSpeed).add(0.0, -Math.min(0.002 * spin, 0.06), 0.0);
        if (swerve != 0) {
            // The sideways curl turns the course up to 0.045 rad per tick, reached at spin 11.25.
            double curve = swerve * Math.min(spin * 0.004, 0.045);
            double cos = Math.cos(curve);
            double sin = Math.sin(curve);
            falling = new Vec3(falling.x * cos - falling.z * sin, falling.y, falling.x * sin + falling.z * cos);
        }
        return falling;
    }

    /** Ballistic descent of a quad wreck: gravity plus drag. */
    private Vec3 quadFall() {
        // Each tick adds 0.06 downward, then keeps 97.5% horizontally and 96.2% vertically.
        Vec3 motion = getDeltaMovement().add(0.0, -QUAD_GRAVITY, 0.0);
        return new Vec3(motion.x * QUAD_DRAG, motion.y * QUAD_DRAG_VERTICAL, motion.z * QUAD_DRAG);
    }

    /**
     * The client-side tumble. The axis is seeded from the entity id so it is the same every time
     * for this drone.
     */
    private void tumbleStep() {
        if (!tumbleReady) {
            tumble.set(wreckStartAttitude());
            tumbleOld.set(tumble);
            // The seed depends only on the entity id, so the tumble axis and rate are fixed for a
            // given id.
            RandomSource dice = RandomSource.create(getId() * 341873128712L + 132897987541L);
            tumbleAxis.set((float) dice.nextGaussian() * 0.6F,
                    (float) dice.nextGaussian() * 0.3F,
                    (float) dice.nextGaussian());
            if (tumbleAxis.lengthSquared() < 1.0e-4F) {
                tumbleAxis.set(1F, 0F, 0F);
            }
            tumbleAxis.normalize();
            // The peak tumble rate lies between 14° and 28° per tick.
            tumbleRate = (14F + dice.nextFloat() * 14F) * Mth.DEG_TO_RAD;
            tumbleReady = true;
        }

        tumbleOld.set(tumble);
        // The wind-up is quadratic: at tick 6 of 12 the tumble runs at a quarter of its rate.
        float windUp = Math.min(1F, wreckTicks / TUMBLE_WIND_UP);
        float angle = tumbleRate * windUp * windUp;
        if (angle > 1.0e-5F) {
            new Quaternionf().fromAxisAngleRad(tumbleAxis, angle).mul(tumble, tumble);
        }
    }

    /** Destroyed by a crash, crediting the pilot. */
    public void destroyOnImpact(@Nullable Entity pilot) {
        destroyNow(pilot);
    }

    /** Destroyed: an explosive store detonates, otherwise the body breaks up. */
    protected void destroyNow(@Nullable Entity attacker) {
        if (destroyed) {
            return;
        }
        // The flag is set before anything else, so a re-entrant destroy through releaseControl,
        // the explosion or discard does nothing.
        destroyed = true;
        releaseControl(StopControlPayload.Reason.DESTROYED);
        if (level() instanceof ServerLevel level) {
            goOff(level, attacker);
        }
        discard();
    }

    /** Fell into water: marks it drowned, drops control, slows it and plays a splash. */
    private void drown() {
        entityData.set(DATA_DROWNED, true);
        releaseControl(StopControlPayload.Reason.DESTROYED);
        // The drone keeps 30% of its speed at the splash, and tickDrowning then applies water
        // drag.
        setDeltaMovement(getDeltaMovement().scale(0.3)); // bleed speed; the sinking takes over
        if (level() instanceof ServerLevel server) {
            server.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.NEUTRAL, 0.6F, 1.6F);
            server.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 10, 0.3, 0.1, 0.3, 0.1);
            server.sendParticles(ParticleTypes.BUBBLE, getX(), getY() + 0.2, getZ(), 12, 0.25, 0.15, 0.25, 0.05);
        }
    }

    // --- Drowning: it sinks and bubbles underwater. ---
    private static final double WATER_DRAG = 0.8;           // horizontal and vertical speed kept per tick
    private static final double DEAD_GRAVITY = 0.04;        // downward acceleration per tick when out of water
    private static final double DEAD_FALL_MAX = 1.0;        // terminal fall speed (blocks/tick)
    private static final int BUBBLING_TICKS = 100;          // ticks during which bubbles rise from it
    private int drownTicks;

    /** Sunk: sink slowly in water (or fall when dry), settle on the ground, and bubble for a while. */
    private void tickDrowning() {
        if (level().isClientSide) {
            followWreck();
            return;
        }
        boolean wet = isInWater();
        Vec3 motion = getDeltaMovement();
        Vec3 next = wet
                ? new Vec3(motion.x * WATER_DRAG, Math.max(motion.y * WATER_DRAG - 0.01, -SINK_SPEED), motion.z * WATER_DRAG)
                : new Vec3(motion.x * WATER_DRAG, Math.max(motion.y - DEAD_GRAVITY, -DEAD_FALL_MAX), motion.z * WATER_DRAG);
        // On the ground, any downward motion stops and horizontal speed halves each tick.
        if (onGround() && next.y < 0) {
            next = new Vec3(next.x * 0.5, 0, next.z * 0.5);
        }
        if (next.lengthSqr() < 1.0E-6) {
            setDeltaMovement(Vec3.ZERO);
        } else {
            setDeltaMovement(next);
            move(MoverType.SELF, next);
        }
        // Bubbles are sent for the first 100 drowned ticks, every tenth tick while wet.
        if (drownTicks < BUBBLING_TICKS) {
            drownTicks++;
            if (drownTicks % 10 == 0 && wet && level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.BUBBLE, getX(), getY() + 0.2, getZ(), 3, 0.15, 0.1, 0.15, 0.02);
            }
        }
    }

    protected void goOff(ServerLevel level, @Nullable Entity attacker) {
        goOffWithStore(level, attacker);
    }

    /**
     * Set off the carried store: an explosive one detonates, any other is released and the body
     * breaks up; an empty drone just breaks up.
     */
    protected final void goOffWithStore(ServerLevel level, @Nullable Entity attacker) {
        ItemStack store = getAttachment();
        setAttachment(ItemStack.EMPTY);
        // An explosive store detonates in place of the break-up. Any other store is released and
        // the body also breaks up.
        if (GrenadeAttachments.isExplosive(store)) {
            GrenadeAttachments.detonate(level, store, position(), this, attacker);
        } else if (!store.isEmpty()) {
            ServerPlayer owner = attacker instanceof ServerPlayer player ? player : null;
            GrenadeAttachments.release(level, owner, store, position(), getDeltaMovement());
            GrenadeAttachments.breakUp(level, position(), this, attacker);
        } else {
            GrenadeAttachments.breakUp(level, position(), this, attacker);
        }
    }

    // --- Removal: release the pilot's control; once the drone is killed or discarded, also unlink
    // every monitor and forget its link record. ---
    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide) {
            // Control is released on every removal. Monitors and link records are cleared only for
            // killed or discarded drones.
            releaseControl(false);
            if (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) {
                SbwMonitor.unlinkEverywhere(this);
                DroneLinks.forget(this);
            }
        }
        super.remove(reason);
    }

    // --- Item / save ---
    /** The inventory item this drone packs back into. */
    public ItemStack packedItem() {
        return new ItemStack(DroneItems.DRONE.get());
    }

    @Override
    public ItemStack getPickResult() {
        return packedItem();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** Rendered out to the control range, and at least 256 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // Render distance is at least 256 blocks: a 100-block control range renders out to 256.
        double range = Math.max(controlRange(), 256.0);
        return distanceSqr < range * range;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Charge")) {
            setCharge(tag.getFloat("Charge"));
        }
        if (tag.contains("Health")) {
            health = tag.getFloat("Health");
        }
        // A save without the flag loads as not drowned.
        entityData.set(DATA_DROWNED, tag.getBoolean("Drowned"));
        if (tag.contains("Armed")) {
            entityData.set(DATA_ARMED, tag.getBoolean("Armed"));
        }
        if (tag.hasUUID("LastPilot")) {
            lastPilotId = tag.getUUID("LastPilot");
        }
        if (tag.contains("Attachment", Tag.TAG_COMPOUND)) {
            setAttachment(ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Attachment")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Charge", getCharge());
        tag.putFloat("Health", getHealth());
        // The synced switch is saved, never a client's prediction.
        tag.putBoolean("Armed", entityData.get(DATA_ARMED));
        if (isDrowned()) {
            tag.putBoolean("Drowned", true);
        }
        if (lastPilotId != null) {
            tag.putUUID("LastPilot", lastPilotId);
        }
        if (hasAttachment()) {
            tag.put("Attachment", getAttachment().save(level().registryAccess()));
        }
    }
}
