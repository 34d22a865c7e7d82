package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Item renderer for a drone airframe: draws the same glTF model the entity uses.
 * In GUI slots the model is fitted to its silhouette under the current rotation;
 * in all other contexts it is fitted to its bounding box.
 */
public class DroneItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** slot drawing size of an ordinary, upright, square item */
    private static final float GUI_SIZE = 16f;

    private final ResourceLocation model;

    /** silhouette measurements per rotation, for the model in {@code measured} */
    private final Map<Matrix3f, float[]> silhouettes = new HashMap<>();
    private GlbModel measured;

    public DroneItemRenderer(ResourceLocation model) {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        this.model = model;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        GlbModel m = DroneRenderer.model(model);
        if (m == null) return;                            // model missing or failed to load
        pose.pushPose();
        pose.translate(0.5f, 0.5f, 0.5f);                 // centre of the item space

        if (context == ItemDisplayContext.GUI) {
            fitToSlot(m, pose);                           // fit by silhouette, not bounding box
        } else {
            // Everywhere else: scale the largest extent to 0.95 and centre on the bounds.
            float body = Math.max(m.height(), Math.max(m.sizeX(), m.sizeZ()));
            // A degenerate model with no extent is drawn unscaled instead of divided by zero.
            float scale = body > 0.0001f ? 0.95f / body : 1f;
            pose.scale(scale, scale, scale);
            pose.translate(-m.centreX(), -(m.minY() + m.height() / 2f), -m.centreZ());
        }

        m.render(pose, buffer, light, overlay, 0f);
        pose.popPose();
    }

    /**
     * Sizes the model so its silhouette under the current rotation spans GUI_SIZE,
     * and centres that silhouette in the slot.
     */
    private void fitToSlot(GlbModel m, PoseStack pose) {
        // The pose's upper 3x3 mixes rotation with the slot scale; the length of the first column
        // is taken as that scale, which holds for uniform scaling.
        Matrix3f rotation = new Matrix3f(pose.last().pose());
        float scale = rotation.getColumn(0, new Vector3f()).length();
        if (scale < 1e-6f) return;
        // The key is copied because basis is transposed in place further down, and a key changed
        // after insertion would be lost inside the HashMap.
        Matrix3f basis = new Matrix3f(rotation).scale(1f / scale);
        if (m != measured) { silhouettes.clear(); measured = m; }   // a different model: old measurements are stale
        // Each distinct rotation adds an entry, so a spinning display would grow the map without
        // this reset.
        if (silhouettes.size() > 16) silhouettes.clear();           // keep the cache bounded
        // As used here, s[0..1] and s[2..3] are the horizontal and vertical bounds of the
        // silhouette and s[4] its depth centre.
        float[] s = silhouettes.computeIfAbsent(new Matrix3f(basis), m::silhouette);

        float body = Math.max(s[1] - s[0], s[3] - s[2]);
        if (body < 1e-4f) return;
        // The pose already carries scale, so the drawn extent is scale * fit * body = GUI_SIZE;
        // e.g. scale 16 and body 0.5 give fit 2.
        float fit = GUI_SIZE / (scale * body);
        Vector3f target = new Vector3f((s[0] + s[1]) / 2f, (s[2] + s[3]) / 2f, s[4]);
        // For a pure rotation the transpose is the inverse, so this carries the silhouette centre
        // from view-aligned axes back into model space before translating.
        basis.transpose().transform(target);
        pose.scale(fit, fit, fit);
        pose.translate(-target.x(), -target.y(), -target.z());
    }
}
