package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.DroneFlightState;
import dev.weltedor.skyfront.drone.network.DroneLinkPayload;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the long-range link.
 * <p>
 * Sends the pilot the drone's flight state, streams the chunks around the
 * drone with the client's chunk cache centred on it, and shows the entities
 * near it. When a feed ends, the entities go back to the vanilla tracker and
 * the pilot's own surroundings are resent.
 */
public final class DroneLongRange {

	/** Ticks between block-stream updates. */
	private static final int REFRESH_TICKS = 2;

	/** Fresh chunks sent to the pilot per refresh. */
	private static final int CHUNK_BUDGET = 10;

	/** Chunks resent per tick after a session ends, per player. */
	private static final int RESEED_BUDGET = 5;

	/** Radius of the block stream around the drone, from config. */
	public static int streamRadius() {
		// The stream box is 2r+1 chunks on a side. With r = 4 that is 81 chunks.
		return SkyfrontConfig.DRONE_CHUNK_RADIUS.get();
	}

	/** One ring beyond the streamed radius. */
	public static int loadedRadius() {
		// With a configured radius of 4, this returns 5.
		return streamRadius() + 1;
	}

	/** Active feed per pilot. */
	private static final Map<UUID, Feed> FEEDS = new ConcurrentHashMap<>();

	/** Chunks still to resend per pilot, drained by {@link #serverTick}. */
	private static final Map<UUID, Reseed> RESEEDS = new HashMap<>();

	/** Entity rescan cadence. */
	private static final int ENTITY_RESCAN_TICKS = 5;

	/** Reach around the drone, in chunks, for streamed entities. */
	private static final int ENTITY_STREAM_CHUNKS = 16;

	private DroneLongRange() {
	}

	/** Whether any pilot is on the long-range link. */
	public static boolean active() {
		return !FEEDS.isEmpty();
	}

	/** Drops all feeds and pending reseeds. */
	public static void clear() {
		FEEDS.clear();
		RESEEDS.clear();
	}

	/**
	 * One pilot's live link: the drone, the chunks streamed to them, and the
	 * entities currently shown.
	 */
	private static final class Feed {

		private final DroneEntity drone;
		private final ServerLevel level;
		/** Chunks streamed to the pilot. */
		private final LongOpenHashSet held = new LongOpenHashSet();
		/** Entities the pilot currently sees streamed, refreshed on rescan. */
		private IntOpenHashSet shown = new IntOpenHashSet();
		/** Whether the client's chunk cache was ever centred on the drone. */
		private boolean tookGrid;

		private Feed(DroneEntity drone, ServerLevel level) {
			this.drone = drone;
			this.level = level;
		}

		/** Whether {@code victim} should be streamed to the pilot. */
		private boolean shows(ServerPlayer pilot, Entity victim, boolean wasShown) {
			// A removed drone, or a victim or pilot in another level, is never streamed.
			if (drone.isRemoved() || victim.level() != level || pilot.level() != level) {
				return false;
			}
			// The drone is accepted before the worthShowing filter, so it is always shown while
			// its feed is live.
			if (victim == drone) {
				return true;
			}
			if (victim == pilot || !worthShowing(victim)) {
				return false;
			}

			// One chunk of hysteresis for entities already shown.
			int limit = ENTITY_STREAM_CHUNKS + (wasShown ? 1 : 0);
			// With ENTITY_STREAM_CHUNKS at 16, a shown entity stays up to 17 chunks away, but a
			// new one needs to be within 16.
			ChunkPos at = victim.chunkPosition();
			ChunkPos from = drone.chunkPosition();
			return Math.abs(at.x - from.x) <= limit && Math.abs(at.z - from.z) <= limit;
		}
	}

	/** Chunks still to resend to a pilot, nearest first. */
	private static final class Reseed {

		private final UUID player;
		private final Deque<Long> pending;

		private Reseed(UUID player, Deque<Long> pending) {
			this.player = player;
			this.pending = pending;
		}
	}

	/**
	 * Server tick: sends the drone's flight state and, for a long-range drone,
	 * streams chunks and entities around it.
	 */
	public static void tick(DroneEntity drone, ServerPlayer pilot) {
		try {
			// Clients without this channel get no flight state. For those with it, the state goes
			// out every tick, even for drones that skip the long-range part.
			if (pilot.connection.hasChannel(DroneLinkPayload.TYPE)) {
				DroneFlightState state = new DroneFlightState();
				drone.captureFlightState(state);
				PacketDistributor.sendToPlayer(pilot,
						new DroneLinkPayload(
								drone.getId(),
								BuiltInRegistries.ENTITY_TYPE.getId(drone.getType()),
								drone.linkAckSeq(),
								state));
			}

			// Only a drone that needs the long-range link, in the pilot's level.
			if (!drone.needsLongRangeLink()
					|| !(drone.level() instanceof ServerLevel level)
					|| pilot.level() != level) {
				return;
			}

			// Flying again cancels any pending reseed.
			RESEEDS.remove(pilot.getUUID());

			Feed feed = FEEDS.get(pilot.getUUID());
			// A pilot switching drones ends the old feed first, so its entities go back to the
			// tracker before the new feed starts.
			if (feed == null || feed.drone != drone) {
				if (feed != null) {
					endFeed(pilot, feed);
				}
				feed = new Feed(drone, level);
				FEEDS.put(pilot.getUUID(), feed);
			}

			// Chunks refresh every 2nd tick and entities every 5th. On a tick like 10 both run,
			// chunks first.
			if (drone.tickCount % REFRESH_TICKS == 0) {
				streamChunks(feed, pilot);
			}
			if (drone.tickCount % ENTITY_RESCAN_TICKS == 0) {
				rescanEntities(feed, pilot);
			}
		} catch (Throwable failure) {
			// One drone's failed link step must not take the level tick down with it.
			DroneMod.LOGGER.error("Long-range link tick failed for drone {}",
					drone.getId(), failure);
		}
	}

	/** Whether the chunk at {@code cx, cz} is streamed to {@code player} by a feed. */
	public static boolean streams(ServerPlayer player, ServerLevel level, int cx, int cz) {
		// Fast path while no one is on the link.
		if (FEEDS.isEmpty()) {
			return false;
		}
		Feed feed = FEEDS.get(player.getUUID());

		// The level must match, so a feed in another dimension never claims the chunk at the same
		// coordinates.
		return feed != null && feed.level == level && feed.held.contains(ChunkPos.asLong(cx, cz));
	}

	/** Whether {@code victim} should be shown to an active long-range pilot. */
	public static boolean shows(ServerPlayer player, Entity victim, boolean wasShown) {
		if (FEEDS.isEmpty()) {
			return false;
		}
		Feed feed = FEEDS.get(player.getUUID());

		return feed != null && feed.shows(player, victim, wasShown);
	}

	/**
	 * Rescans the area around the drone, streaming newcomers and handing the
	 * ones no longer shown back to the tracker.
	 */
	private static void rescanEntities(Feed feed, ServerPlayer pilot) {
		DroneEntity drone = feed.drone;
		ServerLevel level = feed.level;

		// 16 × 16 + 32 = 288 blocks. The farthest entity within the 17-chunk hysteresis limit is
		// 17 × 16 + 15 = 287 blocks away, so the box covers it.
		double reach = ENTITY_STREAM_CHUNKS * 16.0 + 32.0;
		AABB area = new AABB(
				drone.getX() - reach, level.getMinBuildHeight() - 64.0, drone.getZ() - reach,
				drone.getX() + reach, level.getMaxBuildHeight() + 64.0, drone.getZ() + reach);

		IntOpenHashSet seen = new IntOpenHashSet();
		List<Entity> found = level.getEntities((Entity) null, area, e -> true);
		for (Entity victim : found) {
			TrackerAccess.Entry entry = TrackerAccess.tracked(level, victim.getId());
			// Entities without a tracker entry are skipped and never enter the shown set.
			if (entry == null) {
				continue;
			}

			boolean wasStreamed = entry.skyfront$seenBy().contains(pilot.connection);
			if (feed.shows(pilot, victim, wasStreamed)) {
				seen.add(victim.getId());
				if (!wasStreamed) {
					// Only newcomers are pushed to the tracker, so entities already in view are
					// not sent again.
					entry.skyfront$updatePlayer(pilot);
				}
			}
		}
		IntOpenHashSet prev = feed.shown;
		// The shown set is swapped before the loop below, so that loop walks the previous set.
		feed.shown = seen;

		for (int id : prev) {
			if (seen.contains(id)) {
				continue;
			}
			// Gone from the streaming set: hand it back to the vanilla tracker.
			TrackerAccess.Entry entry = TrackerAccess.tracked(level, id);
			if (entry != null) {
				entry.skyfront$updatePlayer(pilot);
			}
		}
	}

	/** Whether the rescan streams {@code victim} at all. */
	public static boolean worthShowing(Entity victim) {
		// No item entities or orbs; every other live, non-spectator entity streams.
		return !victim.isRemoved() && !victim.isSpectator()
				&& !(victim instanceof ItemEntity) && !(victim instanceof ExperienceOrb);
	}

	/**
	 * Recentres the client grid on the drone and sends the chunks newly inside
	 * the box, dropping those that left it — nearest first, a capped batch per
	 * refresh.
	 */
	private static void streamChunks(Feed feed, ServerPlayer pilot) {
		ServerLevel level = feed.level;
		LongOpenHashSet held = feed.held;
		ChunkPos drone = feed.drone.chunkPosition();
		// Sent on every refresh, before any chunk, whether or not the drone changed chunk.
		pilot.connection.send(new ClientboundSetChunkCacheCenterPacket(drone.x, drone.z));
		feed.tookGrid = true;

		LongOpenHashSet wanted = new LongOpenHashSet();
		List<Long> fresh = new ArrayList<>();
		int radius = streamRadius();

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				long cp = ChunkPos.asLong(drone.x + dx, drone.z + dz);
				wanted.add(cp);

				if (!held.contains(cp)) {
					fresh.add(cp);
				}
			}
		}

		// Stream from the drone outward.
		fresh.sort(Comparator.comparingLong(c -> distanceSqr(c, drone)));

		// Chunks that left the box are forgotten, so they count as fresh and are sent again if the
		// drone returns.
		held.removeIf(cp -> !wanted.contains(cp));

		int sent = 0;
		for (long cp : fresh) {
			LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(cp), ChunkPos.getZ(cp));
			// An unloaded chunk does not use the budget and stays out of held, so the next refresh
			// tries it again.
			if (chunk == null) {
				continue;
			}
			sendChunk(pilot, level, chunk);
			held.add(cp);

			// At 10 chunks every 2 ticks, an 81-chunk box needs at least 9 refreshes, which is 18
			// ticks.
			if (++sent >= CHUNK_BUDGET) {
				break;
			}
		}
	}

	/**
	 * Closes a drone's link.
	 *
	 * @param pilot null drops every feed riding the drone.
	 */
	public static void release(DroneEntity drone, @Nullable ServerPlayer pilot) {
		if (pilot == null) {
			// This path skips endFeed, so no entities are handed back and no reseed is queued.
			FEEDS.values().removeIf(feed -> feed.drone == drone);
			return;
		}

		Feed feed = FEEDS.get(pilot.getUUID());
		if (feed != null && feed.drone == drone) {
			endFeed(pilot, feed);
		}
	}

	/** Stops one session: its entities return to the tracker, the pilot's own chunks are queued for resending. */
	private static void endFeed(ServerPlayer pilot, Feed feed) {
		// The two-argument remove only drops the mapping if it still points at this feed.
		FEEDS.remove(pilot.getUUID(), feed);
		// Only for a connected pilot still in the feed's level.
		if (!pilot.hasDisconnected() && pilot.level() == feed.level) {
			for (int id : feed.shown) {
				try {
					TrackerAccess.Entry entry = TrackerAccess.tracked(feed.level, id);
					if (entry != null) {
						entry.skyfront$updatePlayer(pilot);
					}
				} catch (Throwable failure) {
					DroneMod.LOGGER.error("Could not hand a streamed entity back to the tracker for {}",
							pilot.getGameProfile().getName(), failure);
				}
			}

			if (!feed.tookGrid) {
				return; // the grid was never moved, nothing to resend.
			}

			try {
				// Re-centre the grid on the pilot and resend their own surroundings.
				queueReseed(pilot, feed.level);
			} catch (Throwable failure) {
				DroneMod.LOGGER.error("Long-range link tear-down failed for {}",
						pilot.getGameProfile().getName(), failure);
			}
		}
	}

	/** Queues the pilot's view box around their own position for resending, nearest first. */
	private static void queueReseed(ServerPlayer pilot, ServerLevel level) {
		ChunkPos home = pilot.chunkPosition();
		pilot.connection.send(new ClientboundSetChunkCacheCenterPacket(home.x, home.z));

		// The requested view distance, clamped to the server's own.
		int view = Mth.clamp(pilot.requestedViewDistance(),
				2, Math.max(2, pilot.server.getPlayerList().getViewDistance()));

		List<Long> pending = new ArrayList<>();
		// This queues (2v+1)² chunks. With v = 10 that is 441.
		for (int dx = -view; dx <= view; dx++) {
			for (int dz = -view; dz <= view; dz++) {
				pending.add(ChunkPos.asLong(home.x + dx, home.z + dz));
			}
		}

		pending.sort(Comparator.comparingLong(cp -> distanceSqr(cp, home)));
		// Replaces any reseed already pending for this pilot.
		RESEEDS.put(pilot.getUUID(), new Reseed(pilot.getUUID(), new ArrayDeque<>(pending)));
	}

	/** Resends queued chunks to their pilots, a few per tick. */
	public static void serverTick(MinecraftServer server) {
		if (RESEEDS.isEmpty()) {
			return;
		}

		// Returning true drops that pilot's reseed.
		RESEEDS.values().removeIf(reseed -> {
			try {
				ServerPlayer pilot = server.getPlayerList().getPlayer(reseed.player);
				if (pilot == null || pilot.hasDisconnected()) {
					return true;
				}
				Level current = pilot.level();
				if (!(current instanceof ServerLevel homed)) {
					return true;
				}

				int sent = 0;

				while (sent < RESEED_BUDGET && !reseed.pending.isEmpty()) {
					// Chunks are polled whether loaded or not. Unloaded ones are dropped without
					// retry and do not count toward the budget.
					long cp = reseed.pending.poll();
					LevelChunk chunk = homed.getChunkSource().getChunkNow(ChunkPos.getX(cp), ChunkPos.getZ(cp));
					if (chunk != null) {
						sendChunk(pilot, homed, chunk);
						sent++;
					}
				}

				return reseed.pending.isEmpty();
			} catch (Throwable failure) {
				DroneMod.LOGGER.error("Long-range reseed failed", failure);
				return true; // drop it rather than retry an error every tick
			}
		});
	}

	public static long distanceSqr(long packed, ChunkPos from) {
		// Long arithmetic keeps the squares from overflowing for far-apart chunk coordinates.
		long dx = ChunkPos.getX(packed) - from.x;
		long dz = ChunkPos.getZ(packed) - from.z;
		return dx * dx + dz * dz;
	}

	/** Sends a chunk with its lighting, built fresh from the chunk. */
	private static void sendChunk(ServerPlayer pilot, ServerLevel level, LevelChunk chunk) {
		pilot.connection.send(new ClientboundLevelChunkWithLightPacket(
				chunk, level.getLightEngine(), null, null));
	}
}
