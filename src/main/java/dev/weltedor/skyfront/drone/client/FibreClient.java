package dev.weltedor.skyfront.drone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.weltedor.skyfront.drone.client.render.FibreRenderType;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.fibre.FibreLine;
import dev.weltedor.skyfront.drone.network.FibreCutPayload;
import dev.weltedor.skyfront.drone.network.FibreRemovePayload;
import dev.weltedor.skyfront.drone.network.FibreSyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the fibre threads that exist in the world and draws them as thin shaded ribbons.
 */
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class FibreClient {
    /**
     * Line-level cut-off, measured horizontally from the camera to the line; points are also each
     * checked against the same 160 blocks in full 3D by near.
     */
    private static final double DRAW_RANGE = 160.0;
    /** How far, in blocks, the ray is allowed to miss a fibre by and still count as a hit. */
    private static final double AIM_TOLERANCE = 0.30;
    /**
     * Fixed fibre colour; only alpha changes, set per end by coverage.
     */
    private static final float RED = 0.78f;
    private static final float GREEN = 0.78f;
    private static final float BLUE = 0.74f;
    /** Real width of the fibre, in blocks; the drawn width never goes below it. */
    private static final double THICKNESS = 0.005;
    /** Width floor in screen pixels. */
    private static final double MIN_PIXELS = 1.0;
    /** Alpha floor for a ribbon: a ribbon fainter than this at both ends is not drawn. */
    private static final float MIN_ALPHA = 0.03f;
    /** World units one screen pixel covers per unit of depth, set from the projection each frame. */
    private static double pixelPerBlock;
    /** Radius around the camera kept free of the flown drone's own fibre. */
    private static final double OWN_CAMERA_CLEARANCE = 3.0;
    /** Camera clearance for the fibre currently being drawn. */
    private static double clearance;

    /**
     * Keyed by spool id. Entry.drone is the entity id of the laying drone, -1 until the first
     * sync.
     */
    private static final Map<Integer, Entry> FIBRES = new HashMap<>();
    @Nullable private static ClientLevel level;

    /**
     * Checking the level first drops entries left from a previous level before this payload adds
     * to them.
     */
    public static void sync(FibreSyncPayload payload) {
        if (!sameLevel()) return;
        var entry = FIBRES.computeIfAbsent(payload.spool(), id -> new Entry());

        // A sync from the start replaces the line; otherwise only a continuation is appended.
        if (payload.from() == 0) entry.line.clear();
        // A continuation that does not start exactly at the current size is ignored, so a gap or a
        // repeat never leaves holes or doubles. From 0 always matches, because the line was just
        // cleared. Points hold 4 floats per laid entry.
        if (payload.from() == entry.line.size()) {
            float[] points = payload.points();
            long[] laid = payload.laid();
            for (int i = 0; i < laid.length; i++) {
                int at = i * 4;
                // Points arrive relative to the payload's origin.
                entry.line.add(payload.originX() + points[at], points[at + 1],
                        payload.originZ() + points[at + 2], points[at + 3], laid[i]);
            }
        }
        // Cut state and drone id are applied even when the points were ignored.
        entry.line.setCut(payload.cut());
        entry.drone = payload.drone();
    }

    /**
     * Length of fibre paid out by {@code drone}: the laid line plus the stretch to the nozzle while
     * uncut. 0 when nothing is laid yet, -1 when no line belongs to the drone.
     */
    public static double paidOut(KvnDroneEntity drone, float partialTick) {
        // The first entry whose drone id matches wins.
        for (var entry : FIBRES.values()) {
            if (entry.drone != drone.getId()) continue;
            var line = entry.line;
            var last = line.last();
            if (last == null) return 0;
            return line.length() + (line.isCut() ? 0 : drone.nozzle(partialTick).distanceTo(last));
        }
        return -1;
    }

    public static void remove(FibreRemovePayload payload) {
        // No level check, so this also works on an empty map.
        FIBRES.remove(payload.spool());
    }

    /** Drops every thread when the client level changes; true while there is a level. */
    private static boolean sameLevel() {
        // A switch to null also clears, and then returns false.
        var current = Minecraft.getInstance().level;
        if (current != level) {
            FIBRES.clear();
            level = current;
        }
        return current != null;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || FIBRES.isEmpty()
                || !sameLevel()) return;
        var mc = Minecraft.getInstance();
        // Non-null here, because sameLevel just returned true.
        var level = FibreClient.level;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so line.at can place points between ticks.
        double now = level.getGameTime() + partialTick;
        Vec3 eye = event.getCamera().getPosition();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(FibreRenderType.FIBRE);
        PoseStack.Pose pose = event.getPoseStack().last();

        // One pixel in world units at unit depth: the projection's vertical scale over half the
        // window's height, sampled every frame.
        pixelPerBlock = 2.0 / (Math.max(0.01f, event.getProjectionMatrix().m11()) * Math.max(1, mc.getWindow().getHeight()));

        // One mutable position reused for every light probe in the pass.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        DroneEntity flown = DroneControl.isActive() ? DroneControl.drone() : null;

        for (var entry : FIBRES.values()) {
            FibreLine line = entry.line;
            if (line.size() == 0 || line.horizontalDistanceTo(eye.x, eye.z) > DRAW_RANGE) continue;
            // Static, so segment can read it; it must be set before any piece of this entry is
            // drawn.
            clearance = flown != null && flown.getId() == entry.drone ? OWN_CAMERA_CLEARANCE : 0;

            Vec3 a = line.at(0, now);
            // Far points get light 0. They are never drawn, because a segment needs both ends
            // near.
            int lightA = near(a, eye) ? light(level, probe, a) : 0;
            for (int i = 1; i < line.size(); i++) {
                Vec3 b = line.at(i, now);
                int lightB = near(b, eye) ? light(level, probe, b) : 0;
                // Skip the segment where the line was cut.
                if (i - 1 != line.cutSegment() && near(a, eye) && near(b, eye)) {
                    segment(out, pose, eye, a, lightA, b, lightB);
                }
                // Carry the end and its light forward, so each point is sampled once.
                a = b;
                lightA = lightB;
            }

            // The laying tail: from the last laid point to the drone's nozzle, while the drone is present.
            if (line.cutSegment() < line.size() - 1
                    && level.getEntity(entry.drone) instanceof KvnDroneEntity drone && !drone.isRemoved()) {
                Vec3 nozzle = drone.nozzle(partialTick);
                segment(out, pose, eye, a, lightA, nozzle, light(level, probe, nozzle));
            }
        }

        // Flushes this render type now, inside this stage, instead of leaving it to a later batch.
        buffers.endBatch(FibreRenderType.FIBRE);
    }

    private static boolean near(Vec3 at, Vec3 eye) {
        // DRAW_RANGE, but as a squared 3D distance.
        return at.distanceToSqr(eye) < DRAW_RANGE * DRAW_RANGE;
    }

    private static int light(ClientLevel level, BlockPos.MutableBlockPos probe, Vec3 at) {
        probe.set(at.x, at.y, at.z);
        int here = LevelRenderer.getLightColor(level, probe);
        // move shifts the shared probe in place.
        int above = LevelRenderer.getLightColor(level, probe.move(0, 1, 0));
        // The brighter of this block and the one above it, for block and sky light separately.
        return LightTexture.pack(Math.max(LightTexture.block(here), LightTexture.block(above)),
                Math.max(LightTexture.sky(here), LightTexture.sky(above)));
    }

    /**
     * One straight piece between two points. While a camera clearance is set, the part of the
     * piece inside the sphere of that radius around the camera is left out.
     */
    private static void segment(VertexConsumer out, PoseStack.Pose pose, Vec3 eye,
                                Vec3 a, int lightA, Vec3 b, int lightB) {
        if (clearance <= 0) {
            ribbon(out, pose, eye, a, lightA, b, lightB);
            return;
        }

        // Solves |a + t*span - eye| = clearance for t, where t in [0, 1] lies on the piece. qc > 0
        // means a lies outside the sphere.
        Vec3 span = b.subtract(a);
        Vec3 fromEye = a.subtract(eye);
        double qa = span.dot(span);
        double qb = 2 * fromEye.dot(span);
        double qc = fromEye.dot(fromEye) - clearance * clearance;
        double disc = qb * qb - 4 * qa * qc;
        // qa near 0 is a degenerate piece. disc <= 0 means the line misses or only touches the
        // sphere.
        if (qa < 1.0E-9 || disc <= 0) {
            // No crossing with the sphere: draw the piece only if its start lies outside.
            if (qc > 0) ribbon(out, pose, eye, a, lightA, b, lightB);
            return;
        }

        double root = Math.sqrt(disc);
        // With eye at the origin, a = (-5,0,0), b = (5,0,0) and radius 3: qa = 100, qb = -100, qc
        // = 16 and root = 60. So early = 0.2 and late = 0.8, which draws x from -5 to -3 and from
        // 3 to 5.
        double early = (-qb - root) / (2 * qa);
        double late = (-qb + root) / (2 * qa);
        // The part before entering; it is clipped to b when the sphere starts past b. Both clipped
        // parts carry the light of their kept end.
        if (early > 0) {
            double end = Math.min(1, early);
            ribbon(out, pose, eye, a, lightA, a.add(span.scale(end)), lightA);
        }
        if (late < 1) {
            double start = Math.max(0, late);
            ribbon(out, pose, eye, a.add(span.scale(start)), lightB, b, lightB);
        }
    }

    private static void ribbon(VertexConsumer out, PoseStack.Pose pose, Vec3 eye,
                               Vec3 a, int lightA, Vec3 b, int lightB) {
        Vec3 span = b.subtract(a);
        // Too short to give a usable direction.
        if (span.lengthSqr() < 1.0E-8) return;

        Vec3 fromEye = a.subtract(eye);
        Vec3 toEye = b.subtract(eye);
        double distA = fromEye.length();
        double distB = toEye.length();
        float alphaA = coverage(distA);
        float alphaB = coverage(distB);
        if (alphaA < MIN_ALPHA && alphaB < MIN_ALPHA) return;

        // Offset across both the fibre and the view ray, so the flat ribbon faces the camera.
        Vec3 offA = side(span, fromEye, width(distA) / 2);
        Vec3 offB = side(span, toEye, width(distB) / 2);
        // Null when an end lies on the fibre's own line as seen from the eye.
        if (offA == null || offB == null) return;

        // Positions are relative to the eye. Corners go round the quad: a-, a+, b+, b-.
        vertex(out, pose, fromEye.subtract(offA), lightA, alphaA);
        vertex(out, pose, fromEye.add(offA), lightA, alphaA);
        vertex(out, pose, toEye.add(offB), lightB, alphaB);
        vertex(out, pose, toEye.subtract(offB), lightB, alphaB);
    }

    /** The drawn width at this distance: the real width, floored to what the screen can hold. */
    private static double width(double distance) {
        return Math.max(THICKNESS, distance * pixelPerBlock * MIN_PIXELS);
    }

    /**
     * Opacity at this distance: the share of the drawn width the real fibre covers, so a ribbon
     * widened to the pixel floor fades instead of looking thicker.
     */
    private static float coverage(double distance) {
        double pixels = distance * pixelPerBlock * MIN_PIXELS;
        // With pixelPerBlock 0.0013 at 10 blocks, pixels = 0.013, so alpha = 0.005 / 0.013 ≈ 0.38.
        return pixels <= THICKNESS ? 1 : (float) (THICKNESS / pixels);
    }

    /** A vector of the requested length perpendicular to both, or null when they are parallel. */
    @Nullable
    private static Vec3 side(Vec3 axis, Vec3 towardEye, double radius) {
        Vec3 across = axis.cross(towardEye);
        double length = across.length();
        if (length < 1.0E-9) return null;
        return across.scale(radius / length);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 vertex,
                               int light, float alpha) {
        out.addVertex(pose, (float) vertex.x, (float) vertex.y, (float) vertex.z)
                .setColor(RED, GREEN, BLUE, alpha)
                .setLight(light);
    }

    /**
     * Turns an attack click aimed at a fibre into a cut request for the server, in place of the
     * usual attack. When no fibre is aimed at, the click goes on as normal.
     */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Returning without cancelling lets the click go on as a normal attack.
        if (!event.isAttack() || FIBRES.isEmpty() || DroneControl.holdsTheScreen() || !sameLevel()) return;
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || player.isSpectator()) return;

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        // Only as far as the player can reach blocks.
        double reach = player.blockInteractionRange();

        // Whatever the crosshair already hits limits the reach; a block gets the aim tolerance on top.
        var hit = mc.hitResult;
        if (hit != null && hit.getType() == HitResult.Type.ENTITY) {
            // No tolerance past an entity, so a fibre behind it cannot take the click.
            reach = Math.min(reach, hit.getLocation().distanceTo(eye));
        } else if (hit != null && hit.getType() != HitResult.Type.MISS) {
            reach = Math.min(reach, hit.getLocation().distanceTo(eye) + AIM_TOLERANCE);
        }

        // Whole ticks only, so positions are not interpolated.
        double now = level.getGameTime();
        int spool = -1;
        int segment = -1;
        // Only misses within the tolerance qualify; the closest miss over all fibres wins.
        double best = AIM_TOLERANCE;
        for (var fibre : FIBRES.entrySet()) {
            FibreLine line = fibre.getValue().line;
            if (line.isCut() || line.size() == 0 || line.horizontalDistanceTo(eye.x, eye.z) > reach + 1) continue;

            Vec3 a = line.at(0, now);
            // The segment to the drone's nozzle counts as well.
            int tail = line.size() - 1;
            KvnDroneEntity drone = level.getEntity(fibre.getValue().drone) instanceof KvnDroneEntity d
                    && !d.isRemoved() ? d : null;
            if (drone != null) tail++;
            for (int i = 0; i < tail; i++) {
                // Index size - 1 is reached only when tail was raised, so drone is non-null there.
                Vec3 b = i + 1 < line.size() ? line.at(i + 1, now) : drone.nozzle(1);
                // Only segments with an end near the player.
                if (a.distanceToSqr(eye) < (reach + 2) * (reach + 2)
                        || b.distanceToSqr(eye) < (reach + 2) * (reach + 2)) {
                    // Index 0 is tested against the miss tolerance and index 1 against the reach.
                    double[] ray = FibreLine.rayToSegment(eye, look, a, b);
                    if (ray[1] <= reach && ray[0] <= best) {
                        best = ray[0];
                        spool = fibre.getKey();
                        // Equal to size - 1 when the nozzle tail was hit.
                        segment = i;
                    }
                }
                a = b;
            }
        }
        if (spool < 0) return;

        PacketDistributor.sendToServer(new FibreCutPayload(spool, segment,
                eye.x, eye.y, eye.z, (float) look.x, (float) look.y, (float) look.z));
        // Cancelling stops the usual attack; the hand still swings.
        event.setSwingHand(true);
        event.setCanceled(true);
    }

    /** Forgets every fibre on logout. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FIBRES.clear();
        // With level null, the next sameLevel treats whatever level exists as new.
        level = null;
    }

    private FibreClient() {
    }

    private static final class Entry {
        private final FibreLine line = new FibreLine();
        private int drone = -1;
    }
}
