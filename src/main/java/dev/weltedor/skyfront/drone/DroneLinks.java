/*
 * Records which drone each pilot flies and where each drone was last seen, using three static
 * maps. FLOWN follows controllerChanged and is pruned of removed drones every tick. LAST_SEEN is
 * written by remember and cleared by forget. reconnectWhenLoaded files at most one deferred
 * connect per pilot and keeps the drone's last chunk loaded. serverTick then runs the connect once
 * the drone is in that level, renews the chunk while waiting, and gives up with a message after
 * the timeout.
 */
package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.util.ChunkLoadHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side record of control links: which drone each pilot flies, and where each drone was
 * last seen, so a Monitor can reach a drone whose chunk has unloaded. Such a connect is deferred:
 * the drone's chunk is held loaded and the connect runs once the drone is back in its level.
 */
public final class DroneLinks {

    /** Ticks a deferred connect waits for its drone before giving up. */
    private static final int RECONNECT_TIMEOUT_TICKS = 100;

    /** Pilot UUID to the drone they fly. */
    private static final Map<UUID, DroneEntity> FLOWN = new ConcurrentHashMap<>();

    /** Drone UUID to the level and chunk it was last seen in. */
    private static final Map<UUID, LastSeen> LAST_SEEN = new ConcurrentHashMap<>();

    /** Deferred connects, one per pilot. */
    private static final Map<UUID, Reconnect> RECONNECTS = new ConcurrentHashMap<>();

    /**
     * ResourceKey values are interned, which is why reconnectWhenLoaded can compare dimensions
     * with !=.
     */
    private record LastSeen(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    /** A connect waiting for its drone to load; {@code ticksLeft} counts down to giving up. */
    private static final class Reconnect {

        private final UUID drone;
        private final LastSeen where;
        private final BiConsumer<ServerPlayer, DroneEntity> connect;
        /**
         * Counted down only on ticks when the drone is not found; at 20 ticks per second, 100
         * ticks is five seconds.
         */
        private int ticksLeft = RECONNECT_TIMEOUT_TICKS;

        private Reconnect(UUID drone, LastSeen where, BiConsumer<ServerPlayer, DroneEntity> connect) {
            this.drone = drone;
            this.where = where;
            this.connect = connect;
        }
    }

    private DroneLinks() {
    }

    /** Keeps the pilot index in step with a drone's controller. Client-side copies are ignored. */
    public static void controllerChanged(DroneEntity drone, @Nullable UUID previous, @Nullable UUID next) {
        // The maps describe the server's entities only, so client copies must not touch them.
        if (drone.level().isClientSide) {
            return;
        }
        // Only the previous pilot's entry for this drone goes: they may already fly another.
        if (previous != null) {
            // The two-argument remove leaves the entry alone when the previous pilot's entry
            // already points to another drone.
            FLOWN.remove(previous, drone);
        }
        if (next != null) {
            // Replaces any earlier drone for this pilot, so a pilot maps to one drone at most.
            FLOWN.put(next, drone);
            // A pilot who is flying again no longer waits for a drone to load.
            RECONNECTS.remove(next);
        }
    }

    /** Notes where the drone is now. */
    public static void remember(DroneEntity drone) {
        if (drone.level() instanceof ServerLevel level) {
            // Keyed by UUID and overwritten on each call, so the record outlives the entity object
            // when its chunk unloads.
            LAST_SEEN.put(drone.getUUID(), new LastSeen(level.dimension(), drone.chunkPosition()));
        }
    }

    /** Drops every record of a drone that is gone for good. */
    public static void forget(DroneEntity drone) {
        LAST_SEEN.remove(drone.getUUID());
        // Every pilot entry pointing at this drone goes, whoever holds it.
        FLOWN.values().removeIf(flown -> flown == drone);
    }

    /** The drone this player flies, or null. */
    @Nullable
    public static DroneEntity flownBy(ServerPlayer player) {
        DroneEntity drone = FLOWN.get(player.getUUID());
        // An entry can be stale between ticks, so removal and a change of controller are checked
        // here too.
        return drone != null && !drone.isRemoved() && drone.isControlledBy(player) ? drone : null;
    }

    /**
     * Schedules a connect to a drone that is not loaded: its last chunk is held loaded and
     * {@code connect} runs when the drone appears. False when the drone was never seen or was
     * last seen in another level than the pilot's, so nothing was scheduled.
     */
    public static boolean reconnectWhenLoaded(ServerPlayer pilot, UUID drone,
                                              BiConsumer<ServerPlayer, DroneEntity> connect) {
        // Null when the drone was never remembered or has been forgotten.
        LastSeen where = LAST_SEEN.get(drone);
        if (where == null || !(pilot.level() instanceof ServerLevel level)
                || level.dimension() != where.dimension()) {
            return false;
        }
        // The chunk is asked to load before the connect is filed, so the drone can appear by the
        // first wait tick.
        ChunkLoadHelper.keepLoaded(level, where.chunk());
        // A new request replaces the pilot's earlier one.
        RECONNECTS.put(pilot.getUUID(), new Reconnect(drone, where, connect));
        return true;
    }

    /** Each flying pilot with the drone that is their view of the world. */
    public static void forEachPilotView(BiConsumer<ServerPlayer, DroneEntity> action) {
        for (Map.Entry<UUID, DroneEntity> entry : FLOWN.entrySet()) {
            DroneEntity drone = entry.getValue();
            // A drone with no server is skipped along with removed ones.
            MinecraftServer server = drone.getServer();
            if (drone.isRemoved() || server == null) {
                continue;
            }
            ServerPlayer pilot = server.getPlayerList().getPlayer(entry.getKey());
            if (pilot != null) {
                action.accept(pilot, drone);
            }
        }
    }

    /** Runs the deferred connects whose drones have loaded, and gives up on those that time out. */
    public static void serverTick(MinecraftServer server) {
        // Pruned every tick, even when no connect is waiting, so FLOWN does not keep removed
        // drones.
        FLOWN.values().removeIf(Entity::isRemoved);
        if (RECONNECTS.isEmpty()) {
            return;
        }
        // Returning true drops the entry; false keeps it waiting for another tick.
        RECONNECTS.entrySet().removeIf(entry -> {
            Reconnect reconnect = entry.getValue();
            ServerPlayer pilot = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(reconnect.where.dimension());
            // A pilot who left, or a level that no longer exists, drops the connect with no
            // message.
            if (pilot == null || pilot.hasDisconnected() || level == null) {
                return true;
            }
            Entity found = level.getEntity(reconnect.drone);
            // The connect runs at most once, then its entry is removed.
            if (found instanceof DroneEntity drone && !drone.isRemoved()) {
                reconnect.connect.accept(pilot, drone);
                return true;
            }
            // The first waiting tick leaves 99; after 100 ticks without the drone the pilot gets
            // the missing message.
            if (--reconnect.ticksLeft <= 0) {
                pilot.displayClientMessage(Component.translatable("message.skyfront.drone.drone_missing"), true);
                return true;
            }
            // The ticket lapses on its own; renewing it each tick holds the chunk until the drone
            // shows up or the wait runs out.
            ChunkLoadHelper.keepLoaded(level, reconnect.where.chunk());
            return false;
        });
    }

    /** Forgets everything; called when the server stops. */
    public static void clear() {
        // The pending chunk tickets are not renewed after this, so they lapse.
        FLOWN.clear();
        LAST_SEEN.clear();
        RECONNECTS.clear();
    }
}
