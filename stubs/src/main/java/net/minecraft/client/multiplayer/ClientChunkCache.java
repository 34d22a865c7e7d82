// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientChunkCache: only what Skyfront uses.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The chunks the server sent, within the view radius (view distance + 3) of the centre the server
 * set; a chunk leaving that square is dropped (ChunkEvent.Unload), one arriving outside it is ignored.
 */
public class ClientChunkCache extends ChunkSource implements LightChunkGetter {
    final ClientLevel level;
    private final LevelChunk emptyChunk;
    private final LevelLightEngine lightEngine;
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private int chunkRadius;
    private int viewCenterX;
    private int viewCenterZ;

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        this.chunkRadius = Math.max(2, viewDistance) + 3;
        this.emptyChunk = new EmptyLevelChunk(level, new ChunkPos(0, 0));
        this.lightEngine = new LevelLightEngine(this, true, level.dimensionType().hasSkyLight());
    }

    private boolean inRange(int x, int z) {
        return Math.abs(x - viewCenterX) <= chunkRadius && Math.abs(z - viewCenterZ) <= chunkRadius;
    }

    /** The chunk when held; otherwise the empty chunk when {@code load}, else null. */
    @Nullable
    @Override
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = inRange(x, z) ? chunks.get(ChunkPos.asLong(x, z)) : null;
        return chunk != null ? chunk : load ? emptyChunk : null;
    }

    @Nullable
    @Override
    public LevelChunk getChunkForLighting(int x, int z) {
        return getChunk(x, z, false);
    }

    @Override
    public BlockGetter getLevel() {
        return level;
    }

    public void drop(ChunkPos pos) {
        LevelChunk chunk = chunks.remove(pos.toLong());
        if (chunk != null) unloaded(chunk);
    }

    private void unloaded(LevelChunk chunk) {
        chunk.setLoaded(false);
        chunk.clearAllBlockEntities();
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
    }

    @Nullable
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer, CompoundTag heightmaps,
                                           Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        // A chunk outside the view square gives null silently here; the game also logs a warning
        // for it.
        if (!inRange(x, z)) return null;
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
            chunks.put(key, chunk);
        } else {
            chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
        }
        chunk.setLoaded(true);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        return chunk;
    }

    public void updateViewCenter(int x, int z) {
        this.viewCenterX = x;
        this.viewCenterZ = z;
        // Chunks now outside the square are unloaded at once here, with ChunkEvent.Unload. In the
        // game, updateViewCenter only moves the centre. Such chunks stay stored and are hidden by
        // the range check until they are replaced or forgotten.
        dropOutOfRange();
    }

    private void dropOutOfRange() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!inRange(chunk.getPos().x, chunk.getPos().z)) {
                chunks.remove(chunk.getPos().toLong());
                unloaded(chunk);
            }
        }
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
