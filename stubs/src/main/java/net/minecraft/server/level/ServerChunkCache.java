// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerChunkCache: only what Skyfront uses.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The server level's chunks. A chunk is made (and its ChunkEvent.Load posted) when first asked
 * for, when a player comes within view distance + 2 of it, or when a ticket reaches it; the
 * stand-in keeps loaded chunks for the life of the level. Tickets and players also decide which
 * chunks are entity-ticking: ticket level 33 - distance spreading one level per chunk
 * (Chebyshev), entity-ticking at 31 or lower, and players' simulation distance.
 */
public class ServerChunkCache extends ChunkSource implements LightChunkGetter {
    public final ChunkMap chunkMap;
    final ServerLevel level;
    private final LevelLightEngine lightEngine;
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private final Map<Long, List<Ticket<?>>> tickets = new HashMap<>();
    private final LongSet entityTicking = new LongOpenHashSet();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private long ticketTickCounter;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(this, true, level.dimensionType().hasSkyLight());
        this.chunkMap = new ChunkMap(level, this);
    }

    @Nullable
    @Override
    public LevelChunk getChunk(int x, int z, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null && load) {
            // A missing chunk is always generated anew here; Minecraft's cache first reads a saved
            // chunk from the level's region files and generates only when none is stored.
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            level.generate(chunk);
            // As worldgen leaves a new full chunk: its final heightmaps primed, not saved yet.
            Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                    Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
            chunk.setUnsaved(true);
            chunk.setLoaded(true);
            chunks.put(key, chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
        }
        return chunk;
    }

    @Nullable
    @Override
    public LevelChunk getChunkForLighting(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    @Override
    public BlockGetter getLevel() {
        return level;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Ticket<T> ticket = new Ticket<>(type, 33 - distance, value, ticketTickCounter);
        List<Ticket<?>> here = tickets.computeIfAbsent(pos.toLong(), k -> new ArrayList<>());
        for (Ticket<?> existing : here) {
            if (existing.sameAs(ticket)) {
                existing.createdTick = ticketTickCounter;
                return;
            }
        }
        here.add(ticket);
        // The chunks within the ticket's distance are made at once here; in Minecraft a ticket
        // only raises chunk levels and the chunks load over later ticks.
        loadAround(pos, distance);
    }

    private void loadAround(ChunkPos center, int radius) {
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) getChunk(x, z, true);
        }
    }

    /** Saves the chunks changed since their last save (the real one goes through ChunkMap.saveAllChunks). */
    public void save(boolean flush) {
        // The flush argument is ignored here; in Minecraft it makes the save wait until the chunk
        // data has been written.
        for (LevelChunk chunk : chunks.values()) chunkMap.save(chunk);
    }

    /** Whether entities in this chunk tick this tick. */
    public boolean isEntityTickingChunk(long chunkPos) {
        return entityTicking.contains(chunkPos);
    }

    /** Marks a block changed; the change goes to the players tracking its chunk at the end of the level tick. */
    public void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.immutable());
    }

    public void addEntity(Entity entity) {
        chunkMap.addEntity(entity);
    }

    public void removeEntity(Entity entity) {
        chunkMap.removeEntity(entity);
    }

    /** Ages out tickets, loads the chunks around players and tickets, works out entity ticking, streams chunks to players. */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        // hasTimeLeft is never read in this tick, unlike Minecraft, which uses it to bound the
        // chunk unloading work.
        ticketTickCounter++;
        for (Iterator<List<Ticket<?>>> it = tickets.values().iterator(); it.hasNext(); ) {
            List<Ticket<?>> here = it.next();
            here.removeIf(t -> t.type.timeout() != 0L && ticketTickCounter - t.createdTick > t.type.timeout());
            if (here.isEmpty()) it.remove();
        }
        entityTicking.clear();
        for (Map.Entry<Long, List<Ticket<?>>> entry : tickets.entrySet()) {
            int level = 44;
            for (Ticket<?> ticket : entry.getValue()) level = Math.min(level, ticket.level);
            int radius = 31 - level;
            ChunkPos center = new ChunkPos(entry.getKey());
            loadAround(center, 33 - level);
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                for (int z = center.z - radius; z <= center.z + radius; z++) entityTicking.add(ChunkPos.asLong(x, z));
            }
        }
        int simulation = level.getServer().getPlayerList().getSimulationDistance();
        for (ServerPlayer player : level.players()) {
            ChunkPos center = player.chunkPosition();
            loadAround(center, chunkMap.getPlayerViewDistance(player) + 2);
            for (int x = center.x - simulation; x <= center.x + simulation; x++) {
                for (int z = center.z - simulation; z <= center.z + simulation; z++) entityTicking.add(ChunkPos.asLong(x, z));
            }
        }
        // With tickChunks set, Minecraft also runs random block ticks and natural mob spawning in
        // ticking chunks; this stub only streams chunks to players.
        if (tickChunks) chunkMap.tickPlayerChunks();
    }

    /** Sends the changed blocks to the players that track their chunks. */
    void broadcastChanges() {
        if (changedBlocks.isEmpty()) return;
        List<BlockPos> changed = new ArrayList<>(changedBlocks);
        changedBlocks.clear();
        for (BlockPos pos : changed) {
            ChunkPos chunk = new ChunkPos(pos);
            List<ServerPlayer> players = chunkMap.getPlayers(chunk, false);
            if (players.isEmpty()) continue;
            // Every changed block goes out as its own ClientboundBlockUpdatePacket; Minecraft
            // batches several changes in one chunk section into a
            // ClientboundSectionBlocksUpdatePacket.
            ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos));
            for (ServerPlayer player : players) player.connection.send(packet);
        }
    }

    private static final class Ticket<T> {
        private final TicketType<T> type;
        private final int level;
        private final T key;
        private long createdTick;

        private Ticket(TicketType<T> type, int level, T key, long createdTick) {
            this.type = type;
            this.level = level;
            this.key = key;
            this.createdTick = createdTick;
        }

        @SuppressWarnings("unchecked")
        private boolean sameAs(Ticket<?> other) {
            return type == other.type && level == other.level
                    && (Objects.equals(key, other.key) || type.getComparator().compare(key, (T) other.key) == 0);
        }
    }
}
