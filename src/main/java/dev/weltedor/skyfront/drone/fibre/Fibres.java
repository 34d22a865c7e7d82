package dev.weltedor.skyfront.drone.fibre;

import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.network.FibreCutPayload;
import dev.weltedor.skyfront.drone.network.FibreRemovePayload;
import dev.weltedor.skyfront.drone.network.FibreSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side manager of live fibres: keeps each {@link Spool} after its drone is gone, cuts fibres hit by explosions,
 * bullets and players, and syncs them to nearby clients.
 */
@EventBusSubscriber(modid = "skyfront")
public final class Fibres {
    /** Horizontal distance within which a player is first sent a fibre. */
    private static final double SEND_RANGE = 160.0;
    /** A little past {@link #SEND_RANGE} so a player standing on the boundary cannot flap between sync and remove every tick. */
    private static final double FORGET_RANGE = 192.0;
    /** Ticks between periodic syncs of each spool. */
    private static final int SYNC_EVERY = 4;
    /** How far a player's cut ray may miss the fibre. */
    private static final double CUT_TOLERANCE = 0.5;
    /** Added to the player's block interaction range when cutting. */
    private static final double CUT_REACH_SLACK = 1.0;
    /** Segment indices tested either side of the segment a client claims to have cut. */
    private static final int CUT_SEARCH = 2;
    /** How far from the server's idea of the player's eye a cut's claimed position may sit. */
    private static final double CUT_EYE_SLACK = 2.0;
    /** Cosine of the most a cut's line of sight may disagree with where the player is actually looking. */
    private static final double CUT_AIM_SLACK = Math.cos(Math.toRadians(40.0));
    /** Ticks a line lingers after it lost its drone, ran out or was cut. */
    public static final long AFTER_DRONE_GONE = 300L;
    /** Smallest reach an explosion is given against a fibre. */
    private static final double BLAST_MIN_REACH = 1.5;
    /** How close a bullet's path must pass to a segment to cut it. */
    private static final double BULLET_TOLERANCE = 0.15;
    /** Projectile entity types from other mods that can cut a fibre. */
    private static final Set<ResourceLocation> BULLETS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tacz", "bullet"),
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "projectile"));

    /**
     * This stays null until isBullet first runs.
     */
    @Nullable
    private static Set<EntityType<?>> bulletTypes;

    /** One live fibre, and the record of who has been told about it. */
    public static final class Spool {
        private final int id;
        /** The level the drone was in when the spool was opened. */
        private final ServerLevel level;
        private final UUID droneUuid;
        private final FibreLine line;
        @Nullable
        private KvnDroneEntity drone;
        /**
         * Long.MAX_VALUE means the spool never expires on its own.
         */
        private long expiresAt = Long.MAX_VALUE;
        /** What each player has been told, keyed by player UUID: line size, cut segment and drone id. */
        private final Map<UUID, int[]> sent = new HashMap<>();

        private Spool(int id, KvnDroneEntity drone, FibreLine line) {
            this.id = id;
            this.level = (ServerLevel)drone.level();
            this.droneUuid = drone.getUUID();
            this.line = line;
            this.drone = drone;
        }

        public FibreLine line() {
            return line;
        }

        /** Straight segments between stored points, +1 for the one leading to the drone's nozzle while it is present and the line is uncut. */
        private int segments() {
            // For example, 3 stored points with the drone present and uncut give 2 + 1 = 3
            // segments. Once the drone is gone or the line is cut, the same line gives 2.
            return Math.max(0, this.line.size() - 1) + (this.drone != null && !this.line.isCut() ? 1 : 0);
        }

        private int droneId() {
            return this.drone != null ? this.drone.getId() : -1;
        }
    }

    private static final Map<Integer, Spool> SPOOLS = new HashMap<>();
    /** At most one live fibre per drone UUID. */
    private static final Map<UUID, Spool> BY_DRONE = new HashMap<>();
    private static int nextId = 1;

    private Fibres() {
    }

    // ==== doing ====

    /**
     * Hands back the spool a drone with this UUID left behind in the same level, rebinding it to the drone, or null if there is none.
     */
    @Nullable
    public static Spool reattach(final KvnDroneEntity drone) {
        final Spool spool = BY_DRONE.get(drone.getUUID());
        // A drone with the same UUID in another level does not get the spool; the spool stays
        // where it is.
        if (spool == null || spool.level != drone.level()) {
            return null;
        }
        spool.drone = drone;
        if (!spool.line.isCut()) {
            // Only an uncut line gets unlimited life back. A cut line keeps its countdown even
            // after its drone returns.
            spool.expiresAt = Long.MAX_VALUE;
        }
        return spool;
    }

    /** Whether a spool is still open — false once it was superseded or closed. */
    public static boolean isOpen(final Spool spool) {
        return SPOOLS.get(spool.id) == spool;
    }

    /** Opens a spool for a drone; any previous spool of the same drone is closed. */
    public static Spool open(final KvnDroneEntity drone, final FibreLine line) {
        final Spool old = BY_DRONE.get(drone.getUUID());
        if (old != null) { // a drone cannot hold two lines
            close(old);
        }
        // Ids are never reused while the server runs, so isOpen can tell a closed spool from its
        // successor.
        final Spool spool = new Spool(nextId++, drone, line);
        SPOOLS.put(spool.id, spool);
        BY_DRONE.put(spool.droneUuid, spool);
        return spool;
    }

    /**
     * The drone is going away. Unloading keeps the spool for the drone to reattach to; a killed or discarded drone leaves its line
     * hanging until it expires; any other reason closes the spool.
     */
    public static void droneGone(final Spool spool, @Nullable final Entity.RemovalReason reason) {
        spool.drone = null;
        // With no reason the drone is only unbound, and the spool keeps its current expiry and its
        // BY_DRONE entry.
        if (reason == null) {
            return;
        }
        switch (reason) {
            // The spool keeps its BY_DRONE entry and expiry, so it waits for the drone to reload
            // and call reattach.
            case UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER:
                break;
            case KILLED, DISCARDED:
                if (spool.line.size() < 2) { // nothing to leave hanging
                    close(spool);
                } else {
                    // Math.min means a later event can only bring the expiry forward, never push
                    // it back.
                    spool.expiresAt = Math.min(spool.expiresAt, spool.level.getGameTime() + AFTER_DRONE_GONE);
                    // The two-argument remove only drops the entry if it still maps to this spool,
                    // so a newer spool for the same UUID survives. Once removed, reattach can no
                    // longer find the hanging line, so a respawned drone starts a fresh one.
                    BY_DRONE.remove(spool.droneUuid, spool);
                } return;
            default:
                close(spool);
        }
    }

    /** Closes a spool and tells every player who was sent it that it is gone. */
    public static void close(final Spool spool) {
        SPOOLS.remove(spool.id);
        // The two-argument remove only drops the entry if it still maps to this spool, so closing
        // an old spool never unlinks the drone's current one.
        BY_DRONE.remove(spool.droneUuid, spool);
        final FibreRemovePayload removal = new FibreRemovePayload(spool.id);
        for (final UUID told : spool.sent.keySet()) {
            // Players who are no longer in this level are skipped; their record has been forgotten
            // or is about to be dropped.
            if (spool.level.getPlayerByUUID(told) instanceof final ServerPlayer player && player.connection.hasChannel(FibreRemovePayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, removal);
            }
        }
        spool.sent.clear();
    }

    /** Syncs the spool right away if it is still open. */
    public static void changed(final Spool spool) {
        if (SPOOLS.get(spool.id) == spool) {
            sync(spool);
        }
    }

    /** The drone's line has run out: the spool gets the same expiry as one that lost its drone. */
    public static void ranOut(final Spool spool) {
        spool.expiresAt = Math.min(spool.expiresAt, spool.level.getGameTime() + AFTER_DRONE_GONE);
        changed(spool);
    }

    // ==== shooting ====

    /** Cuts a spool at the given segment, tells the drone and syncs the change. */
    private static void sever(final Spool spool, final int segment, final Vec3 at, final boolean snap) {
        spool.line.cut(segment);
        spool.expiresAt = Math.min(spool.expiresAt, spool.level.getGameTime() + AFTER_DRONE_GONE);
        if (snap) {
            spool.level.playSound(null, at.x, at.y, at.z, SoundEvents.LEASH_KNOT_BREAK, SoundSource.PLAYERS, 0.9f, 1.5f);
        }
        if (spool.drone != null) {
            spool.drone.fibreSevered(false);
        }
        sync(spool);
    }

    /** The far end of segment {@code i}: the next stored point, or the drone's nozzle for the last segment. */
    private static Vec3 segmentEnd(final Spool spool, final int i, final long now) {
        // Only valid for i below segments(). A last segment past the stored points is counted only
        // while the drone is present, so the drone is non-null here.
        return i + 1 < spool.line.size() ? spool.line.at(i + 1, now) : spool.drone.nozzle(1.0f);
    }

    /** An explosion cuts every uncut fibre in its reach at the segment nearest its centre, unless the drone itself caused it. */
    @SubscribeEvent
    public static void onDetonate(final ExplosionEvent.Detonate event) {
        if (SPOOLS.isEmpty() || !(event.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final Vec3 centre = event.getExplosion().center();
        // For example, an explosion of radius 0.5 is still given a reach of 1.5.
        final double reach = Math.max(BLAST_MIN_REACH, event.getExplosion().radius());
        final Entity source = event.getExplosion().getDirectSourceEntity();
        final long now = level.getGameTime();
        for (final Spool spool : new ArrayList<>(SPOOLS.values())) {
            if (spool.level != level || spool.line.isCut()) {
                continue;
            }
            // the drone's own explosion does not cut its fibre
            if (source != null && source == spool.drone) {
                continue;
            }
            if (spool.line.horizontalDistanceTo(centre.x, centre.z) > reach) {
                continue; // prefilter — the per-segment test below decides
            }
            int best = -1;
            double bestDistance = reach;
            Vec3 bestPoint = null;
            final int segments = spool.segments();
            for (int i = 0; i < segments; i++) {
                final Vec3 start = spool.line.at(i, now);
                final Vec3 end = segmentEnd(spool, i, now);
                final double[] near = FibreLine.pointToSegment(centre, start, end);
                // With <=, a segment exactly at reach still counts, and on a tie the later segment
                // wins. A segment wins only if it is no farther than the best found so far.
                if (near[0] <= bestDistance) {
                    best = i;
                    bestDistance = near[0];
                    bestPoint = start.lerp(end, near[1]);
                }
            }
            if (best >= 0) {
                sever(spool, best, bestPoint, false);
            }
        }
    }


    /** A bullet whose path this tick passes close to a fibre segment cuts it there. */
    @SubscribeEvent
    public static void onEntityTick(final EntityTickEvent.Post event) {
        if (SPOOLS.isEmpty()) {
            return;
        }
        final Entity bullet = event.getEntity();
        if (!isBullet(bullet) || !(bullet.level() instanceof final ServerLevel level)) {
            return;
        }
        Vec3 from = new Vec3(bullet.xo, bullet.yo, bullet.zo);
        Vec3 to = bullet.position();
        if (bullet.isRemoved() || to.distanceToSqr(from) < 1.0E-6) { // it hit something this tick; trace its motion up to the first block instead
            final BlockHitResult wall = level.clip(new ClipContext(from, from.add(bullet.getDeltaMovement()), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet));
            to = wall.getType() == HitResult.Type.MISS ? from.add(bullet.getDeltaMovement()) : wall.getLocation();
        }
        // If there is still no motion after the trace, there is no path to test against the
        // fibres.
        if (to.distanceToSqr(from) < 1.0E-6) {
            return;
        }
        // This is the path's XZ bounding box, used for cheap rejects before the exact distance
        // test.
        final double minX = Math.min(from.x, to.x);
        final double maxX = Math.max(from.x, to.x);
        final double minZ = Math.min(from.z, to.z);
        final double maxZ = Math.max(from.z, to.z);
        final long now = level.getGameTime();
        for (final Spool spool : new ArrayList<>(SPOOLS.values())) {
            if (spool.level != level || spool.line.isCut()) {
                continue;
            }
            if (!spool.line.overlaps(minX, minZ, maxX, maxZ, 2.15)) {
                continue; // the path misses this whole line
            }
            final int segments = spool.segments();
            for (int i = 0; i < segments; i++) {
                final Vec3 start = spool.line.at(i, now);
                final Vec3 end = segmentEnd(spool, i, now);
                // Skipping is exact here: if the boxes are farther apart than BULLET_TOLERANCE on
                // either axis, the true distance is larger as well.
                if (Math.max(start.x, end.x) < minX - BULLET_TOLERANCE || Math.min(start.x, end.x) > maxX + BULLET_TOLERANCE
                        || Math.max(start.z, end.z) < minZ - BULLET_TOLERANCE || Math.min(start.z, end.z) > maxZ + BULLET_TOLERANCE) {
                    continue;
                }
                final double[] hit = FibreLine.segmentToSegment(from, to, start, end);
                if (hit[0] <= BULLET_TOLERANCE) {
                    sever(spool, i, start.lerp(end, hit[1]), true);
                    // One cut per spool per tick is enough, and the cut line is skipped from then
                    // on.
                    break;
                }
            }
        }
    }

    /** Whether the entity is one of the {@link #BULLETS} types. */
    private static boolean isBullet(final Entity entity) {
        Set<EntityType<?>> types = bulletTypes;
        // The resolved set is cached and never rebuilt. Ids that are not registered are left out,
        // so when neither mod is present nothing is a bullet.
        if (types == null) { // resolved lazily on first use
            types = new HashSet<>();
            for (final ResourceLocation id : BULLETS) {
                BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(types::add);
            }
            bulletTypes = types;
        }
        return types.contains(entity.getType());
    }

    // ==== cutting ====

    /** Handles a player's request to cut a fibre, checking the claimed eye, aim, reach and line of sight on the server. */
    public static void cut(final ServerPlayer player, final FibreCutPayload payload) {
        final Spool spool = SPOOLS.get(payload.spool());
        if (spool == null || spool.level != player.level() || spool.line.isCut()
                || !player.isAlive() || player.isSpectator()) {
            return;
        }
        final int segments = spool.segments();
        // The claimed segment is checked before it becomes the centre of the search window.
        if (payload.segment() < 0 || payload.segment() >= segments) {
            return;
        }
        final long now = spool.level.getGameTime();
        final Vec3 eye = new Vec3(payload.eyeX(), payload.eyeY(), payload.eyeZ());
        Vec3 look = new Vec3(payload.lookX(), payload.lookY(), payload.lookZ());
        // This rejects NaN or infinite values and a near-zero look vector before it is normalized.
        // The eye must be within 2 blocks of the server's eye, and the aim within 40° (cosine
        // about 0.766) of the server's view.
        if (!Double.isFinite(eye.x) || !Double.isFinite(eye.y) || !Double.isFinite(eye.z)
                || !Double.isFinite(look.x) || !Double.isFinite(look.y) || !Double.isFinite(look.z)
                || look.lengthSqr() < 1.0E-4 || eye.distanceToSqr(player.getEyePosition()) > CUT_EYE_SLACK * CUT_EYE_SLACK
                || look.normalize().dot(player.getViewVector(1.0f)) < CUT_AIM_SLACK) {
            return;
        }
        look = look.normalize();
        final double reach = player.blockInteractionRange() + CUT_REACH_SLACK;
        int best = -1;
        double bestMiss = CUT_TOLERANCE;
        Vec3 bestPoint = null;
        // For example, a claim of segment 5 on a 6-segment line searches segments 3 to 5.
        final int first = Math.max(0, payload.segment() - CUT_SEARCH);
        final int last = Math.min(segments - 1, payload.segment() + CUT_SEARCH);
        for (int i = first; i <= last; i++) {
            final Vec3 start = spool.line.at(i, now);
            // This is the same end point as segmentEnd, and it relies on the same guarantee that
            // the drone is present when i reaches the last stored point.
            final Vec3 end = i + 1 < spool.line.size() ? spool.line.at(i + 1, now) : spool.drone.nozzle(1.0f);
            // [0] is how far the ray misses the segment, [1] how far along the ray the closest point lies
            final double[] fibreHit = FibreLine.rayToSegment(eye, look, start, end);
            // bestMiss shrinks as matches are found, so the segment the ray passes closest to
            // wins. On a tie the later segment replaces the earlier one.
            if (fibreHit[1] > reach || fibreHit[0] > bestMiss) {
                continue;
            }
            best = i;
            bestMiss = fibreHit[0];
            // The cut point lies on the player's ray, not exactly on the fibre; it can be up to
            // CUT_TOLERANCE away from the fibre.
            bestPoint = eye.add(look.scale(fibreHit[1]));
        }
        if (best < 0) {
            return;
        }
        final BlockHitResult wall = spool.level.clip(new ClipContext(eye, bestPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block counts only if it is hit more than CUT_TOLERANCE before the cut point, so a
        // fibre resting against a block can still be cut.
        if (wall.getType() != HitResult.Type.MISS && wall.getLocation().distanceTo(eye) < eye.distanceTo(bestPoint) - CUT_TOLERANCE) {
            return; // a block stands between the player's eye and the cut point
        }
        sever(spool, best, bestPoint, true);
    }

    // ==== time ====

    /** Closes expired spools of this level and syncs each of the others every {@link #SYNC_EVERY} ticks, staggered by id. */
    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof final ServerLevel level) || SPOOLS.isEmpty()) {
            return;
        }
        final long now = level.getGameTime();
        // This is a copy because close removes from SPOOLS while the loop runs.
        for (final Spool spool : new ArrayList<>(SPOOLS.values())) {
            if (spool.level != level) {
                continue;
            }
            if (now >= spool.expiresAt) {
                close(spool);
                continue;
            }
            // Staggering by id spreads spools over ticks: id 1 syncs at ticks 3, 7, 11, and id 2
            // at ticks 2, 6, 10.
            if ((now + spool.id) % SYNC_EVERY == 0) {
                sync(spool);
            }
        }
    }

    // ==== sync ====

    @SubscribeEvent
    public static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        // After a dimension change, a respawn or a logout, the player's record is cleared so the
        // next sync sends every fibre in range to them in full.
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
    }

    /** Forgets what a player was told, so every fibre in range is sent to them again in full. */
    private static void forget(final UUID player) {
        for (final Spool spool : SPOOLS.values()) {
            spool.sent.remove(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Ids restart at 1 for the next server run, once all spools have been dropped.
        SPOOLS.clear();
        BY_DRONE.clear();
        nextId = 1;
    }

    private static void sync(final Spool spool) {
        final ServerLevel level = spool.level;
        final FibreLine line = spool.line;
        // drop players no longer in this level
        spool.sent.keySet().removeIf(id -> level.getPlayerByUUID(id) == null);
        final int size = line.size();
        final int cut = line.cutSegment();
        final int droneId = spool.droneId();
        for (final ServerPlayer player : level.players()) {
            // Players without the channel are never recorded, so they are checked again on every
            // sync.
            if (!player.connection.hasChannel(FibreSyncPayload.TYPE)) {
                continue; // the client cannot receive fibres
            }
            final UUID id = player.getUUID();
            @Nullable final int[] told = spool.sent.get(id);
            final double away = line.horizontalDistanceTo(player.getX(), player.getZ());
            if (told == null) {
                // An empty line is never sent or recorded, so its first send happens once it has
                // points.
                if (size > 0 && away <= SEND_RANGE) {
                    PacketDistributor.sendToPlayer(player, FibreSyncPayload.of(spool.id, droneId, line, 0));
                    spool.sent.put(id, new int[] { size, cut, droneId });
                }
                continue;
            }
            // Between SEND_RANGE and FORGET_RANGE nothing changes: players not yet told stay
            // untold, and players already told keep getting updates.
            if (away > FORGET_RANGE) {
                PacketDistributor.sendToPlayer(player, new FibreRemovePayload(spool.id));
                spool.sent.remove(id);
                continue;
            }
            // The last argument is the line size this player last received (0 on a first send at
            // 449). The record is updated only after sending, so the next comparison is against
            // what was actually sent.
            if (told[0] != size || told[1] != cut || told[2] != droneId) {
                PacketDistributor.sendToPlayer(player, FibreSyncPayload.of(spool.id, droneId, line, told[0]));
                told[0] = size;
                told[1] = cut;
                told[2] = droneId;
            }
        }
    }
}
