package dev.weltedor.skyfront.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.ThermalVision;
import dev.weltedor.skyfront.drone.client.render.IrisCompat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Lights the world around explosions. Each burst glows with a blackbody colour that cools
 * over its life; a full-screen shader pass lays that light over the frame, and while bursts
 * are burning the lightmap is lifted toward the flash's colour by each level of skylight.
 *
 * Two compositing paths:
 * <ul>
 *   <li><b>Vanilla</b> (no shader pack): the frame and the depth buffer are copied into
 *   textures and the glow is drawn before translucent particles, using depth.</li>
 *   <li><b>Iris shader pack</b>: the finished frame is copied and the glow is drawn over it
 *   before the GUI, without depth.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class ExplosionGlow {
    /** How many bursts the shader lights at once, brightest first. */
    private static final int MOST = 4;
    /** A burst's life, seconds. Past this it is spent and free to go. */
    private static final float LIFETIME = 5f;
    /** The fireball's radius at full size, blocks. */
    private static final float FIREBALL_RADIUS = 4f;
    /** Ambient light left at night. */
    private static final float NIGHT_AMBIENT = 0.03f;

    private static final List<Glow> GLOWS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /** Client ticks, counted while the game is not paused. */
    private static long ticks;

    @Nullable
    private static ShaderInstance shader;
    /** This frame's main-target colour, copied out for the shader. */
    private static int picture = -1;
    private static int width;
    private static int height;
    /** The depth buffer as a texture, for reading the world's position back (vanilla). */
    private static int depth = -1;

    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f INVERSE_VIEW = new Matrix4f();
    private static Vec3 eye = Vec3.ZERO;
    /** False until a render stage has supplied the camera matrices. */
    private static boolean viewKnown;
    /** The projection's vertical scale, used to size the fireball on screen. */
    private static float projectionScaleY = 1f;
    /** Whether the glow was already drawn before translucent particles this frame. */
    private static boolean drawnBeforeParticles;

    /** How far and how strongly bursts lift the world's lightmap. */
    private static final float WORLD_REACH = 250f;
    private static final float WORLD_GAIN = 1.35f;
    private static final float[] WORLD_FLASH = new float[3];
    /** How much of the flash each level of skylight lets through. */
    private static final float[] SKY_SHARE = new float[16];
    private static boolean worldFlashing;

    private ExplosionGlow() {}

    /** Light the world, starting now. */
    public static void add(Vec3 at) {
        GLOWS.add(new Glow(at, ticks));
    }

    /**
     * Works out this frame's flash colour for the lightmap. Returns whether the lightmap
     * needs rebuilding, which includes the frame on which the flash ends.
     */
    public static boolean flashing() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // The previous state is kept so the frame on which the flash stops still reports true and
        // the lightmap is rebuilt once without it.
        boolean was = worldFlashing;
        WORLD_FLASH[0] = WORLD_FLASH[1] = WORLD_FLASH[2] = 0f;
        worldFlashing = false;
        if (level == null || GLOWS.isEmpty() || ThermalVision.isOn()) {
            return was;
        }
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 from = minecraft.gameRenderer.getMainCamera().getPosition();
        for (Glow glow : GLOWS) {
            float t = glow.age(partialTick);
            float d = (float) glow.at.distanceTo(from) / WORLD_REACH;
            // Flicker only applies after 0.4 seconds, so the first flash is steady. Distance
            // softens the light rather than cutting it off: at 250 blocks d is 1 and the light is
            // divided by about 1.41.
            float light = power(t) * (t > 0.4f ? glow.flicker : 1f)
                    * WORLD_GAIN / (float) Math.sqrt(1f + d * d);
            float[] rgb = blackbody(temperature(t));
            for (int c = 0; c < 3; c++) {
                // Bursts add together, and each channel is capped at one.
                WORLD_FLASH[c] = Math.min(1f, WORLD_FLASH[c] + rgb[c] * light);
            }
        }
        // Each skylight level's share, from the dimension's own brightness curve.
        for (int i = 0; i < 16; i++) {
            float share = LightTexture.getBrightness(level.dimensionType(), i);
            // The share is raised to the power 1.5, so dim skylight lets through much less:
            // brightness 0.25 gives 0.125.
            SKY_SHARE[i] = share * (float) Math.sqrt(share);
        }
        worldFlashing = WORLD_FLASH[0] + WORLD_FLASH[1] + WORLD_FLASH[2] > 0.001f;
        // Also true on the frame the flash ends, so the lightmap is restored.
        return worldFlashing || was;
    }

    /**
     * A lightmap texel lifted toward white by the flash, in proportion to what its
     * skylight level lets through.
     */
    public static int lightmap(int sky, int abgr) {
        if (!worldFlashing) {
            return abgr;
        }
        float share = SKY_SHARE[Mth.clamp(sky, 0, 15)];
        int r = (abgr & 0xff);
        int g = (abgr >> 8 & 0xff);
        int b = (abgr >> 16 & 0xff);
        r += (int) ((255 - r) * Math.min(1f, WORLD_FLASH[0] * share));
        g += (int) ((255 - g) * Math.min(1f, WORLD_FLASH[1] * share));
        b += (int) ((255 - b) * Math.min(1f, WORLD_FLASH[2] * share));
        // The texel is packed ABGR, red in the low byte; alpha is kept and each channel moves
        // toward 255 by the flash's share. Red 100 with flash 0.5 at share 1 becomes 100 + 155 *
        // 0.5 = 177.
        return abgr & 0xff000000 | b << 16 | g << 8 | r;
    }

    /** A burst's brightness, t seconds after detonation. */
    static float power(float t) {
        // A short flash, a fireball that swells and fades, and a slower fuel burn.
        final float flash = (float) Math.exp(-t / 0.12f);
        // The fireball rises linearly over the first tenth of a second. At t = 0 the sum is flash
        // 1 + fuel 0.2 = 1.2.
        final float fireball = Math.min(1f, t / 0.1f) * 0.7f * (float) Math.exp(-t / 0.6f);
        final float fuel = 0.2f * (float) Math.exp(-t / 2f);
        // Fades out over the last second of its life.
        final float end = t > 4f ? Math.max(0f, LIFETIME - t) : 1f;
        return (flash + fireball + fuel) * end;
    }

    /**
     * Starts at 2900 K and settles toward 1600 K.
     */
    static float temperature(float t) {
        // Cools from the flash toward the fireball's own temperature and no further.
        return 1600f + 1300f * (float) Math.exp(-t / 0.12f);
    }

    /** A blackbody's colour at this temperature, normalised so the brightest channel is one. */
    static float[] blackbody(float kelvin) {
        // Over 1600 to 2900 K, t runs from 16 to 29, so red is always 255 and blue is zero at or
        // below 1900 K. At 1600 K green is 99.47 * ln 16 - 161.12, about 114.7, giving (1, 0.45,
        // 0).
        double t = kelvin / 100.0;
        double r = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double g = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661
                : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        double b = t >= 66 ? 255 : t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        // The floor of one keeps the division away from zero or a negative maximum; a negative
        // green is clamped to zero below.
        double max = Math.max(r, Math.max(g, Math.max(b, 1)));
        return new float[]{(float) Mth.clamp(r / max, 0, 1), (float) Mth.clamp(g / max, 0, 1),
                (float) Mth.clamp(b / max, 0, 1)};
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        ticks++;
        if (minecraft.level == null) {
            // With no level, bursts cannot outlive the world they lit.
            GLOWS.clear();
            return;
        }
        Iterator<Glow> glows = GLOWS.iterator();
        while (glows.hasNext()) {
            Glow glow = glows.next();
            // Whole ticks are used here, so a burst goes on the first tick past 100 ticks of age.
            if (glow.age(0) > LIFETIME) {
                glows.remove();
                continue;
            }
            if (RANDOM.nextInt(3) == 0) {
                // On about one tick in three a new target in [0.8, 1.2) is picked, and flicker
                // closes half the gap every tick.
                glow.flickerTarget = 0.8f + RANDOM.nextFloat() * 0.4f;
            }
            glow.flicker += (glow.flickerTarget - glow.flicker) * 0.5f;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        view(event.getModelViewMatrix(), event.getProjectionMatrix(), event.getCamera().getPosition());
        // Fallback for frames where the pre-particle draw did not run; under Iris the GUI
        // pass draws the glow instead.
        if (!drawnBeforeParticles && !IrisCompat.shaderPackInUse()) {
            draw(event.getPartialTick().getGameTimeDeltaPartialTick(false), true);
        }
        // Reset every frame, so the pre-particle draw must run again each frame to suppress this
        // fallback.
        drawnBeforeParticles = false;
    }

    /**
     * Draws the glow just before translucent particles, so they draw over it. Vanilla only;
     * with a shader pack in use the GUI pass draws it.
     */
    public static void beforeTranslucentParticles(float partialTick, Camera camera,
            Matrix4f modelView, Matrix4f projection) {
        if (IrisCompat.shaderPackInUse()) {
            return;
        }
        view(modelView, projection, camera.getPosition());
        draw(partialTick, true);
        drawnBeforeParticles = true;
    }

    private static void view(Matrix4f modelView, Matrix4f projection, Vec3 from) {
        // Projection times model-view maps camera-relative positions to clip space; every position
        // passed in has the eye subtracted first.
        VIEW.set(projection).mul(modelView);
        INVERSE_VIEW.set(VIEW).invert();
        // For a perspective matrix m11 is the cotangent of half the vertical field of view.
        projectionScaleY = projection.m11();
        eye = from;
        viewKnown = true;
    }

    /** With a shader pack in use the glow is laid over the finished frame, without depth. */
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // Without matrices from a render stage there is no view to draw with.
        if (viewKnown && IrisCompat.shaderPackInUse()) {
            draw(event.getPartialTick().getGameTimeDeltaPartialTick(false), false);
        }
    }

    private static void draw(float partialTick, boolean useDepth) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (GLOWS.isEmpty() || shader == null || level == null || ThermalVision.isOn()) {
            return;
        }
        // Fades with the skylight at the camera, squared.
        float exposure = level.getBrightness(LightLayer.SKY, BlockPos.containing(eye)) / 15f;
        // Squared, so skylight 12 gives 0.8 then 0.64; with no skylight at the camera nothing is
        // drawn.
        exposure *= exposure;
        if (exposure <= 0f) {
            return;
        }
        // Brightest as seen from the camera first.
        List<Glow> brightest = new ArrayList<>(GLOWS);
        // A copy is sorted, so GLOWS keeps its order for the tick loop.
        brightest.sort(Comparator.comparingDouble(glow -> -seen(glow, partialTick)));
        RenderTarget main = minecraft.getMainRenderTarget();
        int w = main.width;
        int h = main.height;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Both copied textures follow the main target's size and are rebuilt when it changes.
        boolean resized = w != width || h != height;
        if (picture == -1 || resized) {
            if (picture != -1) TextureUtil.releaseTextureId(picture);
            picture = TextureUtil.generateTextureId();
            RenderSystem.bindTexture(picture);
            TextureUtil.prepareImage(picture, 0, w, h);
            width = w;
            height = h;
        }
        RenderSystem.bindTexture(picture);
        // This copies from whichever framebuffer is bound for reading at this point.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);

        // Without depth, the colour copy is still bound as sampler 1, so sampler 1 never goes
        // unbound.
        int depthTexture = picture;
        if (useDepth) {
            if (depth == -1 || resized) {
                if (depth != -1) TextureUtil.releaseTextureId(depth);
                depth = TextureUtil.generateTextureId();
                RenderSystem.bindTexture(depth);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // With compare mode off, sampling returns the stored depth rather than a
                // comparison result.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                // Allocated empty; the copy below fills it.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, w, h, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            }
            RenderSystem.bindTexture(depth);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            depthTexture = depth;
        }

        // Daylight from the sky's darkening, not the raw time of day.
        float day = Mth.clamp((level.getSkyDarken(partialTick) - 0.2f) / 0.8f, 0f, 1f);
        set("InvProjView", INVERSE_VIEW);
        set("Ambient", NIGHT_AMBIENT + (1f - NIGHT_AMBIENT) * day * day);
        set("Night", 1f - day);
        set("Exposure", exposure);
        set("UseDepth", useDepth ? 1f : 0f);
        set("Aspect", (float) w / h);

        // This is handed the sorted list, so the Sun is the brightest burst that is on screen.
        fireballOnPicture(brightest, partialTick);

        for (int i = 0; i < MOST; i++) {
            Uniform light = shader.getUniform("Light" + i);
            Uniform color = shader.getUniform("Color" + i);
            if (light == null || color == null) continue;
            // Unused slots are zeroed so values from an earlier frame never light anything.
            if (i >= brightest.size()) {
                color.set(0f, 0f, 0f, 0f);
                continue;
            }
            Glow glow = brightest.get(i);
            float t = glow.age(partialTick);
            float power = power(t) * (t > 0.4f ? glow.flicker : 1f);
            float[] rgb = blackbody(temperature(t));
            // Relative to the camera.
            Vec3 at = glow.at.subtract(eye);
            // Grows from thirty per cent to full size over a quarter of a second.
            float radius = FIREBALL_RADIUS * Math.min(1f, 0.3f + t / 0.25f);
            // The fourth component carries the fireball's radius.
            light.set((float) at.x, (float) at.y, (float) at.z, radius);
            color.set(rgb[0] * power, rgb[1] * power, rgb[2] * power, 0f);
        }

        // The supplier returns the same instance these uniforms were just set on.
        ShaderInstance pass = shader;
        RenderSystem.setShader(() -> pass);
        RenderSystem.setShaderTexture(0, picture);
        RenderSystem.setShaderTexture(1, depthTexture);
        // The quad replaces the frame with the shader's output. It is neither depth-tested nor
        // depth-writing, so the depth buffer stays as the world left it.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        // Corners in clip space cover the screen, and UV (0, 0) at the bottom left matches the
        // copied texture.
        buffer.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        buffer.addVertex(1f, -1f, 0f).setUv(1f, 0f);
        buffer.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        buffer.addVertex(-1f, 1f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Puts the brightest burst that is on screen into the shader's Sun uniforms: its screen
     * position, depth, colour and on-screen size. With none on screen the Sun is switched off.
     */
    private static void fireballOnPicture(List<Glow> glows, float partialTick) {
        Uniform sun = shader != null ? shader.getUniform("Sun") : null;
        Uniform sunColor = shader != null ? shader.getUniform("SunColor") : null;
        if (sun == null || sunColor == null) {
            return;
        }
        for (Glow glow : glows) {
            float t = glow.age(partialTick);
            float radius = FIREBALL_RADIUS * Math.min(1f, 0.3f + t / 0.25f);
            // Aimed a little above the burst itself.
            Vec3 at = glow.at.add(0, radius * 0.6, 0).subtract(eye);
            Vector4f clip = VIEW.transform(new Vector4f((float) at.x, (float) at.y, (float) at.z, 1f));
            // A clip w of 0.5 or less means the point is behind the eye or too close to its plane.
            if (clip.w <= 0.5f) {
                // Behind the eye or too close to its plane.
                continue;
            }
            float u = clip.x / clip.w * 0.5f + 0.5f;
            float v = clip.y / clip.w * 0.5f + 0.5f;
            // A margin of half a screen on each side lets a fireball just off the edge still show.
            if (u < -0.5f || u > 1.5f || v < -0.5f || v > 1.5f) {
                // Too far off screen.
                continue;
            }
            float depthThere = clip.z / clip.w * 0.5f + 0.5f;
            // Half the clip-space height, so radius 4 with m11 1.5 at w 60 gives 0.05.
            float onPicture = radius * projectionScaleY / clip.w * 0.5f;
            float range = (float) at.length();
            // At 3000 blocks this keeps about 37 per cent.
            float seen = power(t) * (t > 0.4f ? glow.flicker : 1f)
                    * (float) Math.exp(-range / 3000f);
            // Distant bursts lose green and more of their blue.
            float[] local = blackbody(temperature(t));
            // At 1500 blocks far is about 0.63, leaving green at 0.72 and blue at 0.56 of its
            // value.
            float far = 1f - (float) Math.exp(-range / 1500f);
            sun.set(u, v, depthThere, 1f);
            sunColor.set(local[0] * seen,
                    local[1] * seen * (1f - 0.45f * far),
                    local[2] * seen * (1f - 0.7f * far), onPicture);
            return;
        }
        sun.set(0.5f, 0.5f, 1f, 0f);
        sunColor.set(0f, 0f, 0f, 0.01f);
    }

    private static double seen(Glow glow, float partialTick) {
        // Adding 16 (four blocks squared) keeps a burst at the camera from dividing by almost
        // nothing. Flicker is left out of this ordering.
        double d2 = glow.at.distanceToSqr(eye) + 4 * 4;
        return power(glow.age(partialTick)) / d2;
    }

    private static void set(String name, float value) {
        Uniform uniform = shader != null ? shader.getUniform(name) : null;
        if (uniform != null) uniform.set(value);
    }

    private static void set(String name, Matrix4f value) {
        Uniform uniform = shader != null ? shader.getUniform(name) : null;
        if (uniform != null) uniform.set(value);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            // Only the client's level holds these bursts.
            GLOWS.clear();
        }
    }

    @EventBusSubscriber(modid = "skyfront", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Drop the copied textures; the next draw creates them again.
            if (picture != -1) {
                TextureUtil.releaseTextureId(picture);
                picture = -1;
            }
            if (depth != -1) {
                TextureUtil.releaseTextureId(depth);
                depth = -1;
            }
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("skyfront", "explosion_glow"),
                                DefaultVertexFormat.POSITION_TEX),
                        loaded -> shader = loaded);
            } catch (IOException | RuntimeException failure) {
                // With no shader, draw returns at once and explosions light nothing on screen. The
                // lightmap flash does not use the shader and still runs.
                shader = null;
                DroneMod.LOGGER.error("Could not compile the explosion glow shader; explosions light nothing", failure);
            }
        }
    }

    /** One detonation, alive for as long as there is anything left of it to light. */
    private static final class Glow {
        final Vec3 at;
        final long born;
        float flicker = 1f;
        float flickerTarget = 1f;

        Glow(Vec3 at, long born) {
            this.at = at;
            this.born = born;
        }

        float age(float partialTick) {
            // Twenty ticks to the second. Born at 100, at tick 130 with partial 0.5 the age is
            // 1.525 seconds. Ticks stop while paused, so bursts freeze too.
            return (ticks - born + partialTick) / 20f;
        }
    }
}
