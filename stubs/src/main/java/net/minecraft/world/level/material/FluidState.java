// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.FluidState: only what Skyfront uses.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean isSource() {
        return !isEmpty();
    }

    /**
     * Any fluid is a full block here; the game's fluid shape height varies.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isEmpty() ? Shapes.empty() : Shapes.block();
    }

    public float getExplosionResistance() {
        return isEmpty() ? 0.0F : 100.0F;
    }
}
