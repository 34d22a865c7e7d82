package dev.weltedor.skyfront.detector.client;

import dev.weltedor.skyfront.detector.DetectorTracker;
import dev.weltedor.skyfront.detector.network.DetectorChunkPayload;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload;
import dev.weltedor.skyfront.detector.network.DetectorLodPayload;
import dev.weltedor.skyfront.detector.network.DetectorPosePayload;
import dev.weltedor.skyfront.drone.RateModeFlight;
import dev.weltedor.skyfront.drone.client.ReceivedOsd;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client-side detector state: the contact picture, the live feed (pose,
 * telemetry and the terrain it is flown over), the received OSD read in
 * {@link #receivedOsd}, and the proximity tone.
 *
 * <p>Terrain held for the feed is dropped while the detector is not in hand
 * (see {@link #tick}).
 */
@OnlyIn(Dist.CLIENT)
public final class DetectorClient {
    /** Ticks the signal counts as lost after the feed changes under a lock. */
    private static final int LOST_TICKS = 40;

    /** The feed being received, or -1. */
    private static int feed = -1;
    /** The drone locked on, or -1. */
    private static int lockedId = -1;
    /**
     * This stays 0 when the locked id is missing from the contact list.
     */
    private static byte lockedKind;

    private static List<DetectorContactsPayload.Contact> contacts = List.of();
    private static int lostFor;

    /** Ticks until the next proximity tick fires. */
    private static int beepIn;

    /** The drone's most recent received pose, and the one before it for interpolation. */
    private static boolean hasPose;
    private static boolean hasPrevious;
    private static final double[] POS = new double[3];
    private static final double[] PREVIOUS_POS = new double[3];
    private static final Quaternionf ATTITUDE = new Quaternionf();
    private static final Quaternionf PREVIOUS_ATTITUDE = new Quaternionf();
    /** The drone's telemetry from the latest pose. */
    private static @Nullable DetectorPosePayload.Osd osd;

    /** Blocks the locked drone has flown since the feed latched — the trip distance. */
    private static double tripBlocks;

    private DetectorClient() {}

    // Packet handlers ------------------------------------------------------

    public static void contacts(final DetectorContactsPayload payload) {
        // A new feed id is a fresh take: old terrain and any old pose must never
        // ghost onto it.
        if (payload.feed() != feed) {
            // lockedId here is still the previous lock. Line 169 cancels this countdown when the
            // same payload carries a lock.
            if (lockedId >= 0) {
                lostFor = LOST_TICKS;
            }
            feed = payload.feed();
            // Clearing hasPrevious keeps the first pose of the new feed from being interpolated
            // from the old one.
            hasPose = false;
            hasPrevious = false;
            osd = null;
            tripBlocks = 0.0D;
            FeedTerrain.reset();
            FeedFar.reset();
        }
        lockedId = payload.lockedId();
        contacts = payload.contacts();

        // This is reset before the scan, so a lock that is absent from the contacts reads as kind
        // 0.
        lockedKind = 0;

        // The loop has no break, so with duplicate ids the last matching contact wins.
        for (final DetectorContactsPayload.Contact contact : contacts) {
            if (contact.entityId() == lockedId) {
                lockedKind = contact.kind();
            }
        }

        if (lockedId >= 0) {
            lostFor = 0;
        }
    }

    /** The locked drone's pose and telemetry for the current feed. */
    public static void pose(final DetectorPosePayload payload) {
        // A pose for a feed we do not hold is left over from a previous take.
        if (payload.feed() != feed) {
            return;
        }
        // Only the second and later poses of a feed set a previous pose. Until then the camera
        // shows the latest pose without interpolation.
        if (hasPose) {
            final double step = Math.sqrt(Mth.square(payload.x() - POS[0])
                    + Mth.square(payload.y() - POS[1])
                    + Mth.square(payload.z() - POS[2]));

            // A jump this large is a teleport, not flight, and is not counted.
            if (step < 20.0D) {
                tripBlocks += step;
            }
            // The current pose must be copied to PREVIOUS before POS and ATTITUDE are overwritten
            // below.
            System.arraycopy(POS, 0, PREVIOUS_POS, 0, 3);
            PREVIOUS_ATTITUDE.set(ATTITUDE);
            hasPrevious = true;
        }
        POS[0] = payload.x();
        POS[1] = payload.y();
        POS[2] = payload.z();
        ATTITUDE.set(payload.qx(), payload.qy(), payload.qz(), payload.qw());
        osd = payload.osd();
        hasPose = true;
    }

    /**
     * The received OSD, with attitude and position taken from the live drone
     * body when it is loaded. Null until a pose with telemetry has arrived.
     */
    @Nullable
    static ReceivedOsd receivedOsd(final float partialTick) {
        // osd is read once into a local, so the null check and every field below use the same
        // snapshot.
        final DetectorPosePayload.Osd sent = osd;

        if (sent == null || !hasPose) {
            return null;
        }
        float pitch = sent.pitch();
        float roll = sent.roll();
        float heading = sent.heading();
        double x = POS[0];
        double y = POS[1];
        double z = POS[2];

        final ClientLevel level = Minecraft.getInstance().level;

        // Attitude and position come from the packet only when the body is not loaded or is
        // removed. Timer, charge, home and link reach always come from the packet.
        if (level != null && level.getEntity(lockedId) instanceof InterceptorDroneEntity drone && !drone.isRemoved()) {
            pitch = drone.bodyPitch(partialTick);
            roll = drone.bodyRoll(partialTick);
            // This turns view yaw into a heading in [0, 360). Example: yaw -90 gives 90, and yaw
            // 190 gives 10.
            heading = Mth.positiveModulo(drone.getViewYRot(partialTick) + 180.0F, 360.0F);
            final Vec3 at = drone.getPosition(partialTick);
            x = at.x;
            y = at.y;
            z = at.z;
        }
        return new ReceivedOsd(sent.seconds(), sent.charge(), sent.armed(), sent.justArmed(),
                sent.throttle(), sent.load(), sent.grounded(), sent.speedKmh(), sent.climb(),
                pitch, roll, heading, x, y, z, sent.homeX(), sent.homeY(), sent.homeZ(),
                sent.linkReach(), tripBlocks, lockedId);
    }

    /** The last received OSD has the thermal view engaged. */
    static boolean receivedThermal() {
        final DetectorPosePayload.Osd sent = osd;

        return sent != null && sent.thermal();
    }

    /**
     * The locked drone's top speed in km/h, read off the body itself when it
     * is loaded; 120 otherwise.
     */
    static double lockedTopSpeed() {
        final ClientLevel level = Minecraft.getInstance().level;

        if (level != null && level.getEntity(lockedId) instanceof InterceptorDroneEntity drone) {
            return drone.topSpeedKmh();
        }
        return 120.0D;
    }

    public static void chunk(final DetectorChunkPayload payload) {
        final ClientLevel level = Minecraft.getInstance().level;

        // Only terrain for the feed we hold.
        if (payload.feed() != feed || level == null) {
            return;
        }
        FeedTerrain.accept(level, payload);
    }

    /** Far terrain tiles, kept only while the detector is held. */
    public static void lod(final DetectorLodPayload payload) {
        // Far tiles are dropped while the detector is not held, which matches tick() clearing
        // FeedFar.
        if (holding()) {
            FeedFar.accept(payload.tiles());
        }
    }

    /** When the accept button was last pressed, or -1. */
    private static long pressedAt = -1L;
    private static final long PRESS_MS = 260L;

    /** Distance within which far entities are ticked around the feed. */
    private static final double FAR_TICK_REACH = 160.0D;

    /** The accept button was pressed — start its press animation ({@link #pressDepth}). */
    public static void buttonPressed() {
        // This uses wall-clock milliseconds rather than game ticks, so the animation also runs
        // while the game is paused.
        pressedAt = System.currentTimeMillis();
    }

    /** The button's travel, 0 resting to 1 fully pressed: a quick press-and-return. */
    static float pressDepth() {
        if (pressedAt < 0L) {
            return 0.0F;
        }
        final long since = System.currentTimeMillis() - pressedAt;

        if (since >= PRESS_MS) {
            return 0.0F;
        }
        final float t = since / (float) PRESS_MS;

        // The press goes down over the first 25% of 260 ms (65 ms) and returns over the remaining
        // 195 ms. Example: 130 ms gives t 0.5 and a depth of 1 - 0.25/0.75 ≈ 0.67.
        return t < 0.25F ? t / 0.25F : 1.0F - (t - 0.25F) / 0.75F;
    }

    public static void blockChanged(final BlockPos pos) {
        FeedTerrain.blockChanged(pos);
    }

    /** Drop every trace of the feed. */
    static void forget() {
        feed = -1;
        lockedId = -1;
        contacts = List.of();
        // With hasPose false, the stale POS and ATTITUDE arrays are never read.
        hasPose = false;
        hasPrevious = false;
        osd = null;
        tripBlocks = 0.0D;
        lostFor = 0;

        FeedTerrain.reset();
        FeedFar.reset();
    }

    // State ----------------------------------------------------------------

    /** True while a detector is in the local player's hands. */
    public static boolean holding() {
        final LocalPlayer player = Minecraft.getInstance().player;

        return player != null
                && (player.getMainHandItem().is(DroneItems.DRONE_DETECTOR.get())
                        || player.getOffhandItem().is(DroneItems.DRONE_DETECTOR.get()));
    }

    /** A drone is locked. */
    static boolean tuned() {
        return lockedId >= 0;
    }

    static int lockedId() {
        return lockedId;
    }

    static byte lockedKind() {
        return lockedKind;
    }

    static List<DetectorContactsPayload.Contact> contacts() {
        return contacts;
    }

    /** The signal counts as lost for a while after the feed changed under a lock. */
    static boolean signalLost() {
        return lostFor > 0;
    }

    /** The locked drone's contact, or null if it is not in the list. */
    static @Nullable DetectorContactsPayload.Contact locked() {
        for (final DetectorContactsPayload.Contact contact : contacts) {
            if (contact.entityId() == lockedId) {
                return contact;
            }
        }
        return null;
    }

    // Ticking --------------------------------------------------------------

    static void tick() {
        // The lost countdown runs whether or not the detector is held.
        if (lostFor > 0) {
            lostFor--;
        }

        if (!holding()) {
            // The isEmpty checks avoid resetting on every tick while the detector is put away.
            if (!FeedTerrain.isEmpty()) {
                FeedTerrain.reset();
            }

            if (!FeedFar.isEmpty()) {
                FeedFar.reset();
            }
            return;
        }
        // Far entities are ticked even when the contact list is empty.
        tickFarEntities();

        if (contacts.isEmpty()) {
            beepIn = 0;
            return;
        }

        // beepIn is 0 after an empty list, so the first tick with contacts beeps at once.
        if (--beepIn > 0) {
            return;
        }
        // The first contact is taken as the nearest, so the list is used in the order it was
        // received.
        final float nearest = contacts.get(0).distance();
        // The range is floored at 16 blocks. Example: range 64 and nearest 16 give closeness 0.75,
        // so the next beep comes in round(11.5) = 12 ticks at pitch 1.9.
        final float closeness = 1.0F - Mth.clamp(nearest
                / Math.max(16, DetectorTracker.range()), 0.0F, 1.0F);

        // Far: a tick every ~1.7 s; point blank: 5 ticks a second.
        beepIn = Math.round(Mth.lerp(closeness, 34, 4));

        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(),
                        1.6F + 0.4F * closeness, 0.22F));
    }

    /** Each nearby entity's tick count as last seen, to spot entities the game is not ticking. */
    private static final Int2IntOpenHashMap TICKS_SEEN = new Int2IntOpenHashMap();

    /** Consecutive ticks the locked drone showed the same tick count. */
    private static int droneStale;

    /**
     * Ticks entities around the feed's position that the game itself leaves
     * alone (outside loaded chunks, or not advancing), while a drone is locked
     * and the game is not paused.
     */
    private static void tickFarEntities() {
        final ClientLevel level = Minecraft.getInstance().level;

        // Clearing the map means that, on resuming, each entity is judged first by whether its
        // chunk is loaded.
        if (level == null || lockedId < 0 || !hasPose || Minecraft.getInstance().isPaused()) {
            TICKS_SEEN.clear();
            return;
        }
        final double reach = FAR_TICK_REACH * FAR_TICK_REACH;
        final List<Entity> far = new ArrayList<>();
        final Int2IntOpenHashMap seen = new Int2IntOpenHashMap();

        for (final Entity entity : level.entitiesForRendering()) {
            if (entity.isRemoved() || entity.isPassenger() || entity == Minecraft.getInstance().player
                    || entity.distanceToSqr(POS[0], POS[1], POS[2]) > reach) {
                continue; // passengers tick with their vehicle; the local player ticks itself
            }
            // On first sight, an entity counts as left alone if its chunk (block >> 4) is not
            // loaded. After that, it counts as left alone if its tickCount did not move since the
            // last tick.
            final int last = TICKS_SEEN.getOrDefault(entity.getId(), Integer.MIN_VALUE);
            final boolean leftAlone = last == Integer.MIN_VALUE
                    ? !level.hasChunk(entity.getBlockX() >> 4, entity.getBlockZ() >> 4)
                    : entity.tickCount == last;

            if (leftAlone) {
                far.add(entity);
            } else {
                seen.put(entity.getId(), entity.tickCount);
            }
        }

        for (final Entity entity : far) {
            // This is rechecked because ticking an earlier entity in this loop may have removed
            // this one.
            if (!entity.isRemoved()) {
                level.guardEntityTick(level::tickNonPassenger, entity);
                // The count is recorded after the tick, so next tick it is compared against the
                // value this loop produced.
                seen.put(entity.getId(), entity.tickCount);
            }
        }
        // Replacing the map wholesale forgets entities that left the reach or vanished.
        TICKS_SEEN.clear();
        TICKS_SEEN.putAll(seen);

        final Entity drone = level.getEntity(lockedId);
        final int before = drone != null ? TICKS_SEEN.getOrDefault(lockedId, Integer.MIN_VALUE) : Integer.MIN_VALUE;
        // droneStale grows only while the drone's recorded tickCount repeats. It falls to 0
        // whenever the drone is unloaded or outside the reach.
        droneStale = drone != null && before != Integer.MIN_VALUE && before == lastDroneTicks
                ? droneStale + 1 : 0;
        lastDroneTicks = before;
    }

    private static int lastDroneTicks = Integer.MIN_VALUE;

    // The feed -------------------------------------------------------------

    /** Farther than this from the received pose, the loaded body is not trusted for the feed. */
    private static final double ADRIFT = 8.0D;

    /**
     * Consecutive ticks the locked drone may show the same tick count before
     * the feed falls back to the received pose.
     */
    private static final int STALE_TICKS = 2;

    /** Feed camera world position and rotation. */
    public record FeedCamera(double x, double y, double z, float yaw, float pitch, float roll) {}

    /**
     * Where the feed's camera sits:
     *
     * <ul>
     * <li>on the locked drone's loaded body, when it is ticking and close to
     * the received pose;
     * <li>otherwise on the received pose ({@link #pose}), interpolated between
     * the last two arrivals.</ul>
     *
     * Null without a lock, a level, video for the locked kind, or a pose to fall back on.
     */
    @Nullable
    static FeedCamera camera(final float partialTick) {
        final ClientLevel level = Minecraft.getInstance().level;

        if (lockedId < 0 || level == null || !DetectorContactsPayload.hasVideo(lockedKind)) {
            return null;
        }
        final Entity entity = level.getEntity(lockedId);

        // The body is used only if it is no more than STALE_TICKS stale and within ADRIFT blocks
        // of the received pose. When no pose has arrived, the body is used unconditionally.
        if (entity instanceof InterceptorDroneEntity drone && !drone.isRemoved()
                && droneStale <= STALE_TICKS && (!hasPose || drone.distanceToSqr(POS[0], POS[1], POS[2]) < ADRIFT * ADRIFT)) {
            final Vec3 eye = drone.getEyePosition(partialTick);

            if (drone.flownOnSticks()) {
                final float[] angles = drone.cameraAngles(partialTick, drone.cameraTilt());
                return new FeedCamera(eye.x, eye.y, eye.z, angles[0], angles[1], angles[2]);
            }
            return new FeedCamera(eye.x, eye.y, eye.z, drone.getViewYRot(partialTick),
                    drone.getViewXRot(partialTick),
                    RateModeFlight.cameraRoll(drone.bodyRoll(partialTick)) * 0.5F);
        }

        if (!hasPose) {
            return null;
        }
        // Without a previous pose, t is 1, so the latest pose is shown as is.
        final float t = hasPrevious ? Mth.clamp(partialTick, 0.0F, 1.0F) : 1.0F;
        // slerp changes the quaternion it is called on, so PREVIOUS_ATTITUDE is copied first and
        // stays intact.
        final Quaternionf attitude = hasPrevious
                ? new Quaternionf(PREVIOUS_ATTITUDE).slerp(ATTITUDE, t)
                : new Quaternionf(ATTITUDE);

        final boolean molniya = lockedKind == DetectorContactsPayload.MOLNIYA;
        // A loaded body's tilt is used even when its position was rejected above. Otherwise kind 1
        // gets 10 and any other kind gets 25.
        final float tilt = entity instanceof InterceptorDroneEntity known ? known.cameraTilt()
                : molniya ? 10.0F : 25.0F;
        // Kind 1 uses the Molniya eye height and kind 2 the interceptor's; any other kind falls
        // back to the FPV drone's.
        final float eye = (molniya ? DroneEntities.MOLNIYA_DRONE.get()
                : lockedKind == DetectorContactsPayload.P1SUN
                ? DroneEntities.INTERCEPTOR_DRONE.get()
                : DroneEntities.FPV_DRONE.get()).getDimensions().eyeHeight();
        final float[] angles = RateModeFlight.cameraAnglesOf(attitude, tilt);
        final double x = hasPrevious ? Mth.lerp(t, PREVIOUS_POS[0], POS[0]) : POS[0];
        final double y = hasPrevious ? Mth.lerp(t, PREVIOUS_POS[1], POS[1]) : POS[1];
        final double z = hasPrevious ? Mth.lerp(t, PREVIOUS_POS[2], POS[2]) : POS[2];

        // The received pose is at the body's feet, so the eye height is added to y.
        return new FeedCamera(x, y + eye, z, angles[0], angles[1], angles[2]);
    }

    /** Resources were reloaded: drop the feed's terrain so it is rebuilt. */
    public static void resourcesReloaded() {
        FeedTerrain.reset();
        FeedFar.reset();
    }

}
