/*
 * Draws the stand entity with a shared glb model, turned to the entity's yaw and stretched taller
 * than it is wide, and casts no shadow. The model is fetched from DroneRenderer each frame. When
 * that lookup yields null, the model step is skipped but the base entity rendering still runs.
 */
package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.entity.DroneStandEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Draws the FPV stand model. */
public class DroneStandRenderer extends EntityRenderer<DroneStandEntity> {

    public static final ResourceLocation MODEL =
            DroneMod.id("models/entity/fpv_stand.glb");

    private static final float MODEL_HEIGHT = 0.1625f;

    private static final float SINK = 0.0075000003f;

    public DroneStandRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no shadow is drawn under the stand.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(DroneStandEntity stand, float entityYaw,
                       float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // A null result skips only the model drawing below, not super.render.
        GlbModel glb = DroneRenderer.model(MODEL);

        if (glb != null) {
            float scale = 1.2f;              // x,z scale
            float heightScale = 1.4307693f;  // y scale — make rails taller

            // The push and pop keep the rotation and scale from reaching super.render.
            pose.pushPose();
            // Turns about Y by 180 minus yaw: at yaw 0 the model turns 180 degrees, and at yaw 90
            // it turns 90.
            pose.mulPose(Axis.YP.rotationDegrees(180f - stand.getYRot()));
            pose.scale(scale, heightScale, scale);
            glb.render(pose, buffers, light, OverlayTexture.NO_OVERLAY, 0f);
            pose.popPose();
        }

        super.render(stand, entityYaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DroneStandEntity stand) {
        return MODEL;
    }
}
