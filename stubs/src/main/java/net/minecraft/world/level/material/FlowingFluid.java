// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.FlowingFluid: only what Skyfront uses.
package net.minecraft.world.level.material;

/** A fluid that has source blocks; the stand-in keeps still sources only (no flowing). */
public abstract class FlowingFluid extends Fluid {
    /**
     * falling is ignored; the game sets the source state's FALLING property from it.
     */
    public FluidState getSource(boolean falling) {
        return defaultFluidState();
    }
}
