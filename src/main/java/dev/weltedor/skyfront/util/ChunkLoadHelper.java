package dev.weltedor.skyfront.util;

import java.lang.reflect.Method;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chunk-loading helper that detects at runtime whether it is on a NeoForge
 * server (vanilla region tickets only) or a hybrid Bukkit/Paper core (region
 * tickets plus async Bukkit chunk loading via reflection).
 */
public final class ChunkLoadHelper {

    private static final Logger LOGGER = LogManager.getLogger("Skyfront-ChunkLoader");
    private static final int TICKET_LIFETIME_TICKS = 60;

    /**
     * Tickets of this type expire 60 ticks after they are added, so callers must add them again to
     * keep chunks loaded. The comparator orders tickets by packed chunk position.
     */
    public static final TicketType<ChunkPos> SHAHED_TICKET =
            TicketType.create("skyfront_shahed", Comparator.comparingLong(ChunkPos::toLong),
                    TICKET_LIFETIME_TICKS);

    private enum Mode { UNKNOWN, NEOFORGE_TICKETS, YOUER_ASYNC }
    private static Mode mode = Mode.UNKNOWN;

    // Resolved once in detect() on a hybrid core, then cached for every later chunk load.
    private static Method getBukkitWorld;
    private static Method getChunkAtAsync;

    private static final int TICKING_RADIUS = 3;

    private ChunkLoadHelper() {}

    /** One-time runtime probe: is Paper/Bukkit on the classpath? */
    private static void detect(ServerLevel level) {
        // The probe runs once. After requestAsync falls back, the mode stays NEOFORGE_TICKETS and
        // detection is never retried.
        if (mode != Mode.UNKNOWN) return;
        try {
            Class.forName("org.bukkit.Bukkit");
            // If the Bukkit class or this getWorld method is absent, an exception is thrown and
            // caught below, which selects ticket-only mode. Catching Throwable also covers linkage
            // errors.
            Method getWorld = level.getClass().getMethod("getWorld");
            Object bukkitWorld = getWorld.invoke(level);
            Method async = bukkitWorld.getClass().getMethod(
                    "getChunkAtAsync", int.class, int.class, boolean.class);
            getBukkitWorld = getWorld;
            getChunkAtAsync = async;
            mode = Mode.YOUER_ASYNC;
            LOGGER.info("[Skyfront] Hybrid Bukkit/Paper core detected - use ASYNC chunk loading");
        } catch (Throwable t) {
            mode = Mode.NEOFORGE_TICKETS;
            LOGGER.info("[Skyfront] NeoForge server \u2014 use vanilla chunk loading");
        }
    }

    /**
     * Keep the chunk and its 3-chunk neighbourhood resident with a region ticket;
     * on a hybrid core the center chunk is also requested asynchronously.
     */
    public static void keepTicking(ServerLevel level, ChunkPos pos) {
        detect(level);
        // The third argument is the ticket distance around pos, here 3; preloadAhead and
        // keepLoaded pass 0 for the chunk alone.
        level.getChunkSource().addRegionTicket(SHAHED_TICKET, pos, TICKING_RADIUS, pos);
        requestAsync(level, pos);
    }

    /** A single-chunk vanilla ticket plus a hybrid async request. */
    public static void preloadAhead(ServerLevel level, ChunkPos pos) {
        detect(level);
        level.getChunkSource().addRegionTicket(SHAHED_TICKET, pos, 0, pos);
        requestAsync(level, pos);
    }

    private static void requestAsync(ServerLevel level, ChunkPos pos) {
        // Only hybrid mode issues async requests; in ticket mode the region ticket alone keeps the
        // chunk resident.
        if (mode != Mode.YOUER_ASYNC) {
            return;
        }
        try {
            Object bukkitWorld = getBukkitWorld.invoke(level);
            // true = generate the chunk if needed.
            getChunkAtAsync.invoke(bukkitWorld, pos.x, pos.z, true);
        } catch (Throwable t) {
            // Fail soft: the vanilla tickets still keep the chunks resident.
            mode = Mode.NEOFORGE_TICKETS;
            LOGGER.warn("[Skyfront] Paper async chunk load failed, falling back to vanilla chunk tickets only", t);
        }
    }

    /** Single-chunk keep; requests the chunk asynchronously only if it is not loaded yet. */
    public static void keepLoaded(ServerLevel level, ChunkPos pos) {
        detect(level);
        level.getChunkSource().addRegionTicket(SHAHED_TICKET, pos, 0, pos);
        // Hybrid: if the chunk is not loaded yet, request it off-thread.
        if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
            requestAsync(level, pos);
        }
    }

    /** Convenience: chunk containing a (x, z) block position. */
    public static ChunkPos chunkAt(double x, double z) {
        // BlockPos.containing floors, so x = -0.5 lands in block -1 and chunk -1, not chunk 0.
        return new ChunkPos(BlockPos.containing(x, 0, z));
    }
}
