/*
 * Draws the launcher from a single GLB model, turned by the entity's yaw, and adds a wide shadow.
 * When the GLB is not available, only the base renderer's part runs.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.render.DroneRenderer;
import dev.weltedor.skyfront.drone.client.render.GlbModel;
import dev.weltedor.skyfront.entity.LauncherEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Draws the launcher's GLB model, turned to its yaw. */
@OnlyIn(Dist.CLIENT)
public class LauncherRenderer extends EntityRenderer<LauncherEntity> {
    public static final ResourceLocation MODEL = DroneMod.id("models/entity/launcher.glb");

    public LauncherRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.2F;
        this.shadowStrength = 0.5F;
    }

    @Override
    public void render(LauncherEntity launcher, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        GlbModel model = DroneRenderer.model(MODEL);
        if (model != null) {
            poseStack.pushPose();
            // Minecraft yaw turns clockwise seen from above, while YP rotation turns
            // counter-clockwise, hence the negation.
            poseStack.mulPose(Axis.YP.rotationDegrees(-launcher.getYRot()));
            poseStack.scale(LauncherEntity.SCALE, LauncherEntity.SCALE, LauncherEntity.SCALE);
            // This step acts first on the model: it moves the point at CENTRE_X, CENTRE_Z, given
            // in sixteenths, to the origin. The scale and yaw then act about that point, so the
            // launcher turns about its own centre.
            poseStack.translate(-LauncherEntity.CENTRE_X / 16.0, 0.0, -LauncherEntity.CENTRE_Z / 16.0);
            model.render(poseStack, buffers, light, OverlayTexture.NO_OVERLAY, 0.0F);
            poseStack.popPose();
        }
        super.render(launcher, entityYaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(LauncherEntity launcher) {
        // This returns the GLB location because the model carries its own texturing.
        return MODEL;
    }
}
