package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.weltedor.skyfront.drone.client.ThermalVision;

import java.nio.ByteBuffer;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Thermal under a shader pack: draws the signatures into an off-screen mask with the
 * scene's captured matrices, then hands the mask to {@link ThermalScreenPass}. Every
 * few seconds it also probes one body's pixel and logs a diagnostic report.
 */
public final class ThermalPackPass {
    /**
     * Static state only. Capture and render are expected to alternate once per frame.
     */
    private ThermalPackPass() {}

    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    /** The camera's position, captured together with the matrices above. */
    private static Vec3 cameraPosition = Vec3.ZERO;
    private static boolean captured;

    private static TextureTarget mask;

    /** Captures the scene's main-pass matrices and camera position. */
    public static void capture(RenderLevelStageEvent event) {
        // A shadow pass renders from the sun's point of view; its matrices must not replace the camera's.
        if (IrisCompat.renderingShadowPass()) {
            return;
        }
        // Copied into the static matrices, so later changes to the event's matrices do not affect
        // the mask pass.
        PROJECTION.set(event.getProjectionMatrix());
        MODEL_VIEW.set(event.getModelViewMatrix());
        cameraPosition = event.getCamera().getPosition();
        captured = true;
    }

    /** Draws the mask and the screen pass for the frame captured last. */
    public static void render(float partialTick) {
        if (!captured || !ThermalVision.isOn()) {
            return;
        }
        // Cleared so each capture is drawn once. Without a new capture the next call draws
        // nothing.
        captured = false;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();

        // Kept the same size as the main target, so mask pixels line up with screen pixels.
        if (mask == null) {
            mask = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        } else if (mask.width != main.width || mask.height != main.height) {
            mask.resize(main.width, main.height, Minecraft.ON_OSX);
        }

        // Transparent black, so any pixel with zero alpha carries no heat.
        mask.setClearColor(0F, 0F, 0F, 0F);
        mask.clear(Minecraft.ON_OSX);
        mask.bindWrite(true);

        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.colorMask(true, true, true, true);
        // Also set directly in GL, in case the tracked state differs from the real one.
        GL11.glColorMask(true, true, true, true);
        // The mask has no depth buffer. Sight is decided by the ray test in ThermalHeatRenderer
        // instead. Blend is off so temperatures are written as they are.
        RenderSystem.disableDepthTest();
        RenderSystem.disableScissor();
        RenderSystem.disableBlend();

        // The scene's own projection and model-view, restored afterwards.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(PROJECTION, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(MODEL_VIEW);
        RenderSystem.applyModelViewMatrix();
        // Identity pose: the captured model-view already holds the camera rotation and positions
        // are camera-relative.
        PoseStack identity = new PoseStack();
        try {
            ThermalHeatRenderer.renderSignatures(identity, cameraPosition, partialTick);
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }

        boolean reporting = ThermalHeatRenderer.reportDue();

        // Probe: read the mask at the first body's projected pixel.
        int px = 0, py = 0;
        String maskPixel = "-";
        if (reporting && ThermalHeatRenderer.bodiesDrawn > 0 && ThermalHeatRenderer.bodyInFront) {
            // NDC to pixel: x = 0 on a 1920-wide mask gives round(0.5 × 1919) = 960. Both NDC and
            // glReadPixels count y upwards from the bottom.
            px = Math.round((ThermalHeatRenderer.bodyNdcX * 0.5F + 0.5F) * (mask.width - 1));
            py = Math.round((ThermalHeatRenderer.bodyNdcY * 0.5F + 0.5F) * (mask.height - 1));
            maskPixel = readPixel(px, py);
        }

        main.bindWrite(true);
        // The main buffer is read before the screen pass, and again after it below, at the same
        // pixel.
        String before = reporting && !"-".equals(maskPixel) ? readPixel(px, py) : "-";
        ThermalScreenPass.render(partialTick, mask.getColorTextureId());

        // The same pixel of the main buffer before and after the screen pass.
        if (reporting) {
            String after = !"-".equals(maskPixel) ? readPixel(px, py) : "-";
            ThermalHeatRenderer.report(String.format(Locale.ROOT,
                    "; probe at pixel (%d, %d): mask %s, frame %s, thermal %s, mask texture %d",
                    px, py, maskPixel, before, after, mask.getColorTextureId()));
        }
    }

    /** The RGB bytes of one pixel of the bound framebuffer, as "r/g/b". */
    private static String readPixel(int x, int y) {
        ByteBuffer out = BufferUtils.createByteBuffer(4);
        // Reads from the framebuffer bound at the moment of the call. Four bytes are read, alpha
        // is ignored.
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, out);
        return String.format(Locale.ROOT, "%d/%d/%d",
                out.get(0) & 0xFF, out.get(1) & 0xFF, out.get(2) & 0xFF);
    }

    /** Drops the cached mask render types and the mask target. */
    public static void unload() {
        ThermalRenderTypes.clearMaskTypes();
        if (mask != null) {
            mask.destroyBuffers();
            mask = null;
        }
    }
}
