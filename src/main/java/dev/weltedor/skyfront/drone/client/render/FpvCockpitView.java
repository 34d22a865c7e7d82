/*
 * Draws the near propellers and any carried round over the finished frame while an FPV drone is
 * flown in first person. It uses its own 70-degree perspective and an identity model-view. render
 * saves RenderSystem's global projection, vertex sorting and model-view, draws with a fresh
 * PoseStack into the shared buffer source, and flushes it. It then restores that state in reverse
 * order, so the saves and restores must stay paired.
 */
package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.FpvDroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/** Draws the near props and the carried round over the first-person FPV view. */
@OnlyIn(Dist.CLIENT)
public final class FpvCockpitView {

    private FpvCockpitView() {}

    // each prop's offset sideways and forward.

    private static final float PROP_X = 0.55f;
    private static final float PROP_Z = -0.35f;
    // the props' tilt.

    private static final float PROP_TILT = 2.0f * 1.75f;          // prop tilt in degrees
    private static final float PROP_LIFT = 0.03f;                 // prop lift
    // where the carried round sits in front of the camera.

    private static final org.joml.Vector3f ROUND_TIP =
            new org.joml.Vector3f(0f, -0.31f, -0.72f);
    private static final float ROUND_DIP = 0f;            // degrees down the barrel axis

    private static final float COCKPIT_FOV = 70f;                  // degrees

    /**
     * Returns early unless the drone is an FpvDroneEntity, a level exists, the sticks are active,
     * no picture is held and the camera is first person.
     */
    public static void render(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        DroneEntity drone = DroneControl.drone();
        if (!(drone instanceof FpvDroneEntity) || mc.level == null
                || !DroneControl.onSticks()
                || DroneControl.isPictureHeld()
                || !mc.options.getCameraType().isFirstPerson()) return;
        Window window = mc.getWindow();
        // A zero height would make the aspect ratio below divide by zero.
        if (window.getWidth() <= 0 || window.getHeight() <= 0) return;

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Light is sampled at the block holding the drone's eye, so the near models match the
        // camera's surroundings.
        int light = LevelRenderer.getLightColor(
                mc.level, BlockPos.containing(drone.getEyePosition(partialTick)));

        Matrix4f saved = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSort = RenderSystem.getVertexSorting();
        // The 0.05 near plane keeps models a fraction of a block from the camera from being
        // clipped.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setPerspective((float) Math.toRadians(COCKPIT_FOV),
                        (float) window.getWidth() / window.getHeight(), 0.05f, 64f),
                VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // With an identity model-view, pose offsets are camera-relative, and negative z lies in
        // front.
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.clear(256, Minecraft.ON_OSX);

        PoseStack pose = new PoseStack();
        boolean kvn = drone instanceof KvnDroneEntity;
        // Kvn drones get no glb, so only the round can be drawn for them.
        GlbModel glb = kvn
                ? null
                : DroneRenderer.model(DroneRenderer.FPV_QUAD_MODEL);
        if (glb != null) {
            // the NEAR props only, each with its own spin.

            float spin = drone.getPropPhase(partialTick);
            for (int i = 0; i < glb.animatedGroupCount(); i++) {
                Vector3f mount = glb.groupPivot(i);
                // Combines the group's pivot x and z with its centre's height.
                Vector3f center = new Vector3f(mount.x, glb.groupCentre(i).y, mount.z);
                // Keeps only groups on the negative-z half of the model.
                if (center.z >= 0) continue;                   // far props stay hidden

                pose.pushPose();
                // larger when near + lifted, tilted look down the length.

                double pA = Math.toRadians(PROP_TILT);
                // With a 3.5 degree tilt, sin is about 0.0610 and cos about 0.9981, so (0.03 +
                // 0.35 × 0.0610) / 0.9981 gives a lift of about 0.0515.
                float pivotLift = (float) ((PROP_LIFT - PROP_Z * Math.sin(pA))
                        / Math.cos(pA));
                // The sign of centre.x puts the prop 0.55 to the left or right; a centre at
                // exactly x 0 stays in the middle.
                pose.translate(Math.signum(center.x) * PROP_X, pivotLift, PROP_Z);
                pose.mulPose(Axis.XP.rotationDegrees(PROP_TILT));
                pose.scale(1.2f, 1.2f, 1.2f);
                // Moving the group's centre to the origin first makes the tilt and the 1.2 scale
                // pivot on that centre.
                pose.translate(-center.x, -center.y, -center.z);
                glb.renderGroup(i, pose, buffers, light,
                        OverlayTexture.NO_OVERLAY, spin);
                pose.popPose();
            }
        }

        // the shell, floating in front.

        if (drone.hasAttachment()) {
            // A mount with no display item draws no round.
            dev.weltedor.skyfront.drone.GrenadeAttachments.Mount mount =
                    drone.mountFor(drone.getAttachment());
            BedrockStoreModel round =
                    mount.display() != null ? BedrockStoreModel.forProjectile(mount.display()) : null;
            if (round != null) {
                pose.pushPose();
                // the round's tip, then the shell behind it.

                pose.translate(ROUND_TIP.x, ROUND_TIP.y, ROUND_TIP.z);
                // At a dip of 0, this rotation leaves the pose unchanged.
                pose.mulPose(Axis.XP.rotationDegrees(-ROUND_DIP));
                // Shifts toward the camera by the scaled length; for example, a length of 0.5 at
                // scale 0.4 moves 0.2.
                pose.translate(0f, 0f, round.length() * mount.scale());
                pose.scale(mount.scale(), mount.scale(), mount.scale());
                round.render(pose, buffers, light, mount.cut());
                pose.popPose();
            }
        }

        // The flush must happen while the cockpit projection and identity model-view are still
        // set, or the batch would draw with the world's matrices.
        buffers.endBatch();

        RenderSystem.clear(256, Minecraft.ON_OSX);
        // Undoes the model-view push, then reapplies it before the saved projection and sorting go
        // back.
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(saved, savedSort);
    }
}
