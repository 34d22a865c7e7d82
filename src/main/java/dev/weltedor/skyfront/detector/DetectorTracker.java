/*
 * Keeps a Feed in FEEDS for each player holding a detector, driven by serverTick. Each tick, hear
 * rebuilds the heard list and a contacts payload goes out. With a lock, the pose, fresh chunks and
 * far-ground tiles follow, and every few ticks a rescan pairs nearby entities. step and release,
 * called from the item, change the lock through relock, which takes a new id from the shared
 * lastFeed counter and clears what was sent. The public shows method tells the tracker side
 * whether an entity belongs to a player's feed, and handBack asks the tracker to judge paired
 * entities again after a lock change or when the feed ends.
 */
package dev.weltedor.skyfront.detector;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.detector.network.DetectorChunkPayload;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload;
import dev.weltedor.skyfront.detector.network.DetectorLodPayload;
import dev.weltedor.skyfront.detector.network.DetectorPosePayload;
import dev.weltedor.skyfront.drone.DroneLongRange;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.RebJamming;
import dev.weltedor.skyfront.drone.TrackerAccess;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.FpvDroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.entity.MolniyaDroneEntity;
import dev.weltedor.skyfront.drone.entity.ThermalDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionfc;

/**
 * Server side of the drone detector.
 * <p>
 * Every tick, each player holding a detector gets the drones it hears, nearest first. With a drone
 * locked, the holder also gets its pose and telemetry, the loaded chunks around it that the holder
 * does not have, the far ground from {@link FeedLod}, and the entities near it paired to them.
 * A lock change starts a new feed, so the client throws away the old picture. Putting the
 * detector away ends the feed and hands the entities back to the vanilla tracker.
 */
public final class DetectorTracker {

    /** Most contacts one payload carries; the reader refuses more. */
    private static final int MAX_CONTACTS = 64;

    /** Fresh chunks sent to a holder per tick. */
    private static final int CHUNK_BUDGET = 5;

    /** Entity rescan cadence, in ticks of the feed. */
    private static final int ENTITY_RESCAN_TICKS = 5;

    /**
     * Chunks past the ground radius the client keeps its tiles for (one far region); tiles sent
     * beyond that are forgotten here too, so they are sent again when the drone comes back.
     */
    private static final int GROUND_KEEP = 8;

    /** Active feed per holder. */
    private static final Map<UUID, Feed> FEEDS = new ConcurrentHashMap<>();

    /** The last feed id handed out; ids only grow, so a new feed never matches an old one. */
    private static int lastFeed;

    private DetectorTracker() {
    }

    /** Distance a detector hears a drone from, blocks. */
    public static int range() {
        // The int cast truncates the tuned value to whole blocks.
        return (int) DroneTuning.get(DroneTuning.Value.DETECTOR_RANGE);
    }

    /** Radius of the chunks sent around the locked drone, in chunks. */
    public static int feedRadius() {
        return (int) DroneTuning.get(DroneTuning.Value.DETECTOR_FEED_RADIUS);
    }

    /** Radius of the far ground around the locked drone, in chunks; 0 for none. */
    public static int lodRadius() {
        return (int) DroneTuning.get(DroneTuning.Value.DETECTOR_LOD_RADIUS);
    }

    /** Whether any player holds a detector. */
    public static boolean active() {
        // Lets callers skip per-entity work while nobody holds a detector; a feed exists from a
        // holder's first tick until serverTick or clear drops it.
        return !FEEDS.isEmpty();
    }

    /** Drops every feed and the far-ground tiles. */
    public static void clear() {
        FEEDS.clear();
        FeedLod.clear();
    }

    /** One holder's feed: the level, the lock, and what was sent for it. */
    private static final class Feed {

        private final ServerLevel level;
        /**
         * Not final: relock gives the same Feed object a new id, so payloads for the old lock and
         * the new one carry different ids.
         */
        private int id;
        /** Ticks since the feed started. */
        private int age;
        /**
         * Null means no lock; tick clears it as soon as the drone drops out of the heard list.
         */
        @Nullable
        private DroneEntity locked;
        /** The drones heard on the last tick, nearest first. */
        private List<DroneEntity> heard = List.of();
        /** Chunks sent for this feed. */
        private final LongOpenHashSet held = new LongOpenHashSet();
        /** Ground tiles sent, or found empty, for this feed. */
        private final LongOpenHashSet ground = new LongOpenHashSet();
        /** Entities currently paired through the feed. */
        private IntOpenHashSet shown = new IntOpenHashSet();

        private Feed(ServerLevel level, int id) {
            this.level = level;
            this.id = id;
        }

        /**
         * The contacts payload always carries a lock field, so -1 stands in for no lock.
         */
        private int lockedId() {
            return locked == null ? -1 : locked.getId();
        }

        /** Whether {@code victim} is paired to the holder through the locked drone. */
        private boolean shows(ServerPlayer holder, Entity victim, boolean wasShown) {
            // Read once, so every check below works on the same drone.
            DroneEntity drone = locked;
            // The entity and the holder must both still be in the feed's level; a holder who
            // changed level is shown nothing through this feed until serverTick gives them a new
            // one.
            if (drone == null || drone.isRemoved() || victim.level() != level || holder.level() != level) {
                return false;
            }
            // The locked drone carries the camera, so it is always shown.
            if (victim == drone) {
                return true;
            }
            // The holder is never paired to themself through the feed, and entities DroneLongRange
            // rejects are never paired.
            if (victim == holder || !DroneLongRange.worthShowing(victim)) {
                return false;
            }
            // One chunk of hysteresis for entities already shown.
            int limit = feedRadius() + (wasShown ? 1 : 0);
            ChunkPos at = victim.chunkPosition();
            ChunkPos from = drone.chunkPosition();
            // The test is per axis, so the area is a square of chunks centred on the drone's
            // chunk, not a circle.
            return Math.abs(at.x - from.x) <= limit && Math.abs(at.z - from.z) <= limit;
        }
    }

    /** Whether {@code victim} should be shown to {@code player} through a detector feed. */
    public static boolean shows(ServerPlayer player, Entity victim, boolean alreadyShown) {
        // Skips the map lookup for every entity while no feed exists.
        if (FEEDS.isEmpty()) {
            return false;
        }
        Feed feed = FEEDS.get(player.getUUID());
        return feed != null && feed.shows(player, victim, alreadyShown);
    }

    /** Whether the player has a detector in either hand. */
    private static boolean holding(Player player) {
        return player.getMainHandItem().is(DroneItems.DRONE_DETECTOR.get())
                || player.getOffhandItem().is(DroneItems.DRONE_DETECTOR.get());
    }

    /** Steps the holder's lock to the next drone heard, nearest first, wrapping round. */
    public static void step(ServerPlayer holder) {
        // Does nothing before the holder's first tick with the detector in hand, or when nothing
        // is heard.
        Feed feed = FEEDS.get(holder.getUUID());
        if (feed == null || feed.heard.isEmpty()) {
            return;
        }
        // With nothing locked, indexOf gives -1 and the nearest drone is taken.
        int at = feed.heard.indexOf(feed.locked);
        // For example, with heard [A, B, C] and C locked, at is 2 and (2 + 1) % 3 is 0, so the
        // lock wraps to A; with nothing locked, at is -1 and index 0 again gives A, the nearest
        // drone.
        DroneEntity next = feed.heard.get((at + 1) % feed.heard.size());
        // With a single drone heard and already locked, the step lands on it again and the feed is
        // not restarted.
        if (next != feed.locked) {
            relock(holder, feed, next);
        }
    }

    /** Releases the holder's lock. */
    public static void release(ServerPlayer holder) {
        Feed feed = FEEDS.get(holder.getUUID());
        if (feed != null && feed.locked != null) {
            relock(holder, feed, null);
        }
    }

    /** Locks {@code drone}, or nothing, as a new feed: what was sent for the old lock is forgotten. */
    private static void relock(ServerPlayer holder, Feed feed, @Nullable DroneEntity drone) {
        feed.locked = drone;
        // The shared counter keeps the new id distinct from every earlier feed of every holder.
        feed.id = ++lastFeed;
        // Age 0 makes the next tick rescan entities at once; clearing held and ground makes
        // streamChunks and sendGround send everything again around the new drone.
        feed.age = 0;
        feed.held.clear();
        feed.ground.clear();
        // The lock is changed first, so the tracker judges each entity against the new one.
        handBack(holder, feed);
    }

    /** Hands the entities the feed paired back to the vanilla tracker. */
    private static void handBack(ServerPlayer holder, Feed feed) {
        // The set is replaced even when the hand-back below is skipped, so the feed's next rescan
        // treats every entity as new.
        IntOpenHashSet shown = feed.shown;
        feed.shown = new IntOpenHashSet();
        // A holder who has disconnected or is in another level is not re-judged against this
        // feed's level.
        if (holder.hasDisconnected() || holder.level() != feed.level) {
            return;
        }
        // Each id is looked up again; an entity whose tracker entry has gone is skipped.
        for (int id : shown) {
            TrackerAccess.Entry entry = TrackerAccess.tracked(feed.level, id);
            if (entry != null) {
                // The entry judges the holder again; with the feed no longer pairing the entity,
                // the vanilla rules decide whether the holder keeps it.
                entry.skyfront$updatePlayer(holder);
            }
        }
    }

    /** Ends a holder's feed. */
    private static void end(ServerPlayer holder, Feed feed) {
        // Removed first, so the tracker no longer sees the feed when the entities are handed back.
        FEEDS.remove(holder.getUUID(), feed);
        // The two-argument remove above drops the map entry only while it is still this feed, so a
        // newer feed put for the same player is kept.
        handBack(holder, feed);
    }

    /** Runs every holder's feed; feeds of players who put the detector away or left end. */
    public static void serverTick(MinecraftServer server) {
        for (ServerPlayer holder : server.getPlayerList().getPlayers()) {
            Feed feed = FEEDS.get(holder.getUUID());
            // The feed ends when the player stops holding the detector, is a spectator, is not in
            // a ServerLevel, or has a client that cannot receive detector payloads.
            if (!holding(holder) || holder.isSpectator() || !(holder.level() instanceof ServerLevel level)
                    || !holder.connection.hasChannel(DetectorContactsPayload.TYPE)) {
                if (feed != null) {
                    end(holder, feed);
                }
                continue;
            }
            // A holder who changed level starts over there.
            if (feed == null || feed.level != level) {
                if (feed != null) {
                    end(holder, feed);
                }
                // The new feed starts with no lock and empty sent sets, under an id no earlier
                // feed used.
                feed = new Feed(level, ++lastFeed);
                FEEDS.put(holder.getUUID(), feed);
            }
            tick(holder, feed);
        }
        // A holder who left takes nothing with them: their connection is gone.
        FEEDS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    private static void tick(ServerPlayer holder, Feed feed) {
        // Rebuilt before the lock check, so a lock never outlives the drone's place among the
        // drones heard.
        feed.heard = hear(holder, feed.level);
        // A lock on a drone no longer heard (gone, out of range) is lost.
        if (feed.locked != null && !feed.heard.contains(feed.locked)) {
            relock(holder, feed, null);
        }

        List<DetectorContactsPayload.Contact> contacts = new ArrayList<>(feed.heard.size());
        for (DroneEntity drone : feed.heard) {
            double dx = drone.getX() - holder.getX();
            double dz = drone.getZ() - holder.getZ();
            // Compass bearing from the holder: 0 toward -z (north), clockwise.
            float bearing = (float) ((Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0);
            contacts.add(new DetectorContactsPayload.Contact(drone.getId(), kind(drone),
                    drone.distanceTo(holder), bearing));
        }
        // Sent every tick, even with no contacts, so the client always has the current feed id and
        // lock.
        PacketDistributor.sendToPlayer(holder, new DetectorContactsPayload(feed.id, feed.lockedId(), contacts));

        if (feed.locked != null) {
            sendPose(holder, feed, feed.locked);
            streamChunks(holder, feed, feed.locked);
            sendGround(holder, feed, feed.locked);
            // Age is 0 on a feed's first tick, so the rescan runs at once and then every fifth
            // tick.
            if (feed.age % ENTITY_RESCAN_TICKS == 0) {
                rescanEntities(holder, feed, feed.locked);
            }
        }
        feed.age++;
    }

    /** The drones within range of the holder, fibre drones left out, nearest first, at most 64. */
    private static List<DroneEntity> hear(ServerPlayer holder, ServerLevel level) {
        double range = range();
        // Distances are compared squared to avoid a square root per drone.
        double rangeSqr = range * range;
        // A fibre drone's link runs down its line; there is nothing on the air to hear.
        List<DroneEntity> heard = new ArrayList<>(level.getEntitiesOfClass(DroneEntity.class,
                holder.getBoundingBox().inflate(range),
                drone -> !(drone instanceof KvnDroneEntity) && !drone.isRemoved()
                        && drone.distanceToSqr(holder) <= rangeSqr));
        heard.sort(Comparator.comparingDouble(drone -> drone.distanceToSqr(holder)));
        // The sublist is copied so the returned list does not depend on the longer sorted one.
        return heard.size() > MAX_CONTACTS ? new ArrayList<>(heard.subList(0, MAX_CONTACTS)) : heard;
    }

    /** The contact kind the client draws for a drone. */
    private static byte kind(DroneEntity drone) {
        // The checks run in this order and the first match wins.
        if (drone instanceof MolniyaDroneEntity) {
            return DetectorContactsPayload.MOLNIYA;
        }
        if (drone instanceof FpvDroneEntity) {
            return DetectorContactsPayload.FPV;
        }
        if (drone instanceof InterceptorDroneEntity) {
            return DetectorContactsPayload.P1SUN;
        }
        return drone instanceof ThermalDroneEntity
                ? DetectorContactsPayload.MAVIC_T : DetectorContactsPayload.MAVIC_PRO;
    }

    /** The locked drone's position, attitude and OSD telemetry. */
    private static void sendPose(ServerPlayer holder, Feed feed, DroneEntity drone) {
        Vec3 velocity = drone.getDeltaMovement();
        // Without a link home, the drone's own position is sent as home.
        Vec3 home = drone.linkHome() != null ? drone.linkHome() : drone.position();
        // The throttle goes as a whole percentage (a stick of 0.734 becomes 73), and the vertical
        // speed is multiplied by 20 ticks per second, so 0.1 blocks per tick is sent as 2.
        DetectorPosePayload.Osd osd = new DetectorPosePayload.Osd(
                drone.bodyPitch(1.0F), drone.bodyRoll(1.0F),
                // +180 so heading 0 is north (-z).
                Mth.positiveModulo(drone.getYRot() + 180.0F, 360.0F),
                drone.getCharge(),
                drone.isArmed(), drone.justArmed(),
                drone.flightSeconds(),
                Math.round(drone.throttleStick() * 100.0F),
                drone.inputLoad(),
                drone.isGrounded(),
                // Blocks per tick to km/h is ×72; the climb goes in blocks per second.
                (float) (velocity.length() * SkyfrontConfig.KMH_PER_BLOCK_TICK), (float) (velocity.y * 20.0),
                home.x, home.y, home.z,
                linkReach(drone),
                drone.thermalCamera());
        // The quaternion's four components are sent separately, next to the position.
        Quaternionfc attitude = drone.linkAttitude();
        PacketDistributor.sendToPlayer(holder, new DetectorPosePayload(feed.id,
                drone.getX(), drone.getY(), drone.getZ(),
                attitude.x(), attitude.y(), attitude.z(), attitude.w(), osd));
    }

    /**
     * How far the drone's own link has stretched, 0 to 1: its pilot's distance over the control
     * range, or the jamming when that is worse. Without a pilot only the jamming counts.
     */
    private static float linkReach(DroneEntity drone) {
        // For example, a pilot 300 blocks from a drone with a control range of 600 gives 0.5, and
        // a jamming strength of 0.7 wins; a pilot 900 blocks away is clamped to 1.0.
        float jam = RebJamming.strength(drone);
        // The pilot is looked up only in the drone's level, so a controller who is elsewhere or
        // offline counts as no pilot.
        Player pilot = drone.getControllerId().map(id -> drone.level().getPlayerByUUID(id)).orElse(null);
        if (pilot == null) {
            return jam;
        }
        return Math.max((float) Mth.clamp(pilot.distanceTo(drone) / drone.controlRange(), 0.0, 1.0), jam);
    }

    /**
     * Sends the loaded chunks around the drone that the holder neither has nor was sent for this
     * feed, nearest first, a capped batch per tick.
     */
    private static void streamChunks(ServerPlayer holder, Feed feed, DroneEntity drone) {
        ServerLevel level = feed.level;
        ChunkPos centre = drone.chunkPosition();
        int radius = feedRadius();
        LongOpenHashSet wanted = new LongOpenHashSet();
        List<Long> fresh = new ArrayList<>();
        // The box holds (2r + 1)² chunks; with a radius of 4 that is 81.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = centre.x + dx;
                int z = centre.z + dz;
                long cp = ChunkPos.asLong(x, z);
                wanted.add(cp);
                // Chunks in the holder's own view reach them the vanilla way.
                if (!feed.held.contains(cp) && !holder.getChunkTrackingView().contains(x, z)) {
                    fresh.add(cp);
                }
            }
        }
        // Chunks that left the box are forgotten, so they are sent again if the drone returns.
        feed.held.removeIf(cp -> !wanted.contains(cp));
        // Nearest first, so the chunks under the drone arrive before the edges.
        fresh.sort(Comparator.comparingLong(cp -> DroneLongRange.distanceSqr(cp, centre)));

        int sent = 0;
        for (long cp : fresh) {
            // getChunkNow neither loads nor generates, so a chunk that is not loaded is simply
            // absent here.
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(cp), ChunkPos.getZ(cp));
            // Only loaded chunks are sent; an unloaded one is tried again on a later tick.
            if (chunk == null) {
                continue;
            }
            // The light data goes with the chunk, so the client can light the chunk it builds from
            // it.
            PacketDistributor.sendToPlayer(holder, new DetectorChunkPayload(feed.id,
                    chunk.getPos().x, chunk.getPos().z,
                    new ClientboundLevelChunkPacketData(chunk),
                    new ClientboundLightUpdatePacketData(chunk.getPos(), level.getLightEngine(), null, null)));
            // A chunk is marked only once sent; one that was skipped stays fresh and is tried
            // again on later ticks.
            feed.held.add(cp);
            // Only sent chunks count against the budget, so 81 fresh loaded chunks take 17 ticks
            // at 5 per tick.
            if (++sent >= CHUNK_BUDGET) {
                break;
            }
        }
    }

    /**
     * Sends the far-ground tiles around the drone not yet sent for this feed, nearest first, at
     * most one payload's worth per tick. A tile still being read is asked for again later; an
     * empty one is never sent.
     */
    private static void sendGround(ServerPlayer holder, Feed feed, DroneEntity drone) {
        int radius = lodRadius();
        if (radius <= 0) {
            return;
        }
        ChunkPos centre = drone.chunkPosition();
        // For example, a far-ground radius of 12 keeps tile records up to 20 chunks away on either
        // axis; farther ones are dropped before the new wanted list is built.
        int keep = radius + GROUND_KEEP;
        feed.ground.removeIf(cp -> Math.max(Math.abs(ChunkPos.getX(cp) - centre.x),
                Math.abs(ChunkPos.getZ(cp) - centre.z)) > keep);

        List<Long> wanted = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long cp = ChunkPos.asLong(centre.x + dx, centre.z + dz);
                if (!feed.ground.contains(cp)) {
                    wanted.add(cp);
                }
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        wanted.sort(Comparator.comparingLong(cp -> DroneLongRange.distanceSqr(cp, centre)));

        List<DetectorLodPayload.Entry> tiles = new ArrayList<>();
        for (long cp : wanted) {
            int x = ChunkPos.getX(cp);
            int z = ChunkPos.getZ(cp);
            // Null means the tile is still being read; it is not recorded, so a later tick asks
            // again.
            FeedLod.Tile tile = FeedLod.get(feed.level, x, z);
            if (tile == null) {
                continue;
            }
            // Recorded before the NONE check, so an empty tile is asked for only once per feed.
            feed.ground.add(cp);
            if (tile == FeedLod.NONE) {
                continue;
            }
            tiles.add(new DetectorLodPayload.Entry(x, z, tile.heights(), tile.colours()));
            // The batch stops at the payload's cap; the remaining tiles go on later ticks.
            if (tiles.size() >= DetectorLodPayload.MAX_TILES) {
                break;
            }
        }
        // No payload goes out when every tile was pending or empty.
        if (!tiles.isEmpty()) {
            PacketDistributor.sendToPlayer(holder, new DetectorLodPayload(tiles));
        }
    }

    /**
     * Pairs the entities near the drone to the holder and hands back the ones no longer near it.
     */
    private static void rescanEntities(ServerPlayer holder, Feed feed, DroneEntity drone) {
        ServerLevel level = feed.level;
        // The hysteresis limit is one chunk past the radius; a further chunk covers the farthest
        // block of it.
        double reach = (feedRadius() + 2) * 16.0;
        // The box spans the level's whole build height plus a margin of 64 blocks above and below.
        AABB area = new AABB(
                drone.getX() - reach, level.getMinBuildHeight() - 64.0, drone.getZ() - reach,
                drone.getX() + reach, level.getMaxBuildHeight() + 64.0, drone.getZ() + reach);

        IntOpenHashSet seen = new IntOpenHashSet();
        // Every entity in the box is considered; only those with a tracker entry can be paired.
        for (Entity victim : level.getEntities((Entity) null, area, e -> true)) {
            TrackerAccess.Entry entry = TrackerAccess.tracked(level, victim.getId());
            if (entry == null) {
                continue;
            }
            // Counts the holder as already seeing the entity by any route, vanilla view included,
            // so the wider limit applies to those too.
            boolean wasShown = entry.skyfront$seenBy().contains(holder.connection);
            if (feed.shows(holder, victim, wasShown)) {
                seen.add(victim.getId());
                // Only newcomers go to the tracker; the mixin pairs them through shows().
                if (!wasShown) {
                    entry.skyfront$updatePlayer(holder);
                }
            }
        }
        // Entities paired last time but not now are handed back, so the tracker can drop them for
        // this holder.
        IntOpenHashSet previous = feed.shown;
        feed.shown = seen;
        for (int id : previous) {
            if (!seen.contains(id)) {
                TrackerAccess.Entry entry = TrackerAccess.tracked(level, id);
                if (entry != null) {
                    entry.skyfront$updatePlayer(holder);
                }
            }
        }
    }
}
