// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.BakedModel: only what Skyfront uses.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * With NeoForge's model extension methods. {@code getRenderTypes} gives an {@code Iterable} here
 * instead of NeoForge's {@code ChunkRenderTypeSet} (an iterable of render types), which the stand-in lacks.
 */
public interface BakedModel {
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    default Iterable<RenderType> getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return List.of(ItemBlockRenderTypes.getChunkRenderType(state));
    }
}
