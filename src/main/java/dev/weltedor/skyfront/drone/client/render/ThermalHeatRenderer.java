package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.DroneSignalLoss;
import dev.weltedor.skyfront.drone.client.ThermalVision;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Thermal signatures of warm entities: each one is re-drawn with the entity renderer
 * into a heat buffer, so its real pose shows up as a warm figure. The drone itself and
 * the camera entity are skipped.
 *
 * <p>{@link #render} is the standalone pass used without a shader pack; {@link
 * #renderSignatures} draws the bodies in clear sight into the mask used under a
 * shader pack.</p>
 */
public final class ThermalHeatRenderer {
    /**
     * Static helpers only. Shadows are switched off while drawing and restored in a finally block,
     * so a failing entity renderer never leaves the normal pass without shadows.
     */
    private ThermalHeatRenderer() {}

    /** How far a signature can be seen, in blocks (squared below). */
    private static final double REACH = 320.0;

    /** Colour of burning entities and players. */
    private static final int HOT = 0xFFFFFFFF;

    /** Colour of every other warm entity. */
    private static final int WARM = 0xFFC8C8C8;

    /** Packed builders for the mask pass; created lazily. */
    private static net.minecraft.client.renderer.MultiBufferSource.BufferSource packBuffer;

    /** Graded temperatures of hot and warm bodies in the mask pass. */
    private static final float SIGNATURE_HOT = 0.95F;
    private static final float SIGNATURE_WARM = 0.84F;

    /** Warm bodies within reach at the last sight refresh, before the sight test. */
    private static int warmNear;
    /** Time of the last diagnostic report. */
    private static long lastReport;

    /** Draws every body's signature into the heat render type, unless a shader pack is loaded. */
    public static void render(PoseStack poseStack, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        DroneEntity self = DroneControl.drone();
        if (!ThermalVision.isOn() || mc.level == null || !ThermalVision.isAvailable(self) || DroneSignalLoss.isActive()) {
            return;
        }
        // Under a shader pack the signatures are drawn by renderSignatures instead.
        if (ThermalShaders.loaded()) {
            return;
        }
        Vec3 camPos = camera.getPosition();

        var dispatcher = mc.getEntityRenderDispatcher();
        // No entity shadows in the heat pass.
        var buffers = mc.renderBuffers().bufferSource();
        HeatBuffers heat = new HeatBuffers(buffers.getBuffer(ThermalRenderTypes.HEAT));
        dispatcher.setRenderShadow(false);
        try {
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity == self || entity == mc.getCameraEntity() || entity.isRemoved()) {
                    continue;
                }
                int color = warmthOf(entity);
                // Compared against squared distance, so the limit is 320 × 320 = 102400.
                if (color == 0 || entity.distanceToSqr(camPos) > REACH * REACH) {
                    continue;
                }
                // Read by getBuffer, which copies it into the vertex consumer. It must be set
                // before dispatcher.render asks for a buffer.
                heat.color = color;
                // Non-living bodies keep only the render types accepted by isHeatedEntityType.
                // Nothing else of theirs is drawn.
                heat.machine = !(entity instanceof LivingEntity);
                // Interpolated between the last two ticks and made camera-relative. With
                // partialTick 0.5, xOld 10 and x 12, the body sits at 11 minus the camera's x.
                double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - camPos.x;
                double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - camPos.y;
                double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - camPos.z;
                float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
                // Full-bright light is passed, but only position and colour reach the heat buffer
                // here.
                dispatcher.render(entity, x, y, z, yaw, partialTick, poseStack, heat, LightTexture.FULL_BRIGHT);
            }
        } finally {
            dispatcher.setRenderShadow(true);
        }
        // Flushes only the heat render type. Other types requested by renderers went to the
        // discard consumer and hold nothing.
        buffers.endBatch(ThermalRenderTypes.HEAT);
    }

    // Mask-pass tally for the diagnostic report.
    static int bodiesDrawn;

    /** Screen position of the first body drawn in the mask pass, for the diagnostic report. */
    private static String firstOnScreen = "-";
    static boolean bodyInFront;
    static float bodyNdcX, bodyNdcY;

    /** Whether five seconds have passed since the last report. */
    static boolean reportDue() {
        return System.currentTimeMillis() - lastReport >= 5_000L;
    }

    static void report(String probe) {
        lastReport = System.currentTimeMillis();
        DroneMod.LOGGER.info("Thermal under a shader pack: {} warm bodies in reach, {} in sight, {} drawn, first at {}{}",
                warmNear, IN_SIGHT.size(), bodiesDrawn, bodiesDrawn > 0 ? firstOnScreen : "-", probe);
    }

    /**
     * Draws the signatures of the warm bodies in clear sight of the camera into the
     * currently bound target, graded from floor to crown.
     */
    public static void renderSignatures(PoseStack poseStack, Vec3 camPos, float partialTick) {
        // Reset first, so an early return reports zero bodies and the probe in ThermalPackPass is
        // skipped.
        bodiesDrawn = 0;
        bodyInFront = false;
        Minecraft mc = Minecraft.getInstance();
        DroneEntity self = DroneControl.drone();
        if (mc.level == null || !ThermalVision.isAvailable(self) || DroneSignalLoss.isActive()) {
            return;
        }
        // May run every frame, but the sight set only changes once per game tick. A body coming
        // into view can lag by up to a tick.
        refreshSight(mc, camPos);

        var dispatcher = mc.getEntityRenderDispatcher();
        var buffers = packBuffers();
        // With a shader mask, textured entity quads go to per-type mask render types;
        // otherwise everything goes into the plain heat mask.
        HeatBuffers heat = ThermalShaders.mask() != null
                ? new HeatBuffers(buffers)
                : new HeatBuffers(buffers.getBuffer(ThermalRenderTypes.HEAT_MASK));
        int drawn = 0;
        dispatcher.setRenderShadow(false);
        try {
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity == self || entity == mc.getCameraEntity() || entity.isRemoved()) {
                    continue;
                }
                // Occlusion comes from this line-of-sight set, since the mask pass draws without a
                // depth test.
                if (!IN_SIGHT.contains(entity.getId())) {
                    continue;
                }
                int color = warmthOf(entity);
                if (color == 0) {
                    continue;
                }
                double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - camPos.x;
                double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - camPos.y;
                double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - camPos.z;
                // Floor is the body's camera-relative feet height. Span is at least 0.2 so a flat
                // box cannot divide by zero. Peak is 0.95 for hot bodies and 0.84 for warm ones.
                heat.heat.grade((float) y, Math.max(0.2F, entity.getBbHeight()),
                        color == HOT ? SIGNATURE_HOT : SIGNATURE_WARM);
                heat.machine = !(entity instanceof LivingEntity);
                float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
                dispatcher.render(entity, x, y, z, yaw, partialTick, poseStack, heat, LightTexture.FULL_BRIGHT);
                // Only the first body drawn is projected for the diagnostic probe. Its mid-height
                // point goes through model-view, then projection, into clip space.
                if (drawn == 0) {
                    Vector4f p = new Vector4f((float) x, (float) y + entity.getBbHeight() * 0.5F, (float) z, 1F);
                    RenderSystem.getModelViewMatrix().transform(p);
                    RenderSystem.getProjectionMatrix().transform(p);
                    // A positive w means the point is in front of the camera. x/w and y/w are then
                    // normalised device coordinates in -1..1 when on screen.
                    firstOnScreen = p.w > 0
                            ? String.format(Locale.ROOT, "(%.2f, %.2f)", p.x / p.w, p.y / p.w)
                            : "behind the camera";
                    bodyInFront = p.w > 0;
                    bodyNdcX = bodyInFront ? p.x / p.w : 0F;
                    bodyNdcY = bodyInFront ? p.y / p.w : 0F;
                }
                drawn++;
            }
        } finally {
            dispatcher.setRenderShadow(true);
            heat.heat.ungrade();
        }
        // Flushes every mask type requested from the shared pack builder, including the plain heat
        // mask.
        buffers.endBatch();
        // Only stored after the loop completes. A renderer that throws leaves the tally at zero.
        bodiesDrawn = drawn;
    }

    private static MultiBufferSource.BufferSource packBuffers() {
        if (packBuffer == null) {
            // 262144 bytes (256 KiB) of starting space, shared by every render type of the mask
            // pass.
            packBuffer = MultiBufferSource.immediate(new ByteBufferBuilder(262144));
        }
        return packBuffer;
    }

    /** Ids of the warm bodies in clear sight, refreshed once per game tick. */
    private static final Set<Integer> IN_SIGHT = new HashSet<>();
    /**
     * No game time equals this value, so the first call always refreshes.
     */
    private static long sightTick = Long.MIN_VALUE;

    /** Recomputes which warm bodies in reach have a clear line to the camera, once per game tick. */
    private static void refreshSight(Minecraft mc, Vec3 camPos) {
        long tick = mc.level.getGameTime();
        if (tick == sightTick) {
            return;
        }
        sightTick = tick;
        IN_SIGHT.clear();
        warmNear = 0;
        // Only the camera entity is left out here. The drone can enter the set but is skipped when
        // drawing.
        Entity self = mc.getCameraEntity();
        for (var entity : mc.level.entitiesForRendering()) {
            if (entity == self || warmthOf(entity) == 0 || entity.distanceToSqr(camPos) > REACH * REACH) {
                continue;
            }
            // Bodies in reach, counted before the sight test.
            warmNear++;
            // warmNear counts every warm body in reach, while IN_SIGHT keeps only those passing
            // the ray test. The report shows both.
            if (inSight(mc, camPos, entity, self)) {
                IN_SIGHT.add(entity.getId());
            }
        }
    }

    /**
     * Whether any of three points up the body's centre line (low, middle, high) has
     * no colliding block between it and the camera.
     */
    private static boolean inSight(Minecraft mc, Vec3 camPos, Entity entity, @Nullable Entity self) {
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        // Heights at 15%, 50% and 90% of the box. For a 1.8-block body these are 0.27, 0.9 and
        // 1.62 above its feet. One clear ray is enough, so a partly covered body still shows.
        for (double t : new double[] {0.15, 0.5, 0.9}) {
            Vec3 torso = new Vec3(center.x, box.minY + box.getYsize() * t, center.z);
            // Only colliding block shapes stop the ray; fluids never do. The context's entity is
            // the camera entity, or the body itself when there is none.
            BlockHitResult hit = mc.level.clip(new ClipContext(
                    camPos, torso, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self != null ? self : entity));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /** Burning entities and players are hot, other living entities warm; 0 means cold. */
    private static int warmthOf(Entity entity) {
        // Checked first, so a burning item or arrow is hot even though its type below would be
        // cold.
        if (entity.isOnFire() || entity instanceof Player) {
            return HOT;
        }
        if (entity instanceof LivingEntity) {
            return WARM;
        }
        // Items, orbs, decorations and similar stay cold unless something rides them.
        if (entity instanceof ItemEntity || entity instanceof ExperienceOrb || entity instanceof HangingEntity
                || entity instanceof FallingBlockEntity || entity instanceof Display || entity instanceof Marker
                || entity instanceof AreaEffectCloud) {
            return entity.getPassengers().isEmpty() ? 0 : WARM;
        }
        if (entity instanceof AbstractArrow) {
            return entity.getPassengers().isEmpty() ? 0 : WARM;
        }
        // Any other non-living entity (vehicles, projectiles other than arrows) counts as warm. It
        // is drawn with the machine filter.
        return WARM;
    }

    /**
     * Buffer source handed to the entity renderer: quad render types go into the heat
     * vertices, everything else is discarded. Non-living entities only keep the
     * entity render types listed in {@link #isHeatedEntityType}.
     */
    private static final class HeatBuffers implements MultiBufferSource {
        private final HeatVertices heat;
        /** Swallows every vertex of the render types that are not drawn. */
        private final VertexConsumer discard = new DiscardVertices();
        private int color;
        private boolean machine;

        /** Target for textured entity quads, or {@code null} when everything goes into one heat buffer. */
        @Nullable
        private final net.minecraft.client.renderer.MultiBufferSource.BufferSource packedMask;

        private HeatBuffers(VertexConsumer heatBuffer) {
            this.heat = new HeatVertices(heatBuffer);
            this.packedMask = null;
        }

        /** Forwards entity quads of the NEW_ENTITY format to the matching mask render types. */
        private HeatBuffers(net.minecraft.client.renderer.MultiBufferSource.BufferSource packedMask) {
            this.heat = new HeatVertices(null);
            this.packedMask = packedMask;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Non-quad geometry, text such as name tags, and non-heated types of non-living bodies
            // are all dropped.
            if (type.mode() != VertexFormat.Mode.QUADS || isText(type) || (machine && !isHeatedEntityType(type))) {
                return discard;
            }
            if (packedMask != null) {
                // Only NEW_ENTITY quads are forwarded, as maskTypeOf maps these to mask render
                // types. Any other format is dropped.
                if (type.format() != DefaultVertexFormat.NEW_ENTITY) {
                    return discard;
                }
                // Each requested type replaces the target. Pass-through is never switched off
                // again on this instance.
                heat.target = packedMask.getBuffer(ThermalRenderTypes.maskTypeOf(type));
                heat.passThrough = true;
            }
            // Copied on every request, so the colour set for the current entity applies to all its
            // buffers.
            heat.color = color;
            return heat;
        }

        /** Text render types are named "text" or "text_*". */
        private static boolean isText(RenderType type) {
            return nameOf(type).startsWith("text");
        }

        /** Entity render types that still count as heat on non-living entities. */
        private static boolean isHeatedEntityType(RenderType type) {
            String name = nameOf(type);
            return name.equals("entity_cutout_no_cull")
                    || name.equals("entity_cutout_no_cull_z_offset")
                    || name.equals("entity_translucent");
        }

        /** Takes the name out of a "RenderType[name:...]" description. */
        private static String nameOf(RenderType type) {
            String s = type.toString();
            if (!s.startsWith("RenderType[")) {
                return s;
            }
            // 11 is the length of "RenderType[". "RenderType[entity_translucent:..." gives
            // "entity_translucent". Without a colon, everything after the prefix is returned.
            int colon = s.indexOf(':', 11);
            return colon < 0 ? s.substring(11) : s.substring(11, colon);
        }

        /**
         * Replaces the colour of every vertex: a flat colour when ungraded, otherwise a
         * temperature that rises from the body's floor to its crown. In pass-through
         * mode position, uv and normal go on to the target with the graded temperature.
         */
        private static final class HeatVertices implements VertexConsumer {
            private VertexConsumer delegate;
            private int color;
            @Nullable
            private VertexConsumer target;
            private boolean passThrough;
            private float lastT;
            private boolean graded;
            private float floorY, spanH, gradeTemp;

            private HeatVertices(VertexConsumer delegate) {
                this.delegate = delegate;
            }

            /**
             * peakTemp is the temperature at the crown. The floor gets 86% of it.
             */
            private void grade(float floorY, float spanH, float peakTemp) {
                this.graded = true;
                this.floorY = floorY;
                this.spanH = spanH;
                this.gradeTemp = peakTemp;
            }

            private void ungrade() {
                this.graded = false;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                if (passThrough) {
                    // Colour arrives later through setColor, so the graded temperature for this
                    // vertex is kept in lastT. For a 1.8-high body, a vertex 0.9 above the floor
                    // gives h = 0.5.
                    float h = Mth.clamp((y - floorY) / spanH, 0F, 1F);
                    lastT = gradeTemp * (0.86F + 0.14F * h);
                    target.addVertex(x, y, z);
                    return this;
                }
                if (!graded) {
                    // Later setColor calls from the renderer land on this consumer, which ignores
                    // them outside pass-through. This keeps the flat colour.
                    delegate.addVertex(x, y, z).setColor(color);
                    return this;
                }
                float h = Mth.clamp((y - floorY) / spanH, 0F, 1F);
                // For a warm body, the floor gives 0.84 × 0.86 ≈ 0.72 and the crown 0.84.
                float t = gradeTemp * (0.86F + 0.14F * h); // dim at the floor, full at the crown
                // Blue is 90% of the temperature.
                delegate.addVertex(x, y, z).setColor(t, t, t * 0.9F, 1F);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                if (passThrough) {
                    // The renderer's rgb is replaced by the temperature; only its alpha is kept.
                    target.setColor(lastT, lastT, lastT, alpha / 255F);
                }
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                // Outside pass-through, only position and colour reach the delegate. Texture,
                // light and normal data are dropped.
                if (passThrough) {
                    target.setUv(u, v);
                }
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                if (passThrough) {
                    target.setUv1(u, v);
                }
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                if (passThrough) {
                    target.setUv2(u, v);
                }
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                if (passThrough) {
                    target.setNormal(x, y, z);
                }
                return this;
            }
        }

        /** Drops every vertex. */
        private static final class DiscardVertices implements VertexConsumer {
            @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
