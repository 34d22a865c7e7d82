// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoItemRenderer: only what Skyfront uses.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** Renders as GeckoLib does, up to the bones (no geo model is baked here, so no vertex is written). */
public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    protected final GeoModel<T> model;
    protected ItemStack currentItemStack;
    protected ItemDisplayContext renderPerspective;
    protected T animatable;

    public GeoItemRenderer(GeoModel<T> model) {
        this(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels(), model);
    }

    public GeoItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet, GeoModel<T> model) {
        super(dispatcher, modelSet);
        this.model = model;
    }

    /** GeckoLib's id of a stack without its synced-animatable id. */
    public long getInstanceId(T animatable) {
        // Every stack gets this one id here, whereas GeckoLib uses the stack's own id when it has
        // one.
        return Long.MAX_VALUE;
    }

    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        this.animatable = (T) stack.getItem();
        this.currentItemStack = stack;
        this.renderPerspective = transformType;
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.51F, 0.5F);
        // The partial tick is always 0 here, whereas GeckoLib passes the frame's own partial tick.
        model.handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0.0F, 0.0F, 0.0F, false), 0.0F);
        bufferSource.getBuffer(model.getRenderType(animatable, getTextureLocation(animatable)));
        poseStack.popPose();
    }
}
