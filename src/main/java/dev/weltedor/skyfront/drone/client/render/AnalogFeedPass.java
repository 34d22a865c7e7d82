package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.DroneJam;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;

/**
 * The analog FPV camera look: the current frame is copied into a texture and
 * drawn again through the analog shader, with interference that grows with
 * distance and jamming. The pilot's feed is fitted as a centered 4:3 picture.
 */
public final class AnalogFeedPass {

    /**
     * One unseeded generator is shared by every link, so the noise differs on each run and between
     * links.
     */
    private static final Random RANDOM = new Random();

    /** One camera link, with its own copy of the frame and its own noise state. */
    public static final class Link {
        /**
         * -1 means no texture is allocated; release and draw both test for it.
         */
        private int texture = -1;
        private int width, height;
        private long nextStep;
        private double fade;
        private float level;
        private long burstUntil;
        private float burstStrength;
        private long stripesUntil;
        private float stripesStrength;
        private long syncUntil;
        private float syncShift;
        private long rollUntil;
        private float roll;
        private float rollSpeed;

        /** @param reach the interference factor of this link (0 clean → 1 at the edge of range) */
        public void advance(double reach) { advance(reach, 0.0); }

        /**
         * Steps the interference state at a fixed 20 Hz, catching up on the
         * steps missed since the last call.
         *
         * @param jam jamming level, 0 when there is no jammer
         */
        public void advance(double reach, double jam) {
            long now = System.currentTimeMillis();
            // After more than a second without calls, the missed steps are dropped rather than
            // replayed, so one call runs at most about 21 steps.
            if (now - nextStep > 1000L) nextStep = now; // skip ahead after a long pause
            while (now >= nextStep) {
                // The slot end is passed as the step's time, so event timers follow the 50 ms grid
                // rather than the wall clock.
                nextStep += 50L;
                // Jamming counts as at least that much reach, so a jammer disturbs the feed even
                // inside the clean range.
                step(Math.max(reach, jam), jam, nextStep);
            }
        }

        private void step(double reach, double jam, long now) {
            // This is a damped random walk: each step adds up to ±0.175 and keeps 92%, so it
            // hovers near zero. Only positive values add fading.
            fade = (fade + (RANDOM.nextDouble() - 0.5) * 0.35) * 0.92;
            // Reach 0.5 gives 0.55 · 0.5^2.2 ≈ 0.12, and reach 1 gives 0.55 before fading.
            double base = 0.55 * Math.pow(reach, 2.2);
            double fading = 0.25 * Math.pow(reach, 1.2) * Math.max(0.0, fade);
            level = (float) Mth.clamp(base + fading, 0.0, 1.0);
            // At reach 0 the level has already dropped to 0. Events already running still show
            // until their end times, but sync and roll stop moving.
            if (reach <= 0.0) return; // clean signal: no interference, no events

            // At reach 1 with no jam, each 50 ms step has about an 18% chance of a burst lasting
            // 80–499 ms.
            if (now >= burstUntil && RANDOM.nextDouble() < 0.0015 + 0.18 * Math.pow(reach, 2.5)
                    + 0.2 * jam * jam) {
                burstUntil = now + 80 + RANDOM.nextInt(420);
                burstStrength = (float) ((0.3 + 0.7 * RANDOM.nextDouble()) * (0.35 + 0.65 * reach));
            }
            float burst = now < burstUntil ? burstStrength : 0;
            float total = level + burst;

            // Stripes follow the steady level only, not the burst.
            if (now >= stripesUntil
                    && RANDOM.nextDouble() < 0.012 + 0.22 * Math.pow(level, 1.3)) {
                stripesUntil = now + 40 + RANDOM.nextInt(180);
                stripesStrength = (float) (0.35 + 0.65 * RANDOM.nextDouble());
            }
            // The sync slips first; the vertical roll below needs heavier noise or a jammer.
            if (now >= syncUntil && (total > 0.55F || jam > 0.35)
                    && RANDOM.nextDouble() < 0.12 + 0.3 * jam) {
                syncUntil = now + 100 + RANDOM.nextInt(500);
                syncShift = 0.15F + 0.7F * RANDOM.nextFloat();
            } else if (now < syncUntil) {
                // Tiny wander on top of it: analog hold is never perfectly still.
                syncShift = (syncShift + (RANDOM.nextFloat() - 0.5F) * 0.02F + 1.0F) % 1.0F;
            }

            if (now >= rollUntil && (total > 0.7F || jam > 0.6)
                    && RANDOM.nextDouble() < 0.04 + 0.12 * jam) {
                rollUntil = now + 150 + RANDOM.nextInt(450);
                roll = RANDOM.nextFloat();
                rollSpeed = 0.02F + 0.08F * RANDOM.nextFloat();
            } else if (now < rollUntil) {
                roll = (roll + rollSpeed) % 1.0F;
            }
        }

        private void release() {
            if (texture != -1) {
                TextureUtil.releaseTextureId(texture);
                texture = -1;
            }
        }
    }

    private static final Link PILOT = new Link();
    /** Every link, released together by {@link #unload()}. */
    private static final List<Link> LINKS =
            new ArrayList<>(List.of(PILOT));

    private AnalogFeedPass() {
    }

    /** Creates an extra link with its own noise state; it is released by {@link #unload()}. */
    public static Link newLink() {
        Link link = new Link();
        LINKS.add(link);
        return link;
    }

    /** Distance up to which the feed stays clean. */
    public static final double CLEAN_RANGE = 100.0;

    /** Interference factor from distance and control range: 0 inside the clean range, 1 at the range's edge. */
    public static double reach(double distance, double range) {
        // The divisor never drops below 1, so a control range at or under CLEAN_RANGE cannot
        // divide by zero or flip the sign. For example, range 300 at distance 200 gives 100 / 200
        // = 0.5.
        return Mth.clamp((distance - CLEAN_RANGE) / Math.max(1.0, range - CLEAN_RANGE), 0.0, 1.0);
    }

    /**
     * Advances the pilot link from the drone's distance and the current jam,
     * then draws the feed as a centered 4:3 picture.
     */
    public static void renderPicture(GuiGraphics graphics, DroneEntity drone) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is advanced or drawn while this is null.
        if (mc.player == null) return;
        PILOT.advance(reach(mc.player.distanceTo(drone), DroneControl.controlRange()),
                DroneJam.level());
        drawOnScreen(graphics, 0, false);
    }

    /** Draws the pilot feed at stage 1. */
    public static void renderOverlay(GuiGraphics graphics) {
        drawOnScreen(graphics, 1f, false);
    }

    /** Draws static only, without the picture. */
    public static void renderStatic(GuiGraphics graphics) {
        drawOnScreen(graphics, 0f, true);
    }

    private static void drawOnScreen(GuiGraphics graphics, float stage, boolean staticOnly) {
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getMainRenderTarget().width;
        int h = mc.getMainRenderTarget().height;
        // A zero-sized target would make an empty texture and copy.
        if (w <= 0 || h <= 0) return;
        graphics.flush(); // flush pending GUI draws before the frame is copied
        float x0 = 0f, y0 = 0f, x1 = 1f, y1 = 1f;
        float aspect = (float) w / h;
        float feed = 4f / 3f;
        // For 16:9, share = 1.333 / 1.778 = 0.75, so x runs from 0.125 to 0.875. For 1:1, y runs
        // over the same range.
        if (aspect > feed) { // wider than 4:3: center the feed horizontally
            float share = feed / aspect;
            x0 = (1f - share) / 2f;
            x1 = 1f - x0;
        } else {
            float share = aspect / feed;
            y0 = (1f - share) / 2f;
            y1 = 1f - y0;
        }
        // Only renderPicture advances PILOT; overlay and static draws reuse its last state.
        draw(PILOT, w, h, x0, y0, x1, y1, stage, staticOnly);
    }

    /** Draws the link over the whole target (no 4:3 rectangle). */
    public static void renderOnto(Link link, int w, int h, float stage, boolean staticOnly) {
        draw(link, w, h, 0f, 0f, 1f, 1f, stage, staticOnly);
    }

    private static void draw(Link link, int w, int h, float x0, float y0, float x1, float y1,
                             float stage, boolean staticOnly) {
        ShaderInstance shader = ThermalShaders.analog();
        // Without the shader, the frame is left untouched and the link's texture is not copied.
        if (shader == null) return;
        long now = System.currentTimeMillis();

        // Copy the current frame into the link's texture, recreating it when the size changes.
        if (link.texture == -1 || w != link.width || h != link.height) {
            link.release();
            link.texture = TextureUtil.generateTextureId();
            RenderSystem.bindTexture(link.texture);
            TextureUtil.prepareImage(link.texture, 0, w, h);
            link.width = w;
            link.height = h;
        }
        RenderSystem.bindTexture(link.texture);
        // This copies into whatever texture is bound, so it must follow the bind above. The w×h
        // region is read from the origin.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);

        // Time wraps every 100 s, staying within 0..100 so float precision holds.
        setFloat(shader, "Time", (now % 100000L) / 1000F);
        setFloat(shader, "Interference", link.level);
        // Expired events send 0, although their strength fields keep the old values.
        setFloat(shader, "Burst", now < link.burstUntil ? link.burstStrength : 0f);
        setFloat(shader, "Stripes", Math.max(
                now < link.stripesUntil ? link.stripesStrength : 0f, link.level * 0.08f));
        setFloat(shader, "StaticOnly", staticOnly ? 1f : 0f);
        setFloat(shader, "Stage", stage);
        // The 0.001 floor keeps an active slip non-zero even when its phase lands on 0.
        setFloat(shader, "SyncShift", now < link.syncUntil ? Math.max(link.syncShift, 0.001f) : 0f);
        setFloat(shader, "SyncRoll", now < link.rollUntil ? Math.max(link.roll, 0.001f) : 0f);
        Uniform rect = shader.getUniform("FeedRect");
        if (rect != null) rect.set(x0, y0, x1, y1);

        // Full-screen quad through the analog shader, with blending and depth off;
        // the default state is restored afterwards.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, link.texture);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Clip-space corners cover the whole target and UVs cover the whole copy; FeedRect alone
        // places the picture.
        buffer.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        buffer.addVertex(1f, -1f, 0f).setUv(1f, 0f);
        buffer.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        buffer.addVertex(-1f, 1f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void setFloat(ShaderInstance shader, String name, float value) {
        Uniform u = shader.getUniform(name);
        // Uniforms the shader lacks are skipped silently.
        if (u != null) u.set(value);
    }

    public static void unload() {
        // Links stay registered; each texture is reallocated on the link's next draw because
        // release resets it to -1.
        LINKS.forEach(Link::release);
    }
}
