/*
 * Renders a ShahedEntity with the GeckoLib ShahedModel. Each frame it turns the model to the
 * entity's interpolated yaw, pitch and roll, then draws the engine flames through JetFlames in
 * world space after the model pass.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.client.model.ShahedModel;
import dev.weltedor.skyfront.entity.ShahedEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer of both Shahed airframes: the model turned to the flight attitude, then the
 * booster plume and jet exhaust from JetFlames.
 */
@OnlyIn(Dist.CLIENT)
public class ShahedRenderer extends GeoEntityRenderer<ShahedEntity> {
    public ShahedRenderer(EntityRendererProvider.Context context) {
        super(context, new ShahedModel());
        this.shadowRadius = 0.6F;
    }

    @Override
    protected void applyRotations(ShahedEntity shahed, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // The Shahed's own angles: yaw 0 flies toward +Z and yaw 90 toward +X, pitch is positive
        // nose up (JetExhaustEffects.nose). The model's nose points to -Z, so it is turned by
        // yaw + 180, pitched about X, then rolled about its own length by the fall roll.
        float yaw = Mth.rotLerp(partialTick, shahed.yRotO, shahed.getYRot());
        float pitch = Mth.lerp(partialTick, shahed.xRotO, shahed.getXRot());
        // With yaw 0 the model turns by 180 degrees, so its nose moves from -Z to +Z, the
        // direction the entity flies. super is not called, so these three turns are the only ones
        // applied.
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw + 180.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        // The turns apply outermost first: yaw, then pitch in the yawed frame, then roll about the
        // already pitched nose axis.
        poseStack.mulPose(Axis.ZP.rotationDegrees(shahed.getRenderRoll(partialTick)));
    }

    @Override
    public void render(ShahedEntity shahed, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        super.render(shahed, entityYaw, partialTick, poseStack, buffers, light);
        // The flames are placed in world axes from the entity origin, so they are drawn outside
        // the model's rotations, facing the camera.
        JetFlames.render(shahed, partialTick, poseStack, buffers,
                entityRenderDispatcher.cameraOrientation(), entityRenderDispatcher.camera.getPosition());
    }
}
