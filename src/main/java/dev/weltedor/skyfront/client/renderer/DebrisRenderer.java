/*
 * Draws each crash piece from the GLB model listed for its Piece, using DroneRenderer's model
 * cache. The piece's pivot height and its live attitude place and turn the model. A shadow is
 * drawn under it. When a GLB is not available, the model is skipped and only the base renderer's
 * part runs.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.render.DroneRenderer;
import dev.weltedor.skyfront.drone.client.render.GlbModel;
import dev.weltedor.skyfront.entity.DebrisEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/** Tumbling crash pieces drawn from their GLB models. */
@OnlyIn(Dist.CLIENT)
public class DebrisRenderer extends EntityRenderer<DebrisEntity> {

    /**
     * Filled once when the class loads, with one entry for every Piece constant, so get never
     * returns null for a valid piece.
     */
    private static final Map<DebrisEntity.Piece, ResourceLocation> MODELS = new EnumMap<>(DebrisEntity.Piece.class);

    static {
        for (DebrisEntity.Piece piece : DebrisEntity.Piece.values()) {
            MODELS.put(piece, DroneMod.id("models/entity/" + piece.model + ".glb"));
        }
    }

    /**
     * One quaternion per renderer, handed to renderAttitude for every debris entity this renderer
     * draws.
     */
    private final Quaternionf attitude = new Quaternionf();

    public DebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.35F;
        this.shadowStrength = 0.6F;
    }

    @Override
    public void render(DebrisEntity debris, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        DebrisEntity.Piece piece = debris.piece();
        // Null when the GLB is not available, and then no model is drawn this frame.
        GlbModel model = DroneRenderer.model(MODELS.get(piece));
        if (model != null) {
            float scale = piece.airframe.scale;
            poseStack.pushPose();
            // Pivot height, then the live attitude, then recentre the model on its bounding box.
            poseStack.translate(0.0F, piece.pivotHeight(), 0.0F);
            poseStack.mulPose(debris.renderAttitude(partialTick, attitude));
            poseStack.scale(scale, scale, scale);
            // The pose steps act on the model in reverse order: it is first shifted down by
            // size.y/32 model units, then scaled, then turned, then lifted. So it turns about a
            // point that size.y/32 units up the model. For size.y 16, that point is 0.5 units up.
            poseStack.translate(0.0F, -piece.size.y / 32.0F, 0.0F);
            model.render(poseStack, buffers, light, OverlayTexture.NO_OVERLAY, 0.0F);
            poseStack.popPose();
        }
        super.render(debris, entityYaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DebrisEntity debris) {
        // This returns the GLB location, not a PNG, because the model carries its own texturing.
        return MODELS.get(debris.piece());
    }
}
