// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunk: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    final Level level;
    /** Positions of the blocks that emit light, for the light engine. */
    private final Set<BlockPos> lightSources = new HashSet<>();
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        // Every section starts with the level's noise biome at the chunk's corner throughout;
        // Minecraft's chunk fills new sections with plains.
        super(pos, level, level.getUncachedNoiseBiome(pos.x << 2, 0, pos.z << 2));
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The state before, or null when nothing changed; as the real chunk does, with the block hooks on the server. */
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        // A y outside the chunk gives null here instead of failing; the stub never updates the
        // light engine or sky light sources, which Minecraft's chunk does on every change.
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        LevelChunkSection section = sections[index];
        if (section.hasOnlyAir() && state.isAir()) return null;
        int x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y, z, state);
        if (old == state) return null;
        Block block = state.getBlock();
        for (Heightmap map : heightmaps.values()) map.update(x, pos.getY(), z, state);
        if (state.getLightEmission() > 0) lightSources.add(pos.immutable());
        else lightSources.remove(pos);
        boolean hadBlockEntity = old.hasBlockEntity();
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, isMoving);
        } else if ((!old.is(block) || !state.hasBlockEntity()) && hadBlockEntity) {
            removeBlockEntity(pos);
        }
        if (!section.getBlockState(x, y, z).is(block)) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, isMoving);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
            if (blockEntity != null && !blockEntity.isValidBlockState(state)) {
                removeBlockEntity(pos);
                blockEntity = null;
            }
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        unsaved = true;
        return old;
    }

    /** Every block in the chunk that emits light, with its state. */
    public void findBlockLightSources(BiConsumer<BlockPos, BlockState> output) {
        // Comes from a set kept only by setBlockState and replaceWithPacketData, so blocks written
        // straight into a section are missed; Minecraft's chunk scans its sections each time.
        for (BlockPos pos : lightSources) output.accept(pos, getBlockState(pos));
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, LevelChunk.EntityCreationType creationType) {
        BlockEntity blockEntity = blockEntities.get(pos);
        // A removed entity is dropped and, with IMMEDIATE, replaced by a new one at once;
        // Minecraft's chunk returns null in that case without creating one.
        if (blockEntity != null && blockEntity.isRemoved()) {
            blockEntities.remove(pos);
            blockEntity = null;
        }
        if (blockEntity == null && creationType == LevelChunk.EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            }
        }
        return blockEntity;
    }

    /**
     * Only stores the entity; Minecraft's chunk also sets up its ticker here.
     */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) blockEntity.setRemoved();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void clearAllBlockEntities() {
        blockEntities.values().forEach(BlockEntity::setRemoved);
        blockEntities.clear();
    }

    /** Replaces the sections, heightmaps and block entities with what a chunk packet carries. */
    public void replaceWithPacketData(FriendlyByteBuf buffer, CompoundTag heightmapsTag,
                                      Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> outputTagConsumer) {
        clearAllBlockEntities();
        for (LevelChunkSection section : sections) section.read(buffer);
        // Heightmaps the packet lacks are dropped here; Minecraft's chunk keeps the old ones.
        heightmaps.clear();
        for (Heightmap.Types type : Heightmap.Types.values()) {
            String key = type.getSerializationKey();
            if (heightmapsTag.contains(key, 12)) setHeightmap(type, heightmapsTag.getLongArray(key));
        }
        lightSources.clear();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            int baseY = getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                if (sections[i].getBlockState(x, y, z).getLightEmission() > 0) {
                    lightSources.add(cursor.set(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z).immutable());
                }
            }
        }
        outputTagConsumer.accept((pos, type, tag) -> {
            BlockEntity blockEntity = getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
            if (blockEntity != null && tag != null && blockEntity.getType() == type) {
                blockEntity.loadWithComponents(tag, level.registryAccess());
            }
        });
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public static enum EntityCreationType { IMMEDIATE, CHECK }
}
