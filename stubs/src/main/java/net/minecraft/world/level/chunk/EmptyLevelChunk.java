// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.EmptyLevelChunk: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** What the client reads where it holds no chunk: air that cannot be changed. */
public class EmptyLevelChunk extends LevelChunk {
    /**
     * getBlockState is not overridden and reads this chunk's sections; Minecraft's empty chunk
     * always answers air.
     */
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return null;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos, LevelChunk.EntityCreationType creationType) {
        return null;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
    }
}
