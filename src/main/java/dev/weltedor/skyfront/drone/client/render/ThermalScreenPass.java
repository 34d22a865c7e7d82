package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.drone.client.ThermalVision;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.Level;

import org.lwjgl.opengl.GL11;

/**
 * The full-screen thermal pass: copies the current frame into a texture and draws it back over the
 * screen through the thermal screen shader.
 */
public final class ThermalScreenPass {

    /** The copy of the main target and its size; the texture is reallocated only when the size changes. */
    private static int texture = -1;
    private static int width;
    private static int height;

    /** Copies the main target's colour buffer and draws it over the screen through the screen shader. */
    public static void render(float partialTick) {
        // A mask id of 0 binds no texture to the second sampler and sets UseMask to 0.
        render(partialTick, 0);
    }

    /** The body mask is a texture bound to the shader's second sampler; a non-zero id turns on the
     * shader's {@code UseMask}. */
    public static void render(float partialTick, int bodyMask) {
        if (!ThermalVision.isOn()) return;
        var shader = ThermalShaders.screen();
        if (shader == null) return;
        var mc = Minecraft.getInstance();
        var target = mc.getMainRenderTarget();
        int w = target.width, h = target.height;
        // A zero-size target, as with a minimized window, is skipped before any texture is
        // allocated.
        if (w <= 0 || h <= 0) return;

        // The old id is released before a new one is made, so a resize does not leak textures.
        // prepareImage sets up the storage that the sub-image copy below writes into.
        if (texture == -1 || w != width || h != height) {
            if (texture != -1) TextureUtil.releaseTextureId(texture);
            texture = TextureUtil.generateTextureId();
            RenderSystem.bindTexture(texture);
            TextureUtil.prepareImage(texture, 0, w, h);
            width = w;
            height = h;
        }
        // Bound again because the branch above runs only on the first draw or on a resize.
        RenderSystem.bindTexture(texture);
        // Copies w by h pixels from the framebuffer bound for reading into level 0. This must
        // happen before the quad below overwrites the screen. Both have their origin at the bottom
        // left, so no flip is needed.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);

        setUniforms(shader, mc, partialTick);

        var useMask = shader.getUniform("UseMask");
        if (useMask != null) useMask.set(bodyMask != 0 ? 1f : 0f);

        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture);
        // Binding id 0 when there is no mask keeps a texture from an earlier draw off the second
        // sampler.
        RenderSystem.setShaderTexture(1, bodyMask);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        // Depth writes are off so the quad leaves the depth buffer untouched. The end of the
        // method turns them and the depth test back on, while blending stays off.
        RenderSystem.depthMask(false);

        var bufferBuilder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Positions span -1..1 on both axes and map to UVs 0..1, so the corner (-1,-1) samples the
        // texture's (0,0).
        bufferBuilder.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        bufferBuilder.addVertex(1f, -1f, 0f).setUv(1f, 0f);
        bufferBuilder.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        bufferBuilder.addVertex(-1f, 1f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());

        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** Sets the ambient temperature from the camera's biome and the time of day, plus a wall-clock time. */
    private static void setUniforms(ShaderInstance shader, Minecraft mc, float partialTick) {
        // Used when there is no level or camera entity.
        float baseTemp = 0.16f;
        Level level = mc.level;
        if (level != null && mc.getCameraEntity() != null) {
            var pos = mc.getCameraEntity().blockPosition();
            float biomeTemp = level.getBiome(pos).value().getBaseTemperature();
            // Clamps biome temperatures from -0.5..2.0 to 0..1. A biome at 0.8 gives 1.3 / 2.5 =
            // 0.52, so baseTemp is 0.152 at night and 0.192 by day. The full range is 0.10 to
            // 0.24.
            float climate = Math.max(0f, Math.min(1f, (biomeTemp + 0.5f) / 2.5f));
            baseTemp = 0.10f + climate * 0.10f + (level.isDay() ? 0.04f : 0f);
        }
        Uniform u;
        u = shader.getUniform("ambientTemp");
        if (u != null) u.set(baseTemp);
        u = shader.getUniform("Time");
        if (u != null) {
            // Wall-clock seconds wrapping every 100 s, from 0 to 99.999.
            u.set((System.currentTimeMillis() % 100_000L) / 1000f);
        }
    }
    // ---- Drawing the current frame onto a target of a given size ----

    /** A separate copy texture from the one used for the main target, with its own size. */
    private static int feedTexture = -1;
    /**
     * Kept apart from the main copy so drawing a feed of another size does not reallocate that
     * texture every frame.
     */
    private static int feedWidth;
    private static int feedHeight;

    /** Copies the given area of the bound framebuffer and draws it back through the screen shader,
     * without a body mask. */
    public static void renderOnto(int width, int height, float partialTick) {
        var shader = ThermalShaders.screen();
        if (shader == null) return;
        // Unlike render, this runs whether or not thermal vision is on.
        if (feedTexture == -1 || width != feedWidth || height != feedHeight) {
            if (feedTexture != -1) TextureUtil.releaseTextureId(feedTexture);
            feedTexture = TextureUtil.generateTextureId();
            RenderSystem.bindTexture(feedTexture);
            TextureUtil.prepareImage(feedTexture, 0, width, height);
            feedWidth = width;
            feedHeight = height;
        }
        RenderSystem.bindTexture(feedTexture);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);

        setUniforms(shader, Minecraft.getInstance(), partialTick);
        var useMask = shader.getUniform("UseMask");
        if (useMask != null) useMask.set(0f);

        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, feedTexture);
        RenderSystem.setShaderTexture(1, 0);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        var bufferBuilder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bufferBuilder.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        bufferBuilder.addVertex(1f, -1f, 0f).setUv(1f, 0f);
        bufferBuilder.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        bufferBuilder.addVertex(-1f, 1f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());

        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** Frees the textures; the next draw re-creates them. */
    public static void unload() {
        if (texture != -1) {
            TextureUtil.releaseTextureId(texture);
            texture = -1;
        }
        if (feedTexture != -1) {
            TextureUtil.releaseTextureId(feedTexture);
            feedTexture = -1;
        }
        // A feedTexture of -1 already forces reallocation, so the feed size needs no reset.
        width = 0;
        height = 0;
    }

    /** Whether the screen shader is loaded. */
    public static boolean isRendering() {
        // True even while thermal vision is off.
        return ThermalShaders.screen() != null;
    }

    private ThermalScreenPass() {}
}
