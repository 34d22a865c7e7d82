// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/** A chunk's sections serialized into bytes, its client heightmaps and its block entities' update tags. */
public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps;
    private final byte[] buffer;
    private final List<BlockEntityInfo> blockEntitiesData;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        this.heightmaps = new CompoundTag();
        // Unlike Minecraft, which sends only the heightmaps the chunk already holds and shares
        // their arrays, this stub creates each client-sent heightmap that is missing and sends a
        // copy of its raw data.
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (!type.sendToClient()) continue;
            chunk.getHeight(type, 0, 0);
            heightmaps.putLongArray(type.getSerializationKey(), chunk.getOrCreateHeightmapUnprimed(type).getRawData().clone());
        }
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf out = new FriendlyByteBuf(bytes);
        for (LevelChunkSection section : chunk.getSections()) section.write(out);
        this.buffer = new byte[bytes.readableBytes()];
        bytes.readBytes(buffer);
        this.blockEntitiesData = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
            BlockPos pos = entry.getKey();
            BlockEntity blockEntity = entry.getValue();
            CompoundTag tag = blockEntity.getUpdateTag(chunk.getLevel().registryAccess());
            int packedXZ = SectionPos.sectionRelative(pos.getX()) << 4 | SectionPos.sectionRelative(pos.getZ());
            blockEntitiesData.add(new BlockEntityInfo(packedXZ, pos.getY(), blockEntity.getType(), tag.isEmpty() ? null : tag));
        }
    }

    public ClientboundLevelChunkPacketData(RegistryFriendlyByteBuf buf, int x, int z) {
        this.heightmaps = buf.readNbt();
        if (heightmaps == null) throw new RuntimeException("Can't read heightmap in packet for [" + x + ", " + z + "]");
        int size = buf.readVarInt();
        if (size > 2097152) throw new RuntimeException("Chunk Packet trying to allocate too much memory on read.");
        this.buffer = new byte[size];
        buf.readBytes(buffer);
        int count = buf.readVarInt();
        this.blockEntitiesData = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int packedXZ = buf.readByte();
            int y = buf.readShort();
            BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.byId(buf.readVarInt());
            CompoundTag tag = buf.readBoolean() ? buf.readNbt() : null;
            blockEntitiesData.add(new BlockEntityInfo(packedXZ, y, type, tag));
        }
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeNbt(heightmaps);
        buf.writeVarInt(buffer.length);
        buf.writeBytes(buffer);
        buf.writeVarInt(blockEntitiesData.size());
        for (BlockEntityInfo info : blockEntitiesData) {
            buf.writeByte(info.packedXZ);
            buf.writeShort(info.y);
            buf.writeVarInt(BuiltInRegistries.BLOCK_ENTITY_TYPE.getId(info.type));
            // A boolean here says whether a tag follows, and the reader expects it too. Minecraft
            // has no such flag: it writes the nullable tag directly, so these bytes do not match
            // its wire format.
            buf.writeBoolean(info.tag != null);
            if (info.tag != null) buf.writeNbt(info.tag);
        }
    }

    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
    }

    public CompoundTag getHeightmaps() {
        return heightmaps;
    }

    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> {
            for (BlockEntityInfo info : blockEntitiesData) {
                int x = SectionPos.sectionToBlockCoord(chunkX, info.packedXZ >> 4 & 15);
                int z = SectionPos.sectionToBlockCoord(chunkZ, info.packedXZ & 15);
                output.accept(new BlockPos(x, info.y, z), info.type, info.tag);
            }
        };
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, @Nullable CompoundTag tag);
    }

    private record BlockEntityInfo(int packedXZ, int y, BlockEntityType<?> type, @Nullable CompoundTag tag) {
    }
}
