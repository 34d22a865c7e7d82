/*
 * Adds the jet's glow quads to the eyes render type, each quad turned to face the camera and drawn
 * at full brightness. Nothing is drawn while the jet is parked or falling. While the booster
 * burns, a halo and six plume rings are laid out along the blast direction and scaled by a power
 * ramp. Otherwise, a jet engine gets two quads at its nozzle that brighten as the camera looks
 * into them.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.weltedor.skyfront.client.JetExhaustEffects;
import dev.weltedor.skyfront.entity.ShahedEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * The jet's engine exhaust and booster plume as camera-facing glow quads.
 */
@OnlyIn(Dist.CLIENT)
public final class JetFlames {
    /**
     * Eyes rendering is emissive, so the glow does not depend on the world light at the jet.
     */
    private static final RenderType GLOW = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("skyfront", "textures/effect/exhaust_glow.png"));

    // Plume rings front to back: depth along the blast, size,
    // R, G, B, brightness (depth and brightness scaled by the booster's power).
    private static final float[][] PLUME = {
        {0.05f, 0.95f, 1.00f, 0.98f, 0.90f, 1.00f},
        {0.45f, 1.15f, 1.00f, 0.90f, 0.62f, 0.95f},
        {0.95f, 1.05f, 1.00f, 0.75f, 0.40f, 0.85f},
        {1.55f, 0.90f, 1.00f, 0.60f, 0.25f, 0.70f},
        {2.20f, 0.72f, 1.00f, 0.48f, 0.16f, 0.50f},
        {2.90f, 0.52f, 0.95f, 0.38f, 0.10f, 0.32f},
    };

    private JetFlames() {
    }

    public static void render(ShahedEntity jet, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                              Quaternionf camera, Vec3 cameraPos) {
        if (jet.getLaunchState() == ShahedEntity.STATE_PARKED || jet.getIsFalling()) return;

        // rotLerp interpolates yaw across the wrap at ±180°, which plain lerp would sweep the long
        // way round.
        float yaw = Mth.rotLerp(partialTick, jet.yRotO, jet.getYRot());
        float pitch = Mth.lerp(partialTick, jet.xRotO, jet.getXRot());
        Vec3 nose = JetExhaustEffects.nose(yaw, pitch);
        Vec3 top = JetExhaustEffects.top(yaw, pitch);
        VertexConsumer vc = buffers.getBuffer(GLOW);

        if (jet.boosterLit()) {
            // Ignition swells in over the first ticks, death burn fades out.
            int age = Math.max(0, JetExhaustEffects.boosterAge(jet));
            // The ramp starts at 0.25 and reaches 1 three ticks after ignition. At age 1 with
            // partialTick 0.5, ramp is 0.5.
            float ramp = Mth.clamp((age + partialTick) / 3.0f, 0.25f, 1.0f);
            // burnOut stays at 1 until four ticks before BOOSTER_TICKS, then falls to a floor of
            // 0.3. The power is the product of the ramp and burnOut.
            float burnOut = Mth.clamp((ShahedEntity.BOOSTER_TICKS - age - partialTick) / 4.0f, 0.3f, 1.0f);
            float power = ramp * burnOut;
            Vec3 base = JetExhaustEffects.boosterNozzle(nose, top);
            Vec3 blast = JetExhaustEffects.boosterBlast(nose, top);

            // Wide, dim halo behind the plume.
            quad(vc, poseStack, camera, base.add(blast.scale(0.8)), 3.6f * power, 1.0f, 0.55f, 0.22f, 0.30f * power);
            for (int i = 0; i < PLUME.length; i++) {
                float[] ring = PLUME[i];
                // noise returns 0..1, so the flicker ranges from 0.82 to 1.18 and differs per ring
                // through the salt i.
                float flicker = 0.82f + 0.36f * noise(jet.tickCount, i);
                // Ring depth shrinks with power, pulling the plume in toward the nozzle. The width
                // keeps at least 60% even at zero power.
                quad(vc, poseStack, camera, base.add(blast.scale(ring[0] * power * flicker)),
                    ring[1] * flicker * (0.6f + 0.4f * power),
                    ring[2], ring[3], ring[4], ring[5] * power);
            }
            // The engine glow is skipped while the booster is lit, so the two effects are never
            // drawn together.
            return;
        }

        if (!jet.isJet()) return; // no engine to light

        Vec3 mouth = JetExhaustEffects.engineNozzle(nose, top);
        Vec3 backward = nose.scale(-1);
        // Brighter when the nozzle faces the camera.
        Vec3 toCamera = cameraPos.subtract(jet.getPosition(partialTick).add(mouth)).normalize();
        // The dot product is clamped at 0, so a camera ahead of the nozzle gets the minimum core
        // of 0.25.
        float headOn = (float) Math.max(0.0, toCamera.dot(backward));
        float core = 0.25f + 0.75f * headOn;
        quad(vc, poseStack, camera, mouth.add(backward.scale(0.05)), 0.62f, 1.0f, 0.38f, 0.10f, 0.45f * core);
        quad(vc, poseStack, camera, mouth, 0.28f, 1.0f, 0.70f, 0.35f, 0.55f * core);
    }

    private static void quad(VertexConsumer vc, PoseStack poseStack, Quaternionf camera, Vec3 at,
                             float width, float r, float g, float b, float a) {
        // The vertex alpha is always 255, so fading is done by scaling the colour by a. For r = 1
        // and a = 0.5, ir is 127.
        int ir = Mth.clamp((int) (r * a * 255f), 0, 255);
        int ig = Mth.clamp((int) (g * a * 255f), 0, 255);
        int ib = Mth.clamp((int) (b * a * 255f), 0, 255);
        float half = width * 0.5f;
        poseStack.pushPose();
        poseStack.translate(at.x, at.y, at.z);
        // Turning by the camera quaternion after moving to the position makes the quad face the
        // viewer.
        poseStack.mulPose(camera);
        PoseStack.Pose pose = poseStack.last();
        vertex(vc, pose, -half, -half, 0.0f, 1.0f, ir, ig, ib);
        vertex(vc, pose, half, -half, 1.0f, 1.0f, ir, ig, ib);
        vertex(vc, pose, half, half, 1.0f, 0.0f, ir, ig, ib);
        vertex(vc, pose, -half, half, 0.0f, 0.0f, ir, ig, ib);
        poseStack.popPose();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v,
                               int r, int g, int b) {
        vc.addVertex(pose, x, y, 0.0f)
            .setColor(r, g, b, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    /** Cheap deterministic 0..1 noise so each ring flickers on its own cycle. */
    private static float noise(int tick, int salt) {
        // The int products overflow and wrap, which is part of the mixing. The same tick and salt
        // always give the same value.
        int n = tick * 374761393 + salt * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        n ^= (n >>> 16);
        // The low 16 bits divided by 65535 give a value from 0 to 1, both ends included.
        return (n & 0xFFFF) / 65535.0f;
    }
}
