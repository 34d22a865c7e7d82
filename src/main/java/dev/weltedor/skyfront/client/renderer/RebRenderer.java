/*
 * Renders the jammer entity through GeckoLib, choosing its skin by the enabled state in the model
 * and turning it by the entity's yaw.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.client.model.RebModel;
import dev.weltedor.skyfront.entity.RebEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

@OnlyIn(Dist.CLIENT)
public class RebRenderer extends GeoEntityRenderer<RebEntity> {
    public RebRenderer(EntityRendererProvider.Context context) {
        super(context, new RebModel<>());
        this.shadowRadius = 0.8F;
        this.shadowStrength = 0.6F;
    }

    @Override
    protected void applyRotations(RebEntity reb, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // super is never called, so the model gets this one yaw turn and no other rotation from
        // the base class.
        poseStack.mulPose(Axis.YP.rotationDegrees(-reb.getYRot()));
    }
}
