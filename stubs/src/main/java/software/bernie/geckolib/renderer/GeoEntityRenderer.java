// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoEntityRenderer: only what Skyfront uses.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renders as GeckoLib does, up to the bones: rotations, the animation controllers, the render type's
 * buffer. No geo model is baked here, so no vertex is written.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    public long getInstanceId(T animatable) {
        return animatable.getId();
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return model.getRenderType(animatable, texture);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        this.animatable = entity;
        poseStack.pushPose();
        LivingEntity livingEntity = entity instanceof LivingEntity living ? living : null;
        float lerpBodyRot = livingEntity == null ? entityYaw : Mth.rotLerp(partialTick, livingEntity.yBodyRotO, livingEntity.yBodyRot);
        float ageInTicks = entity.tickCount + partialTick;
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        applyRotations(entity, poseStack, ageInTicks, lerpBodyRot, partialTick, 1.0F);
        // Limb swing and its amount are passed as zero here, while GeckoLib takes them from a
        // living entity's walk animation.
        AnimationState<T> animationState = new AnimationState<>(entity, 0.0F, 0.0F, partialTick,
                entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-7);
        model.handleAnimations(entity, getInstanceId(entity), animationState, partialTick);
        bufferSource.getBuffer(getRenderType(entity, getTextureLocation(entity), bufferSource, partialTick));
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // Only the body yaw is applied in this stub, while GeckoLib's version also turns the model
        // for dying, sleeping and other poses of a LivingEntity.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
    }
}
