// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ItemBlockRenderTypes: only what Skyfront uses.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Vanilla's per-block layers are not listed here, so every block state is on the solid layer. */
public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();
    /**
     * The game also maps flowing water to translucent; here it falls to solid.
     */
    private static final Map<Fluid, RenderType> LAYER_BY_FLUID = Map.of(Fluids.WATER, RenderType.translucent());

    public static RenderType getChunkRenderType(BlockState state) {
        RenderType renderType = TYPE_BY_BLOCK.get(state.getBlock());
        return renderType != null ? renderType : RenderType.solid();
    }

    public static RenderType getRenderLayer(FluidState fluidState) {
        RenderType renderType = LAYER_BY_FLUID.get(fluidState.getType());
        return renderType != null ? renderType : RenderType.solid();
    }
}
