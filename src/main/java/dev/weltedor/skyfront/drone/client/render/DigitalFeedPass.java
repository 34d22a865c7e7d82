package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.drone.RebJamming;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.DroneJam;
import dev.weltedor.skyfront.drone.client.DroneSignalLoss;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;

/**
 * The digital video path of the picture under jamming.
 *
 *  - bitrate: a single figure derived from the jammer level, falling off as the
 *    jam rises and wobbling slightly like a real reading.
 *
 *  - resolution: the stream steps down a ladder of fixed line counts as the jam
 *    rises, with hysteresis on the way back up.
 *
 *  - lost blocks: above a jam threshold a share of macroblocks goes wrong, growing
 *    over the course of each group of pictures.
 *
 *  - frame cadence and freezes: the frame rate sags with the jam, and under heavy
 *    jamming the last frame is occasionally held for a while.
 *
 *  - group of pictures: the loss pattern is reshuffled with every new group.
 */
public final class DigitalFeedPass {

    private static final Random RANDOM = new Random();

    /** bitrate at zero jam, and the floor it never drops below */
    private static final double FULL_BITRATE = 58.0;
    private static final double LEAST_BITRATE = 0.8;

    /** below this level the receiver shows no artefacts at all */
    private static final float VISIBLE_FROM = 0.06f;

    private static int frameTexture = -1;              // the most recently captured real frame
    private static int shownTexture = -1;              // the frame currently on hold when repeating
    private static int width, height;
    private static boolean shownValid;

    private static long nextFrameAt;                   // next moment a real frame lands
    private static long hangUntil;                     // until then: repeat the held one

    private static int gop;                            // group number: reshuffles the pattern
    private static long gopStart;
    private static long gopLength = 1;

    /** resolution ladder, in lines; steps rather than a gradient */
    private static final int[] STEP_LINES = {1080, 720, 480};
    /** jammer level above which the next step down is taken, and the lower
     *  threshold below which the step back up is taken */
    private static final float[] STEP_DOWN = {0.30f, 0.58f};
    /**
     * Each up threshold sits below its down partner; between them the rung holds, e.g. at level
     * 0.27 rung 1 stays until the level drops under 0.24.
     */
    private static final float[] STEP_UP = {0.24f, 0.50f};
    /**
     * Stays within 0..STEP_DOWN.length, so both threshold arrays need one entry fewer than
     * STEP_LINES.
     */
    private static int step;  // 0 = top rung on a clean link

    /** macroblock size in pixels at 1080 lines */
    private static final float BLOCK = 48f;

    private DigitalFeedPass() {}

    /**
     * Bitrate in Mbps under the current jammer level, falling toward
     * LEAST_BITRATE as the level rises, with a small time-based wobble.
     */
    public static double bitrate(float level) {
        // Sine periods of about 2.3 s and 0.8 s, so the reading drifts rather than flickers.
        double coarse = System.currentTimeMillis() / 370.0;
        double fine = System.currentTimeMillis() / 130.0;
        double jitter = 1.0 + 0.04 * Math.sin(coarse) + 0.03 * Math.sin(fine);
        // Level is expected in 0..1. Level 0 gives 58.8, level 0.5 about 18.7, level 1 gives 0.8,
        // each scaled by a jitter between 0.93 and 1.07.
        return (FULL_BITRATE * Math.pow(1.0 - level, 1.7) + LEAST_BITRATE) * jitter;
    }

    /** The stream's current line count. */
    public static int lines() {
        return STEP_LINES[step];
    }

    /** Walks the ladder with hysteresis: down past each STEP_DOWN threshold,
     *  back up below each STEP_UP threshold. */
    private static void stepResolution(float level) {
        while (step < STEP_DOWN.length && level > STEP_DOWN[step]) step++;
        while (step > 0 && level < STEP_UP[step - 1]) step--;
    }

    /** Latency in ms. Grows with the square of the level, plus a mild time-based wander. */
    public static int latency(float level) {
        double wander = 6.0 * Math.sin(System.currentTimeMillis() / 290.0);
        // Level 0 gives 24 ms, level 1 gives 119 ms, each within ±6 ms.
        return (int) Math.round(24.0 + 95.0 * level * level + wander);
    }

    /** One screen's worth of the digital chain. */
    public static void render() {
        DroneEntity drone = DroneControl.drone();
        // Clearing shownValid makes the next digital frame a fresh capture that opens a new group.
        if (drone == null || DroneControl.isPictureHeld() || DroneSignalLoss.isActive()) {
            shownValid = false;
            return;
        }

        RebJamming.Link link = RebJamming.link(drone);
        // Returns without clearing shownValid: only the branches above and below reset it.
        if (link != RebJamming.Link.DIGITAL_FPV && link != RebJamming.Link.DIGITAL_CAMERA) return;  // not a digital link

        float level = DroneJam.level();
        // Runs even below VISIBLE_FROM so the rung tracks the level while nothing is drawn;
        // drawGogglesBar repeats it with the same level, which changes nothing.
        stepResolution(level);
        if (level < VISIBLE_FROM) {
            // Next time artefacts appear, a fresh group starts instead of the
            // remainder of the old one.
            shownValid = false;
            return;
        }

        ShaderInstance shader = ThermalShaders.digital();
        var mrt = Minecraft.getInstance().getMainRenderTarget();
        int viewW = mrt.width, viewH = mrt.height;
        if (shader == null || viewW <= 0 || viewH <= 0) return;

        // release() also clears shownValid, so new textures always start with a fresh capture.
        if (frameTexture == -1 || viewW != width || viewH != height) {
            release();
            frameTexture = newTexture(viewW, viewH);
            shownTexture = newTexture(viewW, viewH);
            width = viewW;
            height = viewH;
        }

        long now = System.currentTimeMillis();

        // --- codec timing ------------------------------------------------------
        // A new frame is captured only when the previous one has been shown for
        // its frame time and no hang is in progress; otherwise the held one repeats.
        boolean repeat = shownValid && (now < nextFrameAt || now < hangUntil);
        // The capture runs before this pass draws, so frameTexture receives the untouched world
        // picture; on a repeat it keeps the last captured one.
        if (!repeat) {
            RenderSystem.bindTexture(frameTexture);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, viewW, viewH);
        }

        // The group rolls over on schedule; the first real frame always opens one.
        if (now >= gopStart + gopLength || !shownValid) {
            // Wraps so the value stays a small integer that a float uniform holds exactly.
            gop = (gop + 1) % 10000;
            gopStart = now;
            // groups run longer under heavier jamming
            gopLength = 600 + (long) (1400.0 * level) + RANDOM.nextInt(400);
        }
        float group = Mth.clamp((float) (now - gopStart) / gopLength, 0f, 1f);

        // --- lost blocks --------------------------------------------------------
        // Share of the frame that went wrong: zero below 35% jamming, and within a
        // group it grows from nothing to the full share by the group's end.
        float lost = 0.60f * (float) Math.pow(Mth.clamp((level - 0.35f) / 0.65f, 0f, 1f), 1.3);
        // The first frame of every group therefore shows no lost blocks.
        float broken = (shownValid ? lost * group : 0f);

        // --- the picture ----------------------------------------
        setFloat(shader, "Lines", step == 0 ? viewH : STEP_LINES[step] * Math.min(1f, viewH / 1080f));
        // Blocks keep their screen share: 48 px at 1080, 32 px at 720.
        setFloat(shader, "Block", BLOCK * viewH / 1080f);
        setFloat(shader, "Lost", shownValid ? broken : 0f);
        setFloat(shader, "Gop", gop);
        setFloat(shader, "Repeat", repeat ? 1f : 0f);
        Uniform size = shader.getUniform("ScreenSize");
        if (size != null) size.set(viewW, viewH);

        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, frameTexture);
        RenderSystem.setShaderTexture(1, shownTexture);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buffer.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        buffer.addVertex(1f, -1f, 0f).setUv(1f, 0f);
        buffer.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        buffer.addVertex(-1f, 1f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Puts depth and blend back to the default state the rest of the frame is drawn with.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The frame just shown becomes the source for repeats.
        if (!repeat) {
            RenderSystem.bindTexture(shownTexture);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, viewW, viewH);
            shownValid = true;
            // Level 0 gives 60 fps (16 ms per frame), level 0.5 about 43 fps (23 ms), level 1
            // gives 9 fps (111 ms).
            double fps = Mth.lerp(Math.pow(level, 1.6), 60.0, 9.0);
            nextFrameAt = now + (long) (1000.0 / fps);
            // occasionally hang on this frame, more often and longer under heavy jamming
            if (RANDOM.nextDouble() < 0.08 * Math.pow(level, 2.5)) {
                // At level 1 the hang lasts 250 to 1049 ms.
                hangUntil = now + 250 + RANDOM.nextInt((int) (100 + 700 * level));
            }
        }
    }

    /** HUD strip at the bottom edge: bitrate, resolution, latency. */
    public static void drawGogglesBar(GuiGraphics graphics) {
        DroneEntity drone = DroneControl.drone();
        // Only the FPV goggles show the strip; a DIGITAL_CAMERA link gets the picture effects
        // without it.
        if (drone == null || RebJamming.link(drone) != RebJamming.Link.DIGITAL_FPV) return;

        float level = DroneJam.level();
        stepResolution(level);
        double mbps = bitrate(level);
        String text = String.format(Locale.ROOT, "%.1fMbps  %dp  %dms",
                mbps, lines(), latency(level));

        // white on a good link, then amber, then red as the bitrate falls
        int colour = mbps >= 20 ? 0xFFFFFFFF : (mbps >= 8 ? 0xFFFFB020 : 0xFFFF4040);

        Font font = Minecraft.getInstance().font;
        int x = (graphics.guiWidth() - font.width(text)) / 2;
        int y = graphics.guiHeight() - font.lineHeight - 4;
        graphics.drawString(font, text, x, y, colour, true);
    }

    private static int newTexture(int w, int h) {
        int id = TextureUtil.generateTextureId();
        RenderSystem.bindTexture(id);
        TextureUtil.prepareImage(id, 0, w, h);
        return id;
    }

    private static void setFloat(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) uniform.set(value);
    }

    /** Frees both frame textures; also used on a resolution change. */
    public static void release() {
        // -1 marks no texture, so calling this twice, or before any allocation, frees nothing.
        if (frameTexture != -1) {
            TextureUtil.releaseTextureId(frameTexture);
            frameTexture = -1;
        }
        if (shownTexture != -1) {
            TextureUtil.releaseTextureId(shownTexture);
            shownTexture = -1;
        }
        shownValid = false;
    }
}
