// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.ItemRenderer: only what Skyfront uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Item models are not baked here, so the only thing an item draws is its custom renderer
 * ({@link IClientItemExtensions#getCustomRenderer}), called as for a "builtin/entity" item model.
 */
public class ItemRenderer {
    private final Minecraft minecraft;
    private final TextureManager textureManager;
    private final ModelManager modelManager;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(Minecraft minecraft, TextureManager textureManager, ModelManager modelManager,
                        BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.modelManager = modelManager;
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int combinedLight, int combinedOverlay,
                             PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, combinedLight, combinedOverlay, seed);
    }

    public void renderStatic(@Nullable LivingEntity entity, ItemStack itemStack, ItemDisplayContext displayContext,
                             boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level,
                             int combinedLight, int combinedOverlay, int seed) {
        if (!itemStack.isEmpty()) {
            poseStack.pushPose();
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            // The display context and left-hand flag do not change the pose here, while the game
            // first applies the model's display transform for that context. Entity, level and seed
            // are also ignored.
            IClientItemExtensions.of(itemStack).getCustomRenderer()
                    .renderByItem(itemStack, displayContext, poseStack, bufferSource, combinedLight, combinedOverlay);
            poseStack.popPose();
        }
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }
}
