// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.entity.BlockEntityType: only what Skyfront uses.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    @FunctionalInterface public interface BlockEntitySupplier<T extends BlockEntity> { T create(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state); }
    public static final class Builder<T extends BlockEntity> {}
}
