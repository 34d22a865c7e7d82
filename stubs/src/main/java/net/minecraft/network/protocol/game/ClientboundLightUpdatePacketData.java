// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/** The sky and block light of a chunk's light sections: a mask of sections with data, one of empty sections, the nibbles. */
public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask;
    private final BitSet blockYMask;
    private final BitSet emptySkyYMask;
    private final BitSet emptyBlockYMask;
    private final List<byte[]> skyUpdates;
    private final List<byte[]> blockUpdates;

    public ClientboundLightUpdatePacketData(ChunkPos chunkPos, LevelLightEngine lightEngine, @Nullable BitSet skyChanged,
                                            @Nullable BitSet blockChanged) {
        this.skyYMask = new BitSet();
        this.blockYMask = new BitSet();
        this.emptySkyYMask = new BitSet();
        this.emptyBlockYMask = new BitSet();
        this.skyUpdates = new ArrayList<>();
        this.blockUpdates = new ArrayList<>();
        for (int i = 0; i < lightEngine.getLightSectionCount(); i++) {
            if (skyChanged == null || skyChanged.get(i)) {
                prepareSectionData(chunkPos, lightEngine, LightLayer.SKY, i, skyYMask, emptySkyYMask, skyUpdates);
            }
            if (blockChanged == null || blockChanged.get(i)) {
                prepareSectionData(chunkPos, lightEngine, LightLayer.BLOCK, i, blockYMask, emptyBlockYMask, blockUpdates);
            }
        }
    }

    public ClientboundLightUpdatePacketData(FriendlyByteBuf buf, int x, int z) {
        this.skyYMask = readBitSet(buf);
        this.blockYMask = readBitSet(buf);
        this.emptySkyYMask = readBitSet(buf);
        this.emptyBlockYMask = readBitSet(buf);
        this.skyUpdates = readLayers(buf);
        this.blockUpdates = readLayers(buf);
    }

    public void write(FriendlyByteBuf buf) {
        writeBitSet(buf, skyYMask);
        writeBitSet(buf, blockYMask);
        writeBitSet(buf, emptySkyYMask);
        writeBitSet(buf, emptyBlockYMask);
        writeLayers(buf, skyUpdates);
        writeLayers(buf, blockUpdates);
    }

    private static void prepareSectionData(ChunkPos chunkPos, LevelLightEngine engine, LightLayer layer, int index, BitSet mask,
                                           BitSet emptyMask, List<byte[]> updates) {
        SectionPos section = SectionPos.of(chunkPos, engine.getMinLightSection() + index);
        DataLayer data = engine.getLayerListener(layer).getDataLayerData(section);
        if (data == null) return;
        if (data.isEmpty()) {
            emptyMask.set(index);
        } else {
            mask.set(index);
            updates.add(data.copy().getData());
        }
    }

    private static void writeBitSet(FriendlyByteBuf buf, BitSet bits) {
        long[] words = bits.toLongArray();
        buf.writeVarInt(words.length);
        for (long word : words) buf.writeLong(word);
    }

    private static BitSet readBitSet(FriendlyByteBuf buf) {
        long[] words = new long[buf.readVarInt()];
        for (int i = 0; i < words.length; i++) words[i] = buf.readLong();
        return BitSet.valueOf(words);
    }

    private static void writeLayers(FriendlyByteBuf buf, List<byte[]> layers) {
        buf.writeVarInt(layers.size());
        for (byte[] layer : layers) {
            buf.writeVarInt(layer.length);
            buf.writeBytes(layer);
        }
    }

    private static List<byte[]> readLayers(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<byte[]> layers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int size = buf.readVarInt();
            // Any length other than DataLayer.SIZE fails here. Minecraft's reader accepts any
            // length up to that size and throws a decoder error only for longer arrays.
            if (size != DataLayer.SIZE) throw new IllegalStateException("Light data of " + size + " bytes, not " + DataLayer.SIZE);
            byte[] layer = new byte[size];
            buf.readBytes(layer);
            layers.add(layer);
        }
        return layers;
    }

    public BitSet getSkyYMask() {
        return skyYMask;
    }

    public BitSet getEmptySkyYMask() {
        return emptySkyYMask;
    }

    public List<byte[]> getSkyUpdates() {
        return skyUpdates;
    }

    public BitSet getBlockYMask() {
        return blockYMask;
    }

    public BitSet getEmptyBlockYMask() {
        return emptyBlockYMask;
    }

    public List<byte[]> getBlockUpdates() {
        return blockUpdates;
    }
}
