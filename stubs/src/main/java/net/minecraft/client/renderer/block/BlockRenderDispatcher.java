// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.BlockRenderDispatcher: only what Skyfront uses.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Block models are not baked here: every state gets the missing model. */
public class BlockRenderDispatcher implements ResourceManagerReloadListener {
    private final ModelManager modelManager;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public BlockRenderDispatcher(ModelManager modelManager, BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.modelManager = modelManager;
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public BakedModel getBlockModel(BlockState state) {
        return modelManager.getMissingModel();
    }

    /** The block's model has no quads here, so nothing is written. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
                              VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData modelData,
                              @Nullable RenderType renderType) {
    }

    /** Liquid geometry is not tesselated here (no fluid sprites are loaded). */
    public void renderLiquid(BlockPos pos, BlockAndTintGetter blockAndTintGetter, VertexConsumer consumer,
                             BlockState blockState, FluidState fluidState) {
    }

    /**
     * Empty here, while the real reload sets up the sprites of its liquid renderer.
     */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
    }
}
