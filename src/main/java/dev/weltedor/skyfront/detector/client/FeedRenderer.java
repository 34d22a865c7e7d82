/*
 * Draws a camera picture and a small analyzer screen into two offscreen render targets while the
 * detector is held. Both targets are created lazily and registered as textures so other code can
 * blit them. renderFrame is the per-frame entry point: it applies a 30 fps cap, refreshes terrain
 * and far-region meshes around the feed camera, then clears the picture target and runs drawWorld,
 * drawReadout and drawPanel in that order before rebinding the main target. The ready and drawing
 * flags, read by hasPicture, keep an unfinished buffer from being shown.
 */
package dev.weltedor.skyfront.detector.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.weltedor.skyfront.detector.DetectorTracker;
import dev.weltedor.skyfront.detector.client.DetectorClient.FeedCamera;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload.Contact;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.BetaflightOsd;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.GpsBetaflightOsd;
import dev.weltedor.skyfront.drone.client.InavOsd;
import dev.weltedor.skyfront.drone.client.ReceivedOsd;
import dev.weltedor.skyfront.drone.client.render.AnalogFeedPass;
import dev.weltedor.skyfront.drone.client.render.AnalogFeedPass.Link;
import dev.weltedor.skyfront.drone.client.render.IrisCompat;
import dev.weltedor.skyfront.drone.client.render.ThermalScreenPass;
import dev.weltedor.skyfront.drone.client.render.ThermalShaders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/** Renders the detector's feed picture and the analyzer's panel into offscreen textures. */
@OnlyIn(Dist.CLIENT)
public final class FeedRenderer {
    /**
     * Texture id that setUp registers for the picture target's colour attachment; it resolves only
     * after the first renderFrame call has reached setUp.
     */
    public static final ResourceLocation TEXTURE = DroneMod.id("detector_feed");

    /** Picture buffer size. */
    static final int WIDTH = 384;
    /**
     * The 4:3 ratio also feeds drawWorld, which uses WIDTH / HEIGHT as the projection's aspect
     * ratio.
     */
    static final int HEIGHT = 288;
    /** Picture refresh cap. */
    private static final int MAX_FPS = 30;
    /** Cap, in chunks, on the client's own render distance for the feed. */
    private static final int MAX_OWN_RADIUS = 8;
    /** Scale the text readout is drawn at; its layout works in OSD_WIDTH x OSD_HEIGHT units. */
    private static final int OSD_SCALE = 2;
    /**
     * These work out to 192 by 144 units at scale 2; drawOsd and centred position text in these
     * units, and the scale in drawText maps them back onto the 384 by 288 buffer.
     */
    private static final int OSD_WIDTH = WIDTH / OSD_SCALE;
    private static final int OSD_HEIGHT = HEIGHT / OSD_SCALE;
    /** Vertical field of view of the feed camera, degrees. */
    private static final float FOV = 72.0F;

    /** The rendered picture. */
    private static TextureTarget target;
    /** The spectrum analyzer's own small screen. */
    private static TextureTarget panel;
    /**
     * setUp registers this id with a texture that returns the panel target's colour texture, the
     * same way TEXTURE does for the picture.
     */
    public static final ResourceLocation PANEL_TEXTURE = DroneMod.id("detector_panel");
    /** The analyzer screen's size in pixels. */
    private static final int PANEL_WIDTH = 135;
    private static final int PANEL_HEIGHT = 55;

    /**
     * Channel frequencies, MHz: the 5.8 GHz Raceband and eight 1.2 GHz
     * channels, in slot order.
     */
    private static final int[] RACEBAND = {5658, 5695, 5732, 5769, 5806, 5843, 5880, 5917};
    /**
     * Both tables have eight entries, matching the 0 to 7 index that channelLabel derives.
     */
    private static final int[] BAND_1G2 = {1080, 1120, 1160, 1200, 1240, 1280, 1320, 1360};
    /** OSD styles for the received drone telemetry. */
    private static final GpsBetaflightOsd FPV_OSD = new GpsBetaflightOsd();
    /**
     * drawDroneOsd uses INAV_OSD for MOLNIYA contacts, P1SUN_OSD for P1SUN contacts and FPV_OSD
     * for every other kind.
     */
    private static final InavOsd INAV_OSD = new InavOsd();
    private static final BetaflightOsd P1SUN_OSD = new BetaflightOsd();
    /** Analog link state for the feed pass. */
    private static final Link LINK = AnalogFeedPass.newLink();
    /** Nanos of the last rendered frame. */
    private static long lastFrame;
    /** Whether the buffer holds a completed frame. */
    private static boolean ready;
    /** Set while a frame is being drawn. */
    private static boolean drawing;

    /**
     * Not instantiable; all state is static.
     */
    private FeedRenderer() {
    }

    /** Whether the feed has a picture worth blitting this frame. */
    public static boolean hasPicture() {
        // This is false during renderFrame's draw block, before the first complete frame, and
        // before setUp has created the target. It is also false after a call in which the detector
        // was not held.
        return ready && !drawing && target != null;
    }

    /** Redraws the picture and the panel, at most MAX_FPS times a second, while the detector is held. */
    static void renderFrame(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;

        // With no level, with the detector not held, or while drone control is active, nothing is
        // drawn and ready is cleared. The next permitted call then redraws at once instead of
        // waiting out the frame cap.
        if (level == null || !DetectorClient.holding() || DroneControl.isActive()) {
            ready = false;
            return;
        }

        // The cap skips the call unless 1_000_000_000 / 30 = 33,333,333 ns have passed since
        // lastFrame. It applies only while ready is true, so the first frame after a reset draws
        // immediately.
        long now = System.nanoTime();
        // Frame-rate cap.
        if (ready && now - lastFrame < 1_000_000_000L / MAX_FPS) {
            return;
        }
        // The stamp is taken before drawing, so the interval is measured between frame starts.
        lastFrame = now;

        // Creates the targets and texture registrations on the first call only.
        setUp(minecraft);

        FeedCamera camera = DetectorClient.camera(partialTick);
        int radius = viewRadius(minecraft);
        // Meshes are refreshed only when there is a camera. FeedTerrain is updated first with the
        // clamped view radius, then FeedFar receives the tracker's LOD radius and
        // FeedTerrain::detailed as its predicate.
        if (camera != null) {
            FeedTerrain.update(level, camera.x(), camera.y(), camera.z(), radius);
            // Far regions cover what the detailed terrain does not.
            FeedFar.update(camera.x(), camera.z(), DetectorTracker.lodRadius(), FeedTerrain::detailed);
        }

        // Set before any GL work so hasPicture reports false while the target holds a partly drawn
        // frame; the finally block clears it even if a pass throws.
        drawing = true;
        try {
            // Binding the picture target sends the following clears and draws, including those in
            // drawWorld and drawReadout, into it; drawPanel later binds the panel target itself.
            target.bindWrite(true);
            // Masks and tint are forced to defaults because glClear honours the colour and depth
            // write masks, and a masked channel would survive the clear.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Empty world = near black, never the GUI's grey clear.
            RenderSystem.clearColor(0.02F, 0.03F, 0.06F, 1.0F);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

            // The world is drawn only with a camera, no shader pack in use and the signal held.
            boolean world = camera != null && !IrisCompat.shaderPackInUse()
                    && !DetectorClient.signalLost();
            if (world) {
                // For a thermal feed, ThermalShaders is switched into heat mode only for the
                // duration of drawWorld and reset in the finally. ThermalScreenPass is then
                // applied over the finished picture at full buffer size.
                boolean feedHeat = DetectorClient.receivedThermal();
                ThermalShaders.drawingFeedInHeat(feedHeat);
                try {
                    drawWorld(minecraft, level, camera, radius, partialTick);
                } finally {
                    ThermalShaders.drawingFeedInHeat(false);
                }
                if (feedHeat) {
                    ThermalScreenPass.renderOnto(WIDTH, HEIGHT, partialTick);
                }
            }

            // The readout and panel run even when the world is skipped, so text and the analyzer
            // screen still update with no camera, with a shader pack, or with the signal lost.
            drawReadout(minecraft, world, partialTick);
            drawPanel(minecraft);
        } finally {
            drawing = false;
            // Rebinding the main target returns later rendering to the window framebuffer however
            // the passes ended.
            minecraft.getMainRenderTarget().bindWrite(true);
        }
        // Reached only when no pass threw; an exception leaves ready at its previous value.
        ready = true;
    }

    /** Render distance, clamped - and farther where a detector's terrain has to carry. */
    private static int viewRadius(Minecraft minecraft) {
        // Own render distance, capped at MAX_OWN_RADIUS.
        int own = Math.min(minecraft.options.getEffectiveRenderDistance(), MAX_OWN_RADIUS);
        // The detector's feed radius wins when it is larger. For example, an effective distance of
        // 12 with feed radius 4 gives min(12, 8) = 8, then max(4, 8) = 8, while feed radius 10
        // gives 10.
        return Math.max(DetectorTracker.feedRadius(), own);
    }

    /**
     * Lazily creates the picture target with a depth buffer for terrain and entities, and the flat
     * panel target without one, both linearly filtered. Each is registered under its texture id.
     * The registered textures load and release nothing, and getId reads the target's colour
     * texture id, so releasing them through the texture manager leaves the targets' GL textures
     * alone.
     */
    private static void setUp(Minecraft minecraft) {
        if (target != null) {
            return;
        }
        target = new TextureTarget(WIDTH, HEIGHT, true, Minecraft.ON_OSX);
        target.setFilterMode(GL11.GL_LINEAR);
        panel = new TextureTarget(PANEL_WIDTH, PANEL_HEIGHT, false, Minecraft.ON_OSX);
        panel.setFilterMode(GL11.GL_LINEAR);
        minecraft.getTextureManager().register(PANEL_TEXTURE, new AbstractTexture() {
            @Override
            public void load(ResourceManager resourceManager) {
            }

            @Override
            public int getId() {
                return panel.getColorTextureId();
            }

            @Override
            public void releaseId() {
            }
        });
        minecraft.getTextureManager().register(TEXTURE, new AbstractTexture() {
            @Override
            public void load(ResourceManager resourceManager) {
            }

            @Override
            public int getId() {
                return target.getColorTextureId();
            }

            @Override
            public void releaseId() {
            }
        });
    }

    /** Renders the terrain, far regions and entities as seen from the feed camera. */
    private static void drawWorld(Minecraft minecraft, ClientLevel level, FeedCamera camera, int radius, float partialTick) {
        double cx = camera.x();
        double cy = camera.y();
        double cz = camera.z();
        // The view radius converted to blocks, chunks times 16; drawWorld passes it to
        // drawEntities as the entity cut-off, so radius 8 gives 128 blocks.
        float near = radius * 16.0F;
        // The far plane reaches the LOD radius where it lies past the view radius.
        float far = Math.max(radius, DetectorTracker.lodRadius()) * 16.0F;

        // Camera orientation in radians, with yaw offset by pi and pitch and roll negated. The
        // view matrix built next is its conjugate, which for a unit quaternion is the inverse,
        // turning world directions into camera space.
        Quaternionf rotation = new Quaternionf()
                .rotationYXZ((float) Math.PI - camera.yaw() * (float) (Math.PI / 180),
                        -camera.pitch() * (float) (Math.PI / 180),
                        -camera.roll() * (float) (Math.PI / 180));
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(rotation).conjugate());
        // The near plane sits at 0.05 blocks. The far plane sits 32 blocks past far, so the fog
        // reaches its end at far before geometry is clipped.
        Matrix4f projection = new Matrix4f().setPerspective(
                FOV * ((float) Math.PI / 180), (float) WIDTH / HEIGHT, 0.05F, far + 32.0F);

        // The screen shows the sky everywhere no terrain covers - the horizon.
        Vec3 sky = level.getSkyColor(new Vec3(cx, cy, cz), partialTick);
        RenderSystem.clearColor((float) sky.x, (float) sky.y, (float) sky.z, 1.0F);
        // This second clear replaces renderFrame's near-black with the sky colour at the camera
        // position and wipes depth again.
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // The current fog state is copied here and written back in the finally block; the colour
        // array is cloned so the saved values live in a separate array.
        float[] fogColour = RenderSystem.getShaderFogColor().clone();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        // Sky-coloured fog fading in just before the far plane.
        RenderSystem.setShaderFogColor((float) sky.x, (float) sky.y, (float) sky.z, 1.0F);
        // Fog starts a tenth of far before far, with that gap clamped to 4..64 blocks. Far 128
        // gives 128 - 12.8 = 115.2, far 2048 gives 2048 - 64 = 1984, and far 32 gives 32 - 4 = 28.
        RenderSystem.setShaderFogStart(far - Mth.clamp(far / 10.0F, 4.0F, 64.0F));
        RenderSystem.setShaderFogEnd(far);
        RenderSystem.setShaderFogShape(FogShape.CYLINDER);

        // Terrain is drawn with an identity model-view; the view goes in through the shader uniforms.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // The pushed identity leaves the camera rotation to the view matrix given to
        // setDefaultUniforms; it is popped in the finally so the caller's stack depth is
        // unchanged.
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();

        try {
            Frustum frustum = new Frustum(view, projection);
            // The frustum uses the same view and projection, with the camera position, so it can
            // test section boxes given in world coordinates.
            frustum.prepare(cx, cy, cz);

            List<FeedTerrain.Section> visible = new ArrayList<>();
            for (FeedTerrain.Section section : FeedTerrain.SECTIONS.values()) {
                // Sections with no buffers are dropped. Each box is the origin block expanded by
                // 15 along each axis, which is a 16x16x16 cube.
                if (!section.buffers.isEmpty() && frustum.isVisible(
                        new AABB(section.origin).expandTowards(15, 15, 15))) {
                    visible.add(section);
                }
            }
            // Nearest first, so the solid pass cuts early fragments for the rest.
            visible.sort(Comparator.comparingDouble(
                    s -> s.origin.distToCenterSqr(cx, cy, cz)));

            // Layers are drawn in the order chunkBufferLayers returns them, so translucent
            // geometry comes after the solid and cutout layers have filled depth.
            for (RenderType renderType : RenderType.chunkBufferLayers()) {
                drawLayer(minecraft, renderType, visible, view, projection, cx, cy, cz);
            }

            // Entities are drawn through the model-view stack, so it takes the view rotation.
            modelView.mul(view);
            RenderSystem.applyModelViewMatrix();

            drawEntities(minecraft, level, cx, cy, cz, near, partialTick);
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.setShaderFogColor(fogColour[0], fogColour[1], fogColour[2], fogColour[3]);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(fogShape);
        }
    }

    /** One block layer across all visible sections. */
    private static void drawLayer(Minecraft minecraft, RenderType renderType,
                                  List<FeedTerrain.Section> sections,
                                  Matrix4f view, Matrix4f projection,
                                  double cx, double cy, double cz) {
        // setupRenderState selects the layer's shader. With no shader bound, the layer's state is
        // undone and the layer is skipped, so only that layer is lost.
        renderType.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            renderType.clearRenderState();
            return;
        }
        // The uniforms take the feed's own view and projection and the window; apply then binds
        // the program once for every buffer drawn below.
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, view, projection, minecraft.getWindow());
        shader.apply();

        // CHUNK_OFFSET can be null for a shader, so every upload is guarded. When present, it
        // moves each buffer from its section origin to camera-relative coordinates.
        Uniform chunkOffset = shader.CHUNK_OFFSET;
        boolean backToFront = renderType == RenderType.translucent();
        for (int i = 0; i < sections.size(); i++) {
            // sections is sorted nearest first, so translucent layers walk it from the end and
            // draw farthest first for blending. With 3 sections, i = 0, 1, 2 reads indices 2, 1,
            // 0.
            FeedTerrain.Section section = sections.get(backToFront ? sections.size() - 1 - i : i);
            VertexBuffer vertexBuffer = section.buffer(renderType);
            // A section may have no geometry in this layer.
            if (vertexBuffer == null) {
                continue;
            }
            // For example, origin (32, 64, -16) with the camera at (40.5, 70, -10) uploads (-8.5,
            // -6, -6).
            if (chunkOffset != null) {
                chunkOffset.set(
                        (float) (section.origin.getX() - cx),
                        (float) (section.origin.getY() - cy),
                        (float) (section.origin.getZ() - cz));
                chunkOffset.upload();
            }
            vertexBuffer.bind();
            vertexBuffer.draw();
        }

        // Far regions are drawn in the solid pass with the same shader state.
        if (renderType == RenderType.solid()) {
            // Regions are neither frustum-culled nor sorted; every region that has a buffer is
            // drawn.
            for (FeedFar.Region region : FeedFar.REGIONS.values()) {
                if (region.buffer == null) {
                    continue;
                }
                if (chunkOffset != null) {
                    chunkOffset.set(
                        (float) (region.origin.getX() - cx),
                        (float) (region.origin.getY() - cy),
                        (float) (region.origin.getZ() - cz));
                    chunkOffset.upload();
                }
                region.buffer.bind();
                region.buffer.draw();
            }
        }

        // The offset is set back to zero before the shader is cleared, so the shader does not keep
        // the last section's value.
        if (chunkOffset != null) {
            chunkOffset.set(0.0F, 0.0F, 0.0F);
        }
        shader.clear();
        VertexBuffer.unbind();
        renderType.clearRenderState();
    }

    /** Everything in range except the locked contact, which carries the camera. */
    private static void drawEntities(Minecraft minecraft, ClientLevel level,
                                     double cx, double cy, double cz, float far, float partialTick) {
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The pose starts as identity because positions are passed camera-relative and the
        // model-view set by drawWorld supplies the rotation.
        PoseStack pose = new PoseStack();
        // Squared to compare against distanceToSqr without a square root; far 128 gives 16384.
        double reach = (double) far * (double) far;
        int locked = DetectorClient.lockedId();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.getId() == locked || entity.distanceToSqr(cx, cy, cz) > reach) {
                continue;
            }
            // Position and yaw are interpolated by partialTick between the last and current tick,
            // and the position is offset by the camera.
            double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - cx;
            double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - cy;
            double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cz;
            float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            try {
                dispatcher.render(entity, x, y, z, yaw, partialTick, pose, buffers,
                        dispatcher.getPackedLightCoords(entity, partialTick));
            } catch (RuntimeException failure) {
                // A failing renderer only skips its entity; the pose starts over.
                DroneMod.LOGGER.debug("Detector feed skipped drawing {}", entity, failure);
                // A throw can leave pushed entries on the stack, so the stack is replaced rather
                // than reused.
                pose = new PoseStack();
            }
        }
        // A single endBatch flushes all buffered entity geometry after the loop, while the feed
        // target and its matrices are still bound.
        buffers.endBatch();
    }

    /** 2D readout over the picture: the drone's OSD or the contact text, with the analog link pass. */
    private static void drawReadout(Minecraft minecraft, boolean world, float partialTick) {
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0.0F, WIDTH, HEIGHT, 0.0F, 1000.0F, 21000.0F),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        // The ortho depth range is 1000..21000, and content is moved to z -11000, so GUI draws at
        // z 0 fall 11000 units in, inside that range.
        modelView.translate(0.0F, 0.0F, -11000.0F);
        RenderSystem.applyModelViewMatrix();

        // The overlay draws without depth test, blended.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        try {
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            Contact locked = DetectorClient.locked();
            // share is the contact distance divided by the tracker range, with range floored at 16
            // and the result clamped to 0..1. For example, 120 m at range 400 gives 0.3, and no
            // lock gives 1. Only the text branches use it.
            float share = locked == null ? 1.0F
                    : Mth.clamp(locked.distance() / Math.max(16, DetectorTracker.range()), 0.0F, 1.0F);

            // The cases are checked in order: a digital lock with a world picture, any other lock
            // with a picture, a lock without video, and everything else. The last case covers no
            // lock at all and a video lock whose world was not drawn.
            if (world && locked != null && DetectorContactsPayload.isDigital(locked.kind())) {
                // Digital link: the drone's OSD over a clean picture.
                restoreReadoutState();
                drawDroneOsd(graphics, locked, partialTick);
                graphics.flush();
            } else if (world && locked != null) {
                // LINK keeps its state between frames and is advanced only while an analog lock is
                // shown, from the contact distance against the tracker range.
                LINK.advance(AnalogFeedPass.reach(locked.distance(), DetectorTracker.range()));
                // The analog pass runs before the OSD with 0.0F and again after it with 1.0F as
                // its fourth argument, so the OSD sits between the two passes.
                AnalogFeedPass.renderOnto(LINK, WIDTH, HEIGHT, 0.0F, false);
                // Depth and blend are reset after each screen pass before GUI drawing resumes.
                restoreReadoutState();
                drawDroneOsd(graphics, locked, partialTick);
                graphics.flush();
                AnalogFeedPass.renderOnto(LINK, WIDTH, HEIGHT, 1.0F, false);
            } else if (locked != null && !DetectorContactsPayload.hasVideo(locked.kind())) {
                // Contacts without video: just the text.
                drawText(graphics, minecraft.font, locked, share, false);
            } else {
                // No picture: static under the text.
                AnalogFeedPass.renderOnto(LINK, WIDTH, HEIGHT, 0.0F, true);
                restoreReadoutState();
                drawText(graphics, minecraft.font, locked, share, false);
            }
            // Flushes whatever the chosen branch buffered. The branches flush earlier where order
            // matters, so the OSD lands before the second analog pass.
            graphics.flush();
        } finally {
            // Resets tint, blend and depth, then unwinds the matrices pushed at the top.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** The drone's OSD from received telemetry; nothing is drawn without it. */
    private static void drawDroneOsd(GuiGraphics graphics, Contact locked, float partialTick) {
        ReceivedOsd osd = DetectorClient.receivedOsd(partialTick);
        if (osd == null) {
            return;
        }
        double topSpeed = DetectorClient.lockedTopSpeed();
        if (locked.kind() == DetectorContactsPayload.MOLNIYA) {
            INAV_OSD.renderReceived(graphics, WIDTH, HEIGHT, osd, topSpeed);
        } else if (locked.kind() == DetectorContactsPayload.P1SUN) {
            P1SUN_OSD.renderReceived(graphics, WIDTH, HEIGHT, osd, topSpeed);
        } else {
            FPV_OSD.renderReceived(graphics, WIDTH, HEIGHT, osd, topSpeed);
        }
    }

    /**
     * The spectrum analyzer's basic screen, drawn flat the same way the feed
     * is: contact count, the locked one, and how near it is.
     */
    private static void drawPanel(Minecraft minecraft) {
        // Drawing now goes to the panel target; renderFrame's finally later rebinds the main
        // target.
        panel.bindWrite(true);
        RenderSystem.clearColor(0.03F, 0.07F, 0.05F, 1.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0.0F, PANEL_WIDTH, PANEL_HEIGHT, 0.0F, 1000.0F, 21000.0F),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        modelView.translate(0.0F, 0.0F, -11000.0F);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        try {
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            Font font = minecraft.font;
            // lit is used for active text and filled bars; dim is used for the contact count and
            // unlit bars.
            int lit = 0xFF9CF0B4;
            int dim = 0xFF2C5A40;

            Contact locked = DetectorClient.locked();
            List<Contact> contacts = DetectorClient.contacts();
            if (locked == null) {
                // With no lock, the status line reads NO SIG when the signal is lost and SCAN
                // otherwise, with the contact count below it.
                graphics.drawString(font, DetectorClient.signalLost() ? "NO SIG" : "SCAN", 6, 8, lit, false);
                graphics.drawString(font, contacts.size() + " SIG", 6, 30, dim, false);
            } else {
                String range = Math.round(locked.distance()) + "m";
                graphics.drawString(font, shortLabel(locked.kind()), 6, 8, lit, false);
                // Right-aligned with a 6-pixel margin: x = 135 - 6 - text width.
                graphics.drawString(font, range, PANEL_WIDTH - 6 - font.width(range), 8, lit, false);
                graphics.drawString(font,
                        DetectorContactsPayload.isDigital(locked.kind()) ? "DIGITAL" : channelLabel(locked),
                        6, 30, lit, false);
                if (contacts.size() > 1) {
                    String count = (indexOf(contacts, locked) + 1) + "/" + contacts.size();
                    // Shifted 22 pixels left of right alignment so the count clears the bar meter,
                    // whose first bar starts at x 111.
                    graphics.drawString(font, count, PANEL_WIDTH - 6 - font.width(count) - 22, 30, dim, false);
                }
                // Range bars: nearer locks fill the meter.
                float share = Mth.clamp(locked.distance() / Math.max(16, DetectorTracker.range()), 0.0F, 1.0F);
                // Share 0.3 gives round(3.5) = 4 lit bars. At or past range, share 1 gives 0,
                // which is raised to 1, so a lock shows at least one bar.
                int bars = Math.max(1, Math.round((1.0F - share) * 5.0F));
                for (int i = 0; i < 5; i++) {
                    // Bars rise from 2 to 10 pixels above a baseline at y 40; each is 3 pixels
                    // wide on a 4-pixel pitch starting at x 111.
                    int height = 2 + i * 2;
                    graphics.fill(PANEL_WIDTH - 24 + i * 4, PANEL_HEIGHT - 15 - height,
                            PANEL_WIDTH - 21 + i * 4, PANEL_HEIGHT - 15, i < bars ? lit : dim);
                }
            }
            graphics.flush();
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Resets depth and blend state after a screen pass: no depth, normal blend. */
    private static void restoreReadoutState() {
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /** The text readout, drawn at OSD_SCALE. */
    private static void drawText(GuiGraphics graphics, Font font, Contact locked, float share, boolean toTube) {
        // Scaling by OSD_SCALE lets drawOsd lay out in 192 by 144 units; the pose is popped in
        // finally so a throw does not leave the scale on the stack.
        graphics.pose().pushPose();
        graphics.pose().scale(OSD_SCALE, OSD_SCALE, 1.0F);
        try {
            drawOsd(graphics, font, locked, share, toTube);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Picks what to show by priority. NO SIGNAL appears when the signal is lost with no lock, and
     * an animated SCANNING when there is no lock. A lock without video shows its name and range
     * centred; any other lock gets the full corner layout.
     */
    private static void drawOsd(GuiGraphics graphics, Font font, Contact locked, float share, boolean toTube) {
        int white = 0xFFF2F2F2;
        List<Contact> contacts = DetectorClient.contacts();

        if (DetectorClient.signalLost() && locked == null) {
            centred(graphics, font, "NO SIGNAL", OSD_HEIGHT / 2 - 4, white);
            return;
        }
        if (locked == null) {
            // The dot count cycles from 0 to 3, one step every 400 ms. At millisecond 1000 it is
            // 1000 / 400 = 2, and 2 % 4 = 2 dots.
            long dots = System.currentTimeMillis() / 400L % 4L;
            centred(graphics, font, "SCANNING" + ".".repeat((int) dots), OSD_HEIGHT / 2 - 4, white);
            return;
        }
        if (!DetectorContactsPayload.hasVideo(locked.kind())) {
            // No picture, just the contact.
            centred(graphics, font, label(locked.kind()), OSD_HEIGHT / 2 - 8, white);
            // The range is rounded to whole metres, so 12.5 shows as 13m.
            centred(graphics, font, Math.round(locked.distance()) + "m", OSD_HEIGHT / 2 + 4, 0xFFA8A8A8);
            return;
        }

        int margin = 4;
        graphics.drawString(font, label(locked.kind()), margin, margin, white, true);
        graphics.drawString(font, channelLabel(locked), margin, margin + 10, white, true);
        String range = Math.round(locked.distance()) + "m";
        graphics.drawString(font, range, OSD_WIDTH - margin - font.width(range), margin, white, true);

        // The one-based position counter, bottom-right, appears only when there is more than one
        // contact.
        if (contacts.size() > 1) {
            String count = (indexOf(contacts, locked) + 1) + "/" + contacts.size();
            graphics.drawString(font, count, OSD_WIDTH - margin - font.width(count),
                    OSD_HEIGHT - margin - 8, white, true);
        }

        // Range bars, bottom-left: nearer contacts fill more of the meter.
        int bars = Math.max(1, Math.round((1.0F - share) * 5.0F));
        for (int bar = 0; bar < 5; bar++) {
            int height = 3 + bar * 2;
            int colour = bar < bars ? white : 0x60F2F2F2;
            int dx = margin + bar * 4;
            graphics.fill(dx, OSD_HEIGHT - margin - height, dx + 3, OSD_HEIGHT - margin, colour);
        }

        // Both drawText calls in drawReadout pass toTube as false, so reaching this point draws NO
        // VIDEO centred over the layout.
        if (!toTube) {
            centred(graphics, font, "NO VIDEO", OSD_HEIGHT / 2 - 4, white);
        }
    }

    /**
     * Any kind not listed falls through to FPV.
     */
    private static String label(byte kind) {
        return switch (kind) {
            case DetectorContactsPayload.MOLNIYA -> "MOLNIYA";
            case DetectorContactsPayload.P1SUN -> "P1-SUN";
            case DetectorContactsPayload.MAVIC_PRO -> "MAVIC 3 PRO";
            case DetectorContactsPayload.MAVIC_T -> "MAVIC 3T";
            default -> "FPV";
        };
    }

    /** The contact's video channel, derived from its id so it stays the same. */
    private static String channelLabel(Contact contact) {
        // floorMod keeps the index in 0..7 even for negative ids, and because 7 and 8 share no
        // factor, eight consecutive ids get eight different channels. Id 3 gives 21 mod 8 = 5,
        // shown as R6 5843, or as CH6 1280 for a MOLNIYA.
        int channel = Math.floorMod(contact.entityId() * 7, 8);
        return contact.kind() == DetectorContactsPayload.MOLNIYA
                ? "CH" + (channel + 1) + " " + BAND_1G2[channel]
                : "R" + (channel + 1) + " " + RACEBAND[channel];
    }

    /** Short contact name for the analyzer's own screen. */
    private static String shortLabel(byte kind) {
        return switch (kind) {
            case DetectorContactsPayload.MOLNIYA -> "MOLN";
            case DetectorContactsPayload.P1SUN -> "P1SUN";
            case DetectorContactsPayload.MAVIC_PRO -> "M3PRO";
            case DetectorContactsPayload.MAVIC_T -> "M3T";
            default -> "FPV";
        };
    }

    /**
     * Matches by entity id rather than object identity. A contact missing from the list yields 0,
     * so the counter shows it as the first.
     */
    private static int indexOf(List<Contact> contacts, Contact contact) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).entityId() == contact.entityId()) {
                return i;
            }
        }
        return 0;
    }

    private static void centred(GuiGraphics graphics, Font font, String text, int y, int colour) {
        // Centres in OSD units, which line up with the buffer only under drawText's scale; integer
        // division rounds an odd leftover gap down.
        graphics.drawString(font, text, (OSD_WIDTH - font.width(text)) / 2, y, colour, true);
    }
}
