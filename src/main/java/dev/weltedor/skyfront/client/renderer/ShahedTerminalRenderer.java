/*
 * Draws the terminal block entity from a GLB model looked up through DroneRenderer each frame, and
 * skips drawing while that lookup returns null. The model is turned about the block's vertical
 * centre line by the angle frontToward gives for the block state's FACING.
 */
package dev.weltedor.skyfront.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.block.ShahedTerminalBlock;
import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.render.DroneRenderer;
import dev.weltedor.skyfront.drone.client.render.GlbModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders the terminal's GLB model, turned about the block's centre to the
 * way the terminal faces.
 */
@OnlyIn(Dist.CLIENT)
public class ShahedTerminalRenderer implements BlockEntityRenderer<ShahedTerminalBlockEntity> {

    public static final ResourceLocation MODEL = DroneMod.id("models/block/shahed_terminal.glb");

    public ShahedTerminalRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(ShahedTerminalBlockEntity terminal, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        GlbModel glb = DroneRenderer.model(MODEL);
        if (glb == null) {
            return; // model not available
        }

        Direction facing = terminal.getBlockState().getValue(ShahedTerminalBlock.FACING);

        // Push and pop keep this rotation from leaking into whatever is drawn next with the same
        // stack.
        pose.pushPose();
        // Moving to the block centre before rotating, and back after, turns the model in place
        // instead of swinging it around the block's corner.
        pose.translate(0.5F, 0F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(frontToward(facing)));
        pose.translate(-0.5F, 0F, -0.5F);
        glb.render(pose, buffers, light, overlay, 0F);
        pose.popPose();
    }

    /**
     * The Y rotation, in degrees, that turns the model's front toward
     * {@code facing}.
     */
    static float frontToward(Direction facing) {
        // For example, SOUTH (yaw 0) gives -90, NORTH (yaw 180) gives -270, and EAST (yaw 270)
        // gives -360.
        return -facing.toYRot() - 90F;
    }

    @Override
    public AABB getRenderBoundingBox(ShahedTerminalBlockEntity terminal) {
        // The unit cube at the block is raised 0.75 at the top, to 1.75 blocks high, so the
        // model's upper part still counts as in view.
        return new AABB(terminal.getBlockPos()).expandTowards(0, 0.75, 0);
    }
}
