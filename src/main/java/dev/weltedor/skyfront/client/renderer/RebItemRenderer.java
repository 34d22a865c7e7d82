/*
 * Draws the jammer item through GeckoLib from one shared instance that is created on the first
 * get. The skin follows the stack's REB_ENABLED component, and a stack without it shows as off. In
 * any held context renderByItem draws nothing. drawAt is the only path here that draws the model
 * with a held stack, using the NONE context.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.weltedor.skyfront.client.model.RebModel;
import dev.weltedor.skyfront.item.RebItem;
import dev.weltedor.skyfront.reb.RebRegistries;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoItemRenderer;

@OnlyIn(Dist.CLIENT)
public class RebItemRenderer extends GeoItemRenderer<RebItem> {
    /**
     * The instance is created lazily by get and then reused for every later call.
     */
    private static RebItemRenderer instance;

    private RebItemRenderer() {
        super(new RebModel<>());
    }

    public static RebItemRenderer get() {
        if (instance == null) {
            instance = new RebItemRenderer();
        }
        return instance;
    }

    @Override
    public ResourceLocation getTextureLocation(RebItem animatable) {
        // currentItemStack is null when no stack is being drawn, and the skin then falls back to
        // off.
        return RebModel.texture(currentItemStack != null && currentItemStack.getOrDefault(RebRegistries.REB_ENABLED.get(), false));
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // Held in a hand (first or third person) the jammer draws nothing here; other contexts render normally.
        if (!context.firstPerson() && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            super.renderByItem(stack, context, poseStack, buffers, light, overlay);
        }
    }

    /** Draws the jammer model directly, bypassing the hand check in renderByItem. */
    public void drawAt(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        // The model is shifted by half a block on X and Z and by 0.51 on Y before GeckoLib places
        // it. The pose is pushed and popped around this, so the caller's pose is left unchanged.
        poseStack.translate(-0.5F, -0.51F, -0.5F);
        super.renderByItem(stack, ItemDisplayContext.NONE, poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
