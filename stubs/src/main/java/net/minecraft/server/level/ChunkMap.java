// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ChunkMap: only what Skyfront uses.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.RegionStore;

/**
 * Which chunks and entities each player of the level is sent. Chunks within a player's view
 * ({@link ChunkTrackingView}) go out nearest first, a batch per tick; an entity is paired with a
 * player by its {@link TrackedEntity} when in range and in a tracked chunk.
 */
public class ChunkMap {
    /** Chunks sent to one player per tick at most (the real sender adapts its batch to the client). */
    private static final int CHUNKS_PER_TICK = 64;
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkMap.class);
    final ServerLevel level;
    private final ServerChunkCache chunkSource;
    private final Int2ObjectMap<ChunkMap.TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private final Map<ServerPlayer, PlayerChunks> playerChunks = new IdentityHashMap<>();
    private int serverViewDistance = 10;

    /** The level's region files (the stand-in has the overworld only, whose files are in the world's region/). */
    private final RegionStore storage;

    ChunkMap(ServerLevel level, ServerChunkCache chunkSource) {
        this.level = level;
        this.chunkSource = chunkSource;
        this.storage = new RegionStore(level.getServer().getWorldPath(LevelResource.ROOT).resolve("region"));
    }

    /** The saved NBT of a chunk from the level's region files; empty when it was never saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try {
            // Reads on the calling thread and returns an already completed future; the game reads
            // through its background IO worker.
            return CompletableFuture.completedFuture(storage.read(pos));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Saves the chunk when it changed since its last save (or was never saved). */
    boolean save(ChunkAccess chunk) {
        if (!chunk.isUnsaved()) return false;
        chunk.setUnsaved(false);
        try {
            // Written at once on the calling thread; the game hands the write to its IO worker.
            storage.write(chunk.getPos(), RegionStore.serialize(chunk));
        } catch (IOException e) {
            LOGGER.error("Failed to save chunk {},{}", chunk.getPos().x, chunk.getPos().z, e);
        }
        return true;
    }

    public void setServerViewDistance(int viewDistance) {
        this.serverViewDistance = Math.max(2, Math.min(32, viewDistance));
    }

    int getPlayerViewDistance(ServerPlayer player) {
        return Math.max(2, Math.min(serverViewDistance, player.requestedViewDistance()));
    }

    /** Whether the chunk has been sent to the player and is in its view. */
    public boolean isChunkTracked(ServerPlayer player, int x, int z) {
        PlayerChunks chunks = playerChunks.get(player);
        return chunks != null && player.getChunkTrackingView().contains(x, z) && chunks.sent.contains(ChunkPos.asLong(x, z));
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // With boundaryOnly true this always returns an empty list; the game then returns
            // players whose view has the chunk on its edge.
            if (!boundaryOnly && isChunkTracked(player, pos.x, pos.z)) players.add(player);
        }
        return players;
    }

    /** Streams the chunks in view to each player: centre first when it moved, stale chunks forgotten, new ones nearest first. */
    void tickPlayerChunks() {
        playerChunks.keySet().removeIf(player -> player.isRemoved() || player.serverLevel() != level);
        for (ServerPlayer player : level.players()) {
            PlayerChunks chunks = playerChunks.computeIfAbsent(player, p -> new PlayerChunks());
            ChunkTrackingView view = ChunkTrackingView.of(player.chunkPosition(), getPlayerViewDistance(player));
            ChunkTrackingView oldView = player.getChunkTrackingView();
            if (!view.equals(oldView)) {
                if (!(oldView instanceof ChunkTrackingView.Positioned old) || !old.center().equals(player.chunkPosition())) {
                    player.connection.send(new ClientboundSetChunkCacheCenterPacket(player.chunkPosition().x, player.chunkPosition().z));
                }
                player.setChunkTrackingView(view);
                for (var it = chunks.sent.iterator(); it.hasNext(); ) {
                    long cp = it.nextLong();
                    if (!view.contains(ChunkPos.getX(cp), ChunkPos.getZ(cp))) {
                        it.remove();
                        player.connection.send(new ClientboundForgetLevelChunkPacket(new ChunkPos(cp)));
                    }
                }
            }
            List<ChunkPos> fresh = new ArrayList<>();
            view.forEach(pos -> {
                if (!chunks.sent.contains(pos.toLong())) fresh.add(pos);
            });
            ChunkPos center = player.chunkPosition();
            fresh.sort(Comparator.comparingInt(pos -> (pos.x - center.x) * (pos.x - center.x) + (pos.z - center.z) * (pos.z - center.z)));
            int sent = 0;
            for (ChunkPos pos : fresh) {
                // No chunk batch start or finished packets go out around these sends, unlike the
                // game's chunk sender.
                if (sent++ >= CHUNKS_PER_TICK) break;
                LevelChunk chunk = chunkSource.getChunk(pos.x, pos.z, true);
                player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, chunkSource.getLightEngine(), null, null));
                chunks.sent.add(pos.toLong());
            }
        }
    }

    protected void addEntity(Entity entity) {
        int range = entity.getType().clientTrackingRange() * 16;
        // A second add of a tracked id is ignored; the game throws IllegalStateException.
        if (range == 0 || entityMap.containsKey(entity.getId())) return;
        ChunkMap.TrackedEntity tracked = new ChunkMap.TrackedEntity(entity, range, entity.getType().updateInterval(), entity.getType().trackDeltas());
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
        if (entity instanceof ServerPlayer player) {
            for (ChunkMap.TrackedEntity other : entityMap.values()) {
                if (other.entity != player) other.updatePlayer(player);
            }
        }
    }

    protected void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            playerChunks.remove(player);
            player.setChunkTrackingView(ChunkTrackingView.EMPTY);
            for (ChunkMap.TrackedEntity tracked : entityMap.values()) tracked.removePlayer(player);
        }
        ChunkMap.TrackedEntity tracked = entityMap.remove(entity.getId());
        if (tracked != null) tracked.broadcastRemoved();
    }

    /** Pairs or unpairs every tracked entity with every player, then sends each entity's changes. */
    protected void tick() {
        List<ServerPlayer> players = level.players();
        for (ChunkMap.TrackedEntity tracked : new ArrayList<>(entityMap.values())) {
            // Every entity is re-paired and sends changes each tick; the game re-pairs only on a
            // section change or for moved players, and sends changes only for those moved or in
            // entity-ticking chunks.
            tracked.updatePlayers(players);
            tracked.serverEntity.sendChanges();
        }
    }

    private static final class PlayerChunks {
        private final LongSet sent = new LongOpenHashSet();
    }

    class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity entity;
        private final int range;
        SectionPos lastSectionPos;
        private final Set<ServerPlayerConnection> seenBy = Collections.newSetFromMap(new IdentityHashMap<>());

        public TrackedEntity(Entity entity, int range, int updateInterval, boolean trackDelta) {
            this.serverEntity = new ServerEntity(level, entity, updateInterval, trackDelta, this::broadcast);
            this.entity = entity;
            this.range = range;
            this.lastSectionPos = SectionPos.of(entity.position());
        }

        public void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection connection : new ArrayList<>(seenBy)) connection.send(packet);
        }

        public void broadcastRemoved() {
            for (ServerPlayerConnection connection : new ArrayList<>(seenBy)) serverEntity.removePairing(connection.getPlayer());
        }

        public void removePlayer(ServerPlayer player) {
            if (seenBy.remove(player.connection)) serverEntity.removePairing(player);
        }

        /** Shows the entity to the player when within the type's tracking range (capped by view distance) in a tracked chunk. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            // Measured from the entity's current position with its own range; the game measures
            // from the last sent position and takes the largest range among the entity and its
            // passengers.
            double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            double reach = Math.min(range, getPlayerViewDistance(player) * 16);
            boolean shown = dx * dx + dz * dz <= reach * reach && entity.broadcastToPlayer(player)
                    && isChunkTracked(player, entity.chunkPosition().x, entity.chunkPosition().z);
            if (shown) {
                if (seenBy.add(player.connection)) serverEntity.addPairing(player);
            } else if (seenBy.remove(player.connection)) {
                serverEntity.removePairing(player);
            }
        }

        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) updatePlayer(player);
        }
    }
}
