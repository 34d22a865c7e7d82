package dev.weltedor.skyfront.entity;

import dev.weltedor.skyfront.network.DebrisBurstPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * One piece of a destroyed airframe. A burst splits an {@link Airframe} into its {@link Piece pieces}, throws each
 * outward from the blast centre, and lets it fall under gravity and drag, bounce, slide and come to rest.
 *
 * <p>The scatter radius grows with the burst's height above the ground; a piece's {@link Piece#reach} scales how
 * far it is thrown and how light it behaves (drag, flutter, bounce and spin).
 *
 * <p>Pieces spawned on a client from a burst packet are local: they run their own physics and are never saved.
 * Server-tracked debris is followed by interpolating towards the server's position.
 */
public class DebrisEntity extends Entity {

    /** Ticks before a piece is discarded. */
    public static final int LIFETIME = 3600;

    /**
     * One physical model. All its pieces share the attitude of the body when it bursts. {@code scale} is the factor
     * from this model's authored units to blocks, and the point at authored XZ {@code (centreX, centreZ)} sits on the
     * flight path.
     */
    public enum Airframe {
        SHAHED(1.0f, 0.0f, 0.0f, 0.0f),
        // The glider has its own scale and its frame is not on the origin; minY lifts it so its lowest point sits
        // at the pivot.
        MOLNIYA(1.4f, 0.0f, 0.615f, -0.8f),
        JET_SHAHED(1.0f, 0.0f, 0.0f, 0.0f);

        public final float scale;
        final float centreX, centreZ, minY;

        Airframe(float scale, float centreX, float centreZ, float minY) {
            this.scale = scale;
            this.centreX = centreX;
            this.centreZ = centreZ;
            this.minY = minY;
        }

        /** Authored point → world point for a body flying attitude {@code q} from {@code pos}. */
        Vec3 world(Vec3 pos, Quaternionfc q, Vector3f authored) {
            // 16 authored units make one block at scale 1. MOLNIYA's 1.4 makes 16 units 1.4
            // blocks, and its minY of −0.8 raises points by 0.8·1.4/16 = 0.07 blocks.
            Vector3f p = new Vector3f(authored).sub(centreX, 0, centreZ).mul(scale / 16f);
            q.transform(p);
            return pos.add(p.x, p.y - minY * scale / 16.0, p.z);
        }
    }

    /** How a part turns to come to rest, and so which of its sizes is its resting thickness. */
    public enum Lie {
        /** Flat as authored, or upside down. */
        NONE,
        /** A quarter turn about X either way. */
        X,
        /** A quarter turn about Z either way. */
        Z
    }

    /**
     * One piece — its model, its authored box ({@code base} and {@code size} in 16-unit model space) and how it rests.
     * The collision size is derived from that box, clamped to a small range.
     */
    public enum Piece {
        SHAHED_MOTOR(Airframe.SHAHED, "shahed_debris_motor", 0, 1.9f, -28.5f, 6, 4.8f, 9, Lie.NONE, 0.50f),
        /** Left main wing. */
        SHAHED_WINGS_LEFT(Airframe.SHAHED, "shahed_debris_wings_left", -11.61f, -2.22f, -9.92f, 23.23f, 10.23f, 38.16f,
                Lie.NONE, 0.80f),
        /** Right main wing, mirrored across X=0. */
        SHAHED_WINGS_RIGHT(Airframe.SHAHED, "shahed_debris_wings_right", 11.61f, -2.22f, -9.92f, 23.23f, 10.23f, 38.16f,
                Lie.NONE, 0.80f),
        SHAHED_MAIN(Airframe.SHAHED, "shahed_debris_main", 0, 0, 0.5f, 6, 6, 49, Lie.NONE, 0.50f),
        SHAHED_ELERONS_LEFT(Airframe.SHAHED, "shahed_debris_elerons_left", -12, 1.9f, -25.5f, 16, 2.2f, 5, Lie.NONE, 1.00f),
        SHAHED_ELERONS_RIGHT(Airframe.SHAHED, "shahed_debris_elerons_right", 12, 1.9f, -25.5f, 16, 2.2f, 5, Lie.NONE, 1.00f),
        /**
         * Zero Z size: lying on X, this piece has no resting thickness, which the box clamp and
         * the roll radius floor absorb.
         */
        SHAHED_PROP(Airframe.SHAHED, "shahed_debris_prop", 0, 2.5f, -32, 18, 1.2f, 0, Lie.X, 1.00f),

        MOLNIYA_STICKS_1(Airframe.MOLNIYA, "molniya_debris_sticks_1", -4.5f,  0, -2.19f, 1, 1, 42.02f, Lie.NONE, 1.00f),
        MOLNIYA_STICKS_2(Airframe.MOLNIYA, "molniya_debris_sticks_2",  4.5f,  0, -2.19f, 1, 1, 42.02f, Lie.NONE, 1.00f),
        MOLNIYA_MOTOR_PROP(Airframe.MOLNIYA, "molniya_debris_motor_prop", 0,  -0.1f, -24.7f, 12.4f, 1.2f, 2.6f, Lie.NONE, 0.50f),
        MOLNIYA_GUIDES_1(Airframe.MOLNIYA, "molniya_debris_guides_1", 0, -0.3f, -23.1f, 11, 1.6f, 0.6f, Lie.X, 1.00f),
        MOLNIYA_GUIDES_2(Airframe.MOLNIYA, "molniya_debris_guides_2", 0, -0.3f, -11.7f, 11, 1.6f, 0.6f, Lie.X, 1.00f),
        MOLNIYA_GUIDES_3(Airframe.MOLNIYA, "molniya_debris_guides_3", 0, -0.3f, -0.2f,  11, 1.6f, 0.6f, Lie.X, 1.00f),
        MOLNIYA_GUIDES_4(Airframe.MOLNIYA, "molniya_debris_guides_4", 0, -0.3f, 17.3f,  11, 1.6f, 0.6f, Lie.X, 1.00f),
        MOLNIYA_WING0(Airframe.MOLNIYA, "molniya_debris_wing0", 0, -0.3f, 22.1f, 26, 1.6f, 8.2f, Lie.NONE, 0.80f),
        MOLNIYA_MAIN(Airframe.MOLNIYA, "molniya_debris_main", 0, -0.3f, -5.95f, 13, 1.6f, 10.1f, Lie.NONE, 0.50f),
        MOLNIYA_WING1(Airframe.MOLNIYA, "molniya_debris_wing1", -13.9f, -0.3f, -5.95f, 20.2f, 1.6f, 10.1f, Lie.NONE, 0.80f),
        MOLNIYA_WING4(Airframe.MOLNIYA, "molniya_debris_wing4", 0, -0.15f, 23,    1, 10.02f, 8.11f, Lie.Z, 0.80f),
        MOLNIYA_SERVO(Airframe.MOLNIYA, "molniya_debris_servo", -1, 0.8f, 24.12f, 1, 5.83f, 6.23f, Lie.Z, 1.00f),
        MOLNIYA_ELERONS_MIDDLE(Airframe.MOLNIYA, "molniya_debris_elerons_middle", 0, 0.2f, 25.6f, 23.6f, 0.6f, 1.2f, Lie.NONE, 1.00f),
        MOLNIYA_ELERONS_LEFT(Airframe.MOLNIYA, "molniya_debris_elerons_left", -14.4f, -0.1f, -1.95f, 15.2f, 0.8f, 2.1f, Lie.NONE, 1.00f),
        MOLNIYA_ELERONS_RIGHT(Airframe.MOLNIYA, "molniya_debris_elerons_right", 14.4f, -0.1f, -1.95f, 15.2f, 0.8f, 2.1f, Lie.NONE, 1.00f),
        MOLNIYA_BATTERY_1(Airframe.MOLNIYA, "molniya_debris_battery_1", -1.3f, 1.1f, -5.7f, 2.2f, 1.9f, 4.6f, Lie.NONE, 0.50f),
        MOLNIYA_BATTERY_2(Airframe.MOLNIYA, "molniya_debris_battery_2",  1.3f, 1.1f, -5.7f, 2.2f, 1.9f, 4.6f, Lie.NONE, 0.50f),
        MOLNIYA_WING3(Airframe.MOLNIYA, "molniya_debris_wing3", 13.9f, -0.3f, -5.95f, 20.2f, 1.6f, 10.1f, Lie.NONE, 0.80f),

        JET_SHAHED_WINGS_LEFT(Airframe.JET_SHAHED, "jet_shahed_debris_wings_left", -11.61f, -2.22f, -9.92f, 23.23f, 10.23f, 38.16f, Lie.NONE, 0.80f),
        JET_SHAHED_WINGS_RIGHT(Airframe.JET_SHAHED, "jet_shahed_debris_wings_right", 11.61f, -2.22f, -9.92f, 23.23f, 10.23f, 38.16f, Lie.NONE, 0.80f),
        JET_SHAHED_MAIN(Airframe.JET_SHAHED, "jet_shahed_debris_main", 0, 0, 1, 6, 6, 48, Lie.NONE, 0.50f),
        JET_SHAHED_ELERONS_LEFT(Airframe.JET_SHAHED, "jet_shahed_debris_elerons_left",  -12, 1.9f, -25.5f, 16, 2.2f, 5, Lie.NONE, 1.00f),
        JET_SHAHED_ELERONS_RIGHT(Airframe.JET_SHAHED, "jet_shahed_debris_elerons_right", 12, 1.9f, -25.5f, 16, 2.2f, 5, Lie.NONE, 1.00f),
        JET_SHAHED_JET_ENGINE(Airframe.JET_SHAHED, "jet_shahed_debris_jet_engine", 0, 0.48f, -27.7f, 5.03f, 5.03f, 9.4f, Lie.NONE, 0.50f);

        public final Airframe airframe;
        public final String model;
        public final Vector3f base;
        /** Authored size. */
        public final Vector3f size;
        public final Lie lie;
        /** 0..1 — scales how far the piece is thrown; above 0.5 it also makes the piece lighter. */
        public final float reach;

        Piece(Airframe airframe, String model, float bx, float by, float bz,
              float sx, float sy, float sz, Lie lie, float reach) {
            this.airframe = airframe;
            this.model = model;
            this.base = new Vector3f(bx, by, bz);
            this.size = new Vector3f(sx, sy, sz);
            this.lie = lie;
            this.reach = reach;
        }

        /** Visual height in blocks, including this model's scale. */
        public float visualHeight() {
            return size.y * airframe.scale / 16f;
        }

        /** Half the resting thickness in blocks: how high the centre sits above the ground at rest. */
        public float pivotHeight() {
            float flat = switch (lie) {
                case NONE -> size.y;
                case X -> size.z;
                case Z -> size.x;
            };
            // Dividing by 32 halves the block size. Example: SHAHED_MAIN, 6 units thick, sits
            // 0.1875 blocks up.
            return flat * airframe.scale / 32f;
        }

        /** Collision box: the longer horizontal side and the resting thickness, each clamped. */
        EntityDimensions dimensions() {
            float scale = airframe.scale / 16f;
            // Example: SHAHED_MAIN's 49-unit length is about 3.06 blocks, clamped to 1.2.
            // SHAHED_PROP rests on its zero Z size and gets the 0.10 minimum thickness.
            float horizontal = Mth.clamp(Math.max(size.x, size.z) * scale, 0.30f, 1.20f);
            float thickness = Mth.clamp(pivotHeight() * 2f, 0.10f, 0.50f);
            return EntityDimensions.scalable(horizontal, thickness);
        }

        public static Piece of(int ordinal) {
            Piece[] all = values();
            // Out-of-range ordinals from synced or saved data map to the first or last piece
            // rather than throwing.
            return all[Mth.clamp(ordinal, 0, all.length - 1)];
        }

        /** Every piece of one airframe. */
        static List<Piece> of(Airframe airframe) {
            List<Piece> out = new ArrayList<>();
            for (Piece piece : values()) {
                if (piece.airframe == airframe) out.add(piece);
            }
            return out;
        }
    }

    private static final EntityDataAccessor<Integer> DATA_PIECE =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.INT);
    /** Initial attitude; the tumble from there is ticked locally. */
    private static final EntityDataAccessor<Quaternionf> DATA_ATTITUDE =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.QUATERNION);
    /** Initial airborne spin: radians/tick as {@code axis × rate}. */
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.VECTOR3);
    /** 0 airborne, 1 sliding, 2 at rest. */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.INT);
    /** Bounce counter; each change knocks the tumble onto a new axis. */
    private static final EntityDataAccessor<Integer> DATA_BOUNCES =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.INT);

    private static final int IN_THE_AIR = 0;
    private static final int SLIDING = 1;
    private static final int AT_REST = 2;

    /** Per-tick gravity. */
    private static final double GRAVITY = 0.04;

    /**
     * Downward speed at impact above which a piece bounces rather than slides.
     */
    private static final double BOUNCE_SPEED = 0.15;
    /** Speed kept along the ground, per tick (applied to both axes). */
    private static final double GROUND_FRICTION = 0.8;

    private int age;

    /** Spawned on this client from a burst packet rather than tracked from the server. */
    private boolean local;

    /** The tumble, ticked locally so it never needs a packet. {@code attitude} is what the model is drawn with. */
    private final Quaternionf attitude = new Quaternionf();
    /**
     * Last tick's attitude, the start of the render interpolation.
     */
    private final Quaternionf attitudeO = new Quaternionf();
    private final Vector3f spinAxis = new Vector3f();
    private float spinRate;
    /**
     * False until tumble loads the synced attitude and spin. A new synced attitude clears it
     * again.
     */
    private boolean attitudeReady;
    private int bouncesSeen;
    /** 0..1, grows while on the ground and speeds up the turn into the resting pose. */
    private float settling;
    private double targetX, targetY, targetZ;
    private int targetSteps;

    /** Scatter radius for a burst at or below {@link #LOW_BLAST} height. */
    public static final double GROUND_RADIUS = 40.0;

    /** Scatter radius for a burst at or above {@link #HIGH_BLAST} height. */
    public static final double HIGH_RADIUS = 100.0;

    private static final double LOW_BLAST = 8.0;
    private static final double HIGH_BLAST = 60.0;

    /** Share of the scatter radius a piece with full reach is thrown. */
    private static final double BOUNCE_ALLOWANCE = 0.8;

    /** Upper bound on simulated flight ticks. */
    private static final int MAX_FLIGHT = 600;

    public DebrisEntity(EntityType<? extends DebrisEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PIECE, 0);
        builder.define(DATA_ATTITUDE, new Quaternionf());
        builder.define(DATA_SPIN, new Vector3f());
        builder.define(DATA_STATE, IN_THE_AIR);
        builder.define(DATA_BOUNCES, 0);
    }

    public Piece piece() {
        return Piece.of(entityData.get(DATA_PIECE));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_PIECE.equals(key)) {
            // The box depends on the piece, which may arrive after the entity was created.
            refreshDimensions();
        }
        if (DATA_ATTITUDE.equals(key)) attitudeReady = false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return piece().dimensions();
    }

    /** 0..1. Heavy pieces are 0; lighter ones feel more drag, flutter, bounce and spin. */
    private static float lightness(Piece piece) {
        // reach 0.5 or below gives 0, 0.8 gives 0.6 and 1.0 gives 1.
        return Mth.clamp((piece.reach - 0.5f) / 0.5f, 0f, 1f);
    }

    /** Horizontal speed kept per tick in the air. */
    static double dragAcross(Piece piece) {
        // Keeps 0.988 of the speed for a heavy piece and 0.970 for the lightest.
        return 1.0 - Mth.lerp(lightness(piece), 0.012, 0.030);
    }

    /** Vertical speed kept per tick in the air. */
    static double dragDown(Piece piece) {
        // Keeps 0.980 for a heavy piece and 0.935 for the lightest.
        return 1.0 - Mth.lerp(lightness(piece), 0.020, 0.065);
    }

    /** Rebound speed as a fraction of the falling speed, from the same lightness as the drag above. */
    private static double bounceKeep(Piece piece) {
        // From 0.18 for a heavy piece up to 0.32 for the lightest.
        return Mth.lerp(lightness(piece), 0.18, 0.32);
    }

    /** Body attitude for a yaw about Y followed by a pitch about X, both in degrees. */
    public static Quaternionf shahedAttitude(float yawDegrees, float pitchDegrees) {
        return new Quaternionf()
                .rotationY(yawDegrees * (float) (Math.PI / 180.0))
                .rotateX(pitchDegrees * (float) (Math.PI / 180.0));
    }

    /** Bursts {@code airframe} at {@code pos}, with the scatter radius set by its height above the ground. */
    public static void burst(ServerLevel level, Airframe airframe, Vec3 pos, Quaternionfc attitude, Vec3 aim) {
        // The heightmap gives the first free block above the top obstacle. A burst below that
        // counts as height 0.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(pos.x), Mth.floor(pos.z));
        double above = Math.max(0.0, pos.y - ground);
        // Example: a burst 34 blocks up gives (34 − 8)/52 = 0.5 and a radius of 70.
        double verticalReach = Mth.clamp((above - LOW_BLAST) / (HIGH_BLAST - LOW_BLAST), 0.0, 1.0);
        burst(level, airframe, pos, attitude, aim, above, Mth.lerp(verticalReach, GROUND_RADIUS, HIGH_RADIUS));
    }

    /** One piece's full launch, as plain data — what {@code burst} sends and what rebuilds the burst on a client. */
    public record Spawn(Piece piece, Vec3 position, Vec3 velocity, float yRot, Quaternionf attitude, Vector3f spin) {}

    /**
     * Bursts {@code airframe} at {@code pos}. {@code launchHeight} is the height above the ground and
     * {@code blastRadius} the scatter radius. The planned pieces are sent in one packet to every player whose
     * connection has the debris channel.
     */
    public static void burst(ServerLevel level, Airframe airframe, Vec3 pos, Quaternionfc attitude,
                             Vec3 aim, double launchHeight, double blastRadius) {
        // Nothing is spawned on the server here: the pieces exist only as client-side entities
        // built from the packet.
        List<Spawn> pieces = plan(level.getRandom(), airframe, pos, attitude, aim, launchHeight, blastRadius);

        // One packet for the whole burst, sent to every player in the level whatever their
        // distance. Players without the channel see no debris.
        DebrisBurstPacket burst = new DebrisBurstPacket(pieces);
        for (ServerPlayer player : level.players()) {
            if (player.connection.hasChannel(DebrisBurstPacket.TYPE)) {
                PacketDistributor.sendToPlayer(player, burst);
            }
        }
    }

    /** Plans every piece of one burst. */
    public static List<Spawn> plan(RandomSource random, Airframe airframe, Vec3 pos, Quaternionfc attitude,
                                             Vec3 aim, double launchHeight, double blastRadius) {
        List<Spawn> out = new ArrayList<>();
        double verticalReach = Mth.clamp((launchHeight - LOW_BLAST) / (HIGH_BLAST - LOW_BLAST), 0.0, 1.0);
        double floorY = pos.y - launchHeight;
        Vec3 carry = aim.horizontalDistanceSqr() > 1.0E-4
                ? new Vec3(aim.x, 0, aim.z).normalize() : Vec3.ZERO;
        Vec3 blastCentre = airframe.world(pos, attitude, new Vector3f(airframe.centreX, 0, airframe.centreZ));

        for (Piece fragment : Piece.of(airframe)) {
            // Each piece starts where it sits on the body, and is thrown away from the blast centre.
            Vector3f authoredCentre = new Vector3f(fragment.base).add(0, fragment.size.y / 2f, 0);
            Vec3 worldCentre = airframe.world(pos, attitude, authoredCentre);
            // The piece's underside at rest, never below the ground under the burst, lifted 0.3
            // blocks.
            double startY = Math.max(worldCentre.y - fragment.pivotHeight(), floorY) + 0.3;

            Vector3f nose = attitude.transform(new Vector3f(0, 0, 1));
            float yaw = (float) Math.toDegrees(Math.atan2(nose.x, nose.z));
            Vec3 blastDirection = new Vec3(worldCentre.x - blastCentre.x + random.nextGaussian() * 0.40, 0,
                    worldCentre.z - blastCentre.z + random.nextGaussian() * 0.40);
            // A piece on the blast centre whose jitter cancels gets a random direction instead.
            if (blastDirection.lengthSqr() < 1.0E-4) {
                blastDirection = new Vec3(random.nextGaussian(), 0, random.nextGaussian());
            }
            Vec3 horizontal = blastDirection.normalize().add(carry.scale(0.6));
            // The carry can cancel the blast direction exactly; normalising a zero vector would
            // give NaN.
            if (horizontal.lengthSqr() < 1.0E-4) horizontal = new Vec3(1, 0, 0);
            horizontal = horizontal.normalize();

            // Low bursts throw pieces up steeply, high ones nearly flat. The horizontal speed is solved so the
            // piece covers its planned spread over its flight time under drag.
            double spread = blastRadius * BOUNCE_ALLOWANCE * fragment.reach * (0.35 + 0.65 * random.nextDouble());
            double highV = 0.55 + random.nextDouble() * 0.45;
            double lowV = 0.05 + random.nextDouble() * 0.30;
            // Ground bursts launch up at 0.55..1.0 blocks/tick, high bursts at 0.05..0.35.
            double vy = Mth.lerp(verticalReach, highV, lowV);
            int flight = flightTicks(fragment, vy, Math.max(0, startY - floorY));
            double across = dragAcross(fragment);
            // Solves the geometric series of the drag for the launch speed. A piece keeping
            // `across` of its speed each tick covers v·(1 − across^flight)/(1 − across) blocks.
            // Example: spread 32, across 0.97 and 60 ticks give about 32·0.03/0.839 ≈ 1.14
            // blocks/tick. flight is at least 1 and across below 1, so the divisor is never zero.
            // The speed is capped at 6.
            double vLat = Math.min(6.0, spread * (1.0 - across) / (1.0 - Math.pow(across, flight)));

            // Random spin axis; lighter pieces spin faster.
            Vector3f spinAxis = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(),
                    (float) random.nextGaussian());
            if (spinAxis.lengthSquared() < 1.0E-4f) spinAxis.set(1, 0, 0);
            // 6..16 degrees per tick, scaled by 0.7..1.3, turned into radians. The spin vector is
            // its unit axis times this rate.
            float spinRadians = Mth.lerp(lightness(fragment), 6.0f, 16.0f)
                    * (0.7f + random.nextFloat() * 0.6f) * (float) (Math.PI / 180.0);
            out.add(new Spawn(fragment, new Vec3(worldCentre.x, startY, worldCentre.z),
                    new Vec3(horizontal.x * vLat, vy, horizontal.z * vLat), yaw, new Quaternionf(attitude),
                    spinAxis.normalize().mul(spinRadians)));
        }
        return out;
    }

    /** Ids for client-side pieces: negative and counting down, so two bursts never share one. */
    private static int nextLocalId = -1_000_000;

    /**
     * Creates the client-side pieces. {@code add} hands each entity to the client world, so this method takes no
     * client-only type.
     */
    public static List<DebrisEntity> spawnLocally(Level level, List<Spawn> pieces,
                                                  Consumer<DebrisEntity> add) {
        List<DebrisEntity> made = new ArrayList<>();
        for (Spawn spawn : pieces) {
            DebrisEntity debris = ModEntities.DEBRIS.get().create(level);
            if (debris == null) continue;

            debris.local = true;
            // The first piece gets −1000000.
            debris.setId(nextLocalId--);
            // Airborne pieces are drawn even outside the culling box.
            debris.noCulling = true;
            debris.setInvisible(true);
            // Setting a value equal to the one already held fires no update callback, so the box
            // is refreshed explicitly below.
            debris.entityData.set(DATA_PIECE, spawn.piece().ordinal());
            debris.refreshDimensions();
            debris.setPos(spawn.position());
            debris.setYRot(spawn.yRot());
            debris.setDeltaMovement(spawn.velocity());
            debris.entityData.set(DATA_ATTITUDE, new Quaternionf(spawn.attitude()));
            debris.entityData.set(DATA_SPIN, new Vector3f(spawn.spin()));

            add.accept(debris);
            made.add(debris);
        }
        return made;
    }

    /**
     * Ticks a part falls before dropping {@code drop} blocks below its start — simulated tick by tick with the same
     * gravity and drag as {@link #fly}.
     */
    public static int flightTicks(Piece piece, double launchUp, double drop) {
        double y = 0.0;
        double vy = launchUp;
        double dragDown = dragDown(piece);
        // Gravity first, then the step, then drag: the same order fly applies them, so the tick
        // count matches the live flight. The result is at least 1, and 600 when the piece never
        // drops that far.
        for (int tick = 1; tick <= MAX_FLIGHT; tick++) {
            vy -= GRAVITY;
            y += vy;
            vy *= dragDown;
            if (y <= -drop) return tick;
        }
        return MAX_FLIGHT;
    }

    /** Horizontal distance covered under drag before the piece drops {@code drop} blocks. */
    public static double flightDistance(Piece piece, Vec3 horizontalVelocity, double drop) {
        int duration = flightTicks(piece, horizontalVelocity.y, drop);
        double across = dragAcross(piece);
        // Same series as in plan: the vector's y is taken as the upward launch speed and its
        // horizontal length as the speed across.
        return horizontalVelocity.horizontalDistance() * (1.0 - Math.pow(across, duration)) / (1.0 - across);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && !local) {
            // Server-tracked piece: follow the server's position instead of simulating.
            followServer();
            tumble();
            return;
        }
        fly();
        // fly may have discarded the piece.
        if (level().isClientSide && !isRemoved()) tumble();
    }

    /** The piece's own physics, for server-side and local client-side pieces. */
    private void fly() {
        // age is restored from the save, while tickCount starts again at 0 after loading. Taking
        // the larger keeps counting from the saved age, e.g. 1000 → 1001.
        age = Math.max(age + 1, tickCount);
        if (age >= LIFETIME) {
            discard();
            return;
        }

        // The slight shrink keeps a box that merely touches a face from counting as stuck.
        if (!level().noCollision(this, getBoundingBox().deflate(1.0E-7))) {
            // Push a piece that is stuck in a block out to the nearest free space.
            moveTowardsClosestSpace(getX(), (getBoundingBox().minY + getBoundingBox().maxY) / 2.0, getZ());
        }

        Piece piece = piece();
        Vec3 velocity = getDeltaMovement().add(0, -GRAVITY, 0);
        // Light pieces sway sideways while in the air.
        if (!onGround()) velocity = velocity.add(flutter(piece, velocity));
        move(MoverType.SELF, velocity);

        Vec3 next;
        int state;
        if (onGround()) {
            // Only an impact faster than 0.15 blocks/tick bounces, keeping 0.65 of the ground
            // speed. Example: a heavy piece landing at 0.5 rises at 0.09.
            if (velocity.y < -BOUNCE_SPEED) {
                next = new Vec3(velocity.x * 0.65, -velocity.y * bounceKeep(piece), velocity.z * 0.65);
                entityData.set(DATA_BOUNCES, entityData.get(DATA_BOUNCES) + 1);
                state = IN_THE_AIR;
            } else {
                next = new Vec3(velocity.x * GROUND_FRICTION, 0, velocity.z * GROUND_FRICTION);
                // 0.0004 is a ground speed of 0.02 blocks/tick squared.
                state = next.horizontalDistanceSqr() < 0.0004 ? AT_REST : SLIDING;
            }
        } else {
            next = new Vec3(velocity.x * dragAcross(piece), velocity.y * dragDown(piece), velocity.z * dragAcross(piece));
            state = IN_THE_AIR;
        }
        if (state == AT_REST) next = Vec3.ZERO;

        // Once at rest the piece is culled like any other entity.
        noCulling = state != AT_REST;
        setDeltaMovement(next);
        // The state is written only when it changes.
        if (entityData.get(DATA_STATE) != state) entityData.set(DATA_STATE, state);
    }

    /**
     * Deterministic sideways sway for light pieces in the air, perpendicular to horizontal travel. The id staggers
     * the phase and frequency, so a burst does not sway in sync.
     */
    private Vec3 flutter(Piece piece, Vec3 velocity) {
        float lightness = lightness(piece);
        // Heavy or nearly still pieces get no sway, which also keeps the normalise below off a
        // zero vector.
        if (lightness <= 0.0f || velocity.horizontalDistanceSqr() < 1.0E-6) return Vec3.ZERO;
        Vec3 wingPlane = new Vec3(-velocity.z, 0, velocity.x).normalize();
        double phase = getId() * 1.618;
        // floorMod keeps the negative client ids in 0..6, so the frequency stays in 0.25..0.43
        // radians per tick.
        double oscillation = Math.sin(age * (0.25 + Math.floorMod(getId(), 7) * 0.03) + phase);
        // At most 0.018 blocks/tick added per tick.
        return wingPlane.scale(0.018 * lightness * oscillation);
    }

    /** Position update from the server, interpolated over a few ticks rather than jumped to. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int lerpSteps) {
        targetX = x;
        targetY = y;
        targetZ = z;
        // Always three steps, whatever the server asks for.
        targetSteps = 3;
        setRot(yRot, xRot);
    }

    private void followServer() {
        if (targetSteps > 0) {
            // Over three steps the piece moves a third, then half, then the rest, landing on the
            // target on the third tick.
            double f = 1.0 / targetSteps;
            setPos(getX() + (targetX - getX()) * f, getY() + (targetY - getY()) * f, getZ() + (targetZ - getZ()) * f);
            targetSteps--;
        } else if (entityData.get(DATA_STATE) != AT_REST) {
            // Between updates, keep moving with the last known velocity.
            Vec3 velocity = getDeltaMovement();
            setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
        }
    }

    /**
     * Airborne, the part turns at {@link #spinRate} about {@link #spinAxis}, slowly decaying. Each bounce knocks the
     * axis and halves the rate. On the ground it rolls while sliding and turns towards the resting pose nearest its
     * current heading.
     */
    private void tumble() {
        if (!attitudeReady) {
            attitude.set(entityData.get(DATA_ATTITUDE));
            attitudeO.set(attitude);
            Vector3f sync = entityData.get(DATA_SPIN);
            spinRate = sync.length();
            if (spinRate > 1.0E-6f) {
                spinAxis.set(sync).div(spinRate);
            } else {
                spinAxis.set(1, 0, 0);
            }
            // Bounces counted before the attitude arrived do not knock the axis.
            bouncesSeen = entityData.get(DATA_BOUNCES);
            attitudeReady = true;
        }
        // The previous tick's attitude, for interpolating between ticks.
        attitudeO.set(attitude);

        // Each bounce perturbs the spin axis, seeded by id and bounce count so it is deterministic.
        int bounces = entityData.get(DATA_BOUNCES);
        if (bounces != bouncesSeen) {
            bouncesSeen = bounces;
            RandomSource response = RandomSource.create(getId() * 31L + bounces * 1013L);
            spinAxis.add((float) response.nextGaussian() * 0.8f, (float) response.nextGaussian() * 0.8f,
                    (float) response.nextGaussian() * 0.8f);
            // The knock can cancel the axis, which then cannot be normalised.
            if (spinAxis.lengthSquared() < 1.0E-4f) spinAxis.set(0, 0, 1);
            spinAxis.normalize();
            spinRate *= 0.5f;
        }

        int state = entityData.get(DATA_STATE);
        if (state == IN_THE_AIR) {
            settling = 0;
            turn(spinAxis, spinRate);
            // Loses 0.4% per tick, about a third after 100 ticks.
            spinRate *= 0.996f;
            return;
        }

        Vec3 rolling = getDeltaMovement();
        if (state == SLIDING && rolling.horizontalDistanceSqr() > 1.0E-6) {
            // Roll about the horizontal axis perpendicular to motion: angle = distance / radius, damped.
            Vector3f roll = new Vector3f((float) rolling.z, 0, (float) -rolling.x).normalize();
            // The floor keeps zero-thickness pieces from giving an infinite roll angle.
            float radius = Math.max(0.05f, piece().pivotHeight());
            turn(roll, (float) rolling.horizontalDistance() / radius * 0.35f);
        }

        // Slerp towards the resting pose, faster the longer the piece has been on the ground.
        settling = Math.min(1.0f, settling + 0.06f);
        // From about 0.04 on the first ground tick up to 0.44 once settling reaches 1, after 17
        // ticks.
        attitude.slerp(nearestRest(), 0.04f + settling * settling * 0.40f);
    }

    /** Rotates the attitude by {@code angle} radians about the world axis {@code axis}. */
    private void turn(Vector3f axis, float angle) {
        // Multiplying on the left applies the turn about the world axis, not the body axis. Tiny
        // or negative angles are skipped.
        if (angle > 1.0E-5f) new Quaternionf().fromAxisAngleRad(axis, angle).mul(attitude, attitude);
    }

    /** The resting pose closest to the current attitude, keeping the current heading. */
    private Quaternionf nearestRest() {
        Vector3f nose = attitude.transform(new Vector3f(0, 0, 1));
        float heading;
        // A squared horizontal length of 0.1 means the nose is within about 18 degrees of
        // vertical.
        if (nose.x * nose.x + nose.z * nose.z > 0.1f) {
            heading = (float) Math.atan2(nose.x, nose.z);
        } else {
            // The nose points nearly straight up or down, so take the heading from the body's X axis instead,
            // a quarter turn off the nose.
            Vector3f span = attitude.transform(new Vector3f(1, 0, 0));
            // rotationY(h) takes the body X axis to heading h + π/2, so subtracting π/2 gives the
            // same heading the nose would.
            heading = (float) Math.atan2(span.x, span.z) - (float) (Math.PI / 2.0);
        }

        Quaternionf best = null;
        float most = -1f;
        for (Quaternionf pose : restPoses(piece().lie)) {
            Quaternionf candidate = new Quaternionf().rotationY(heading).mul(pose);
            // q and -q are the same rotation, so compare the absolute dot product.
            float like = Math.abs(candidate.dot(attitude));
            if (like > most) {
                most = like;
                best = candidate;
            }
        }
        // Never null: every lie has two poses, and any absolute dot beats −1.
        return best;
    }

    /** Every way up the piece can rest, before heading is applied. */
    private static Quaternionf[] restPoses(Lie lie) {
        return switch (lie) {
            case NONE -> new Quaternionf[]{
                    new Quaternionf(),
                    new Quaternionf().rotationZ((float) Math.PI)};
            case X -> new Quaternionf[]{
                    new Quaternionf().rotationX((float) (Math.PI / 2.0)),
                    new Quaternionf().rotationX((float) (-Math.PI / 2.0))};
            case Z -> new Quaternionf[]{
                    new Quaternionf().rotationZ((float) (Math.PI / 2.0)),
                    new Quaternionf().rotationZ((float) (-Math.PI / 2.0))};
        };
    }

    /** The attitude to draw with — interpolated between ticks. */
    public Quaternionf renderAttitude(float partialTick, Quaternionf into) {
        // Before the first tumble, the synced attitude is drawn as is.
        return attitudeReady ? attitudeO.slerp(attitude, partialTick, into)
                : into.set(entityData.get(DATA_ATTITUDE));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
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
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag reads as 0, the first piece.
        entityData.set(DATA_PIECE, tag.getInt("Piece"));
        age = tag.getInt("Age");
        // A loaded piece is restored at rest, without spin.
        entityData.set(DATA_SPIN, new Vector3f());
        entityData.set(DATA_STATE, AT_REST);
        // The attitude is not saved; rebuild it from the yaw.
        entityData.set(DATA_ATTITUDE, new Quaternionf().rotationY(getYRot() * (float) (Math.PI / 180.0)));
        refreshDimensions();
    }

    @Override
    public boolean shouldBeSaved() {
        // Client-side pieces are never saved.
        return !local && super.shouldBeSaved();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Stores the ordinal, so reordering Piece constants changes which piece saved debris loads
        // as.
        tag.putInt("Piece", entityData.get(DATA_PIECE));
        tag.putInt("Age", age);
    }
}
