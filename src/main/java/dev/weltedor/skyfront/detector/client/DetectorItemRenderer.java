package dev.weltedor.skyfront.detector.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.render.DroneRenderer;
import dev.weltedor.skyfront.drone.client.render.GlbModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The detector in hand: the GLB model, tipped in while the button is pressed,
 * with the holding arm in first person and the feed's picture drawn over the
 * screen and panel.
 */
@OnlyIn(Dist.CLIENT)
public class DetectorItemRenderer extends BlockEntityWithoutLevelRenderer {

	/** The held model. */
	public static final ResourceLocation MODEL =
		DroneMod.id("models/entity/drone_detector.glb");

	/** The screen quad, in the model's units. */
	private static final float SCREEN_X0 = 0.296875f;
	private static final float SCREEN_X1 = 0.665625f;
	private static final float SCREEN_Y0 = 0.03125f;
	private static final float SCREEN_Y1 = 0.325f;
	private static final float SCREEN_Z = 0.595250f;

	/** The panel quad below the screen, set just in front of the model face. */
	private static final float PANEL_X0 = 0.396875f;
	private static final float PANEL_X1 = 0.565625f;
	private static final float PANEL_Y0 = 0.634375f;
	private static final float PANEL_Y1 = 0.703125f;
	private static final float PANEL_Z = 0.59993750f;

	/** Whether the current draw is the local player's held item. */
	static boolean drawingLocalPlayer;

	/** How far the model is pushed in and tipped while pressed, in the model's
	 *  units and degrees, and the points the press and the arm pivot on. */
	private static final float PRESS_PUSH = 0.0375f;
	private static final float PRESS_TIP = 5.0f;
	private static final float GRIP_X = 0.65625f;
	private static final float GRIP_Y = 0.28125f;
	private static final float GRIP_Z = 0.375f;
	private static final float CASE_MIDDLE_X = 0.48125f;

	public DetectorItemRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
			Minecraft.getInstance().getEntityModels());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
		MultiBufferSource buffers, int light, int overlay) {
		GlbModel model = DroneRenderer.model(MODEL);
		// The model may not be loaded yet; until it is, nothing is drawn, not even the arm or the
		// picture.
		if (model == null) return;

		// Everything below shares one pushed pose, so the press moves the model, arm and picture
		// together and none of it leaks to the caller.
		pose.pushPose();

		// The press shows in first person, and for the local player's own
		// item anywhere but the GUI.
		if (ctx.firstPerson() || (drawingLocalPlayer && ctx != ItemDisplayContext.GUI))
			press(pose, DetectorClient.pressDepth());

		model.render(pose, buffers, light, overlay, 0f);
		if (ctx.firstPerson()) {
			drawHoldingArm(pose, buffers, light,
				ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
		}
		if (showsPicture(ctx)) drawScreen(pose, buffers);

		pose.popPose();
	}

	/** The press: a tip about the case's middle plus a small push in, eased
	 *  with smoothstep. */
	private static void press(PoseStack pose, float depth) {
		// Zero or negative depth leaves the pose untouched.
		if (depth <= 0f) return;
		// Smoothstep eases both ends, e.g. 0.25 becomes 0.0625 * 2.5 = 0.15625 and 0.5 stays 0.5.
		depth = depth * depth * (3f - 2f * depth);
		// Tip about a pivot: move there, rotate, move back. The push rides on the return move, so
		// it runs along the tipped Z axis.
		pose.translate(CASE_MIDDLE_X, GRIP_Z, GRIP_Z);
		pose.mulPose(Axis.XP.rotationDegrees(-PRESS_TIP * depth));
		pose.translate(-CASE_MIDDLE_X, -GRIP_Z, -GRIP_Z - PRESS_PUSH * depth);
	}

	// ---- the holding arm ---------------------------------------------------
	/** The direction the arm runs from the grip, for the right hand. */
	private static final Vector3f ARM_RUN =
		new Vector3f(-0.72f, 0.72f, -0.15f).normalize();
	/** The arm's scale across and along its length. */
	private static final float ARM_THICKNESS = 1.35f;
	private static final float ARM_LENGTH = 1.6f;
	/** The offset from the arm model's origin to the hand. */
	private static final float HAND_X = 0.375f;
	private static final float HAND_Y = 0.75f;

	private static void drawHoldingArm(PoseStack pose, MultiBufferSource buffers, int light,
		boolean left) {
		Minecraft mc = Minecraft.getInstance();
		// There is no arm without a local player, and none when the player is invisible.
		if (mc.player == null || mc.player.isInvisible()) return;
		// A player renderer of another type has no hand methods to call, so the arm is skipped.
		if (!(mc.getEntityRenderDispatcher().getRenderer(mc.player)
				instanceof PlayerRenderer player)) return;

		// The player's arm, placed on the grip and turned along ARM_RUN;
		// mirrored across the case's middle for the left hand.
		Vector3f run = new Vector3f(left ? -ARM_RUN.x : ARM_RUN.x, ARM_RUN.y, ARM_RUN.z);
		pose.pushPose();
		// Left grip X is CASE_MIDDLE_X - (GRIP_X - CASE_MIDDLE_X): 0.48125 - 0.175 = 0.30625.
		pose.translate(left ? CASE_MIDDLE_X - (GRIP_X - CASE_MIDDLE_X) : GRIP_X,
			GRIP_Y, GRIP_Z);
		// Turns the arm model's length axis (+Y) onto the run direction.
		pose.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, run.x, run.y, run.z));
		// Scaling comes before the hand offset, so HAND_X and HAND_Y are in scaled arm units.
		pose.scale(ARM_THICKNESS, ARM_LENGTH, ARM_THICKNESS);
		// Move the hand onto the grip.
		pose.translate(left ? -HAND_X : HAND_X, -HAND_Y, 0f);
		if (left) player.renderLeftHand(pose, buffers, light, mc.player);
		else player.renderRightHand(pose, buffers, light, mc.player);
		pose.popPose();
	}

	private static boolean showsPicture(ItemDisplayContext ctx) {
		// The picture needs both a feed picture and the detector held.
		if (!FeedRenderer.hasPicture() || !DetectorClient.holding()) return false;
		if (ctx.firstPerson()) return true;
		// In third person only the local player's own hands show it; other players' detectors
		// never do.
		if (drawingLocalPlayer) {
			return ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		}
		return false;
	}

	/**
	 * Built once, when the class loads.
	 */
	private static final RenderType SCREEN = screenType("skyfront_detector_screen",
		FeedRenderer.TEXTURE);
	private static final RenderType PANEL = screenType("skyfront_detector_panel",
		FeedRenderer.PANEL_TEXTURE);

	/**
	 * TextureStateShard(texture, true, false) is blurred with no mipmaps. With POSITION_TEX and no
	 * lightmap, the picture ignores world light.
	 */
	private static RenderType screenType(String name, ResourceLocation texture) {
		// An opaque, unlit, textured quad.
		return RenderType.create(name, DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS,
			256, RenderType.CompositeState.builder()
				.setShaderState(RenderStateShard.POSITION_TEX_SHADER)
				.setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
				.setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
				.setLightmapState(RenderStateShard.NO_LIGHTMAP)
				.setCullState(RenderStateShard.CULL)
				.createCompositeState(false));
	}

	private static void drawScreen(PoseStack pose, MultiBufferSource buffers) {
		Matrix4f m = pose.last().pose();
		// Uses the same pose as the model, so the quads follow the press.
		quad(buffers.getBuffer(SCREEN), m, SCREEN_X0, SCREEN_Y0, SCREEN_X1, SCREEN_Y1, SCREEN_Z);
		quad(buffers.getBuffer(PANEL), m, PANEL_X0, PANEL_Y0, PANEL_X1, PANEL_Y1, PANEL_Z);
	}

	private static void quad(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
		float z) {
		// With culling on, this vertex order decides which side is seen. UV (0,0) lands on the
		// (x0, y0) corner.
		c.addVertex(m, x0, y0, z).setUv(0f, 0f);
		c.addVertex(m, x1, y0, z).setUv(1f, 0f);
		c.addVertex(m, x1, y1, z).setUv(1f, 1f);
		c.addVertex(m, x0, y1, z).setUv(0f, 1f);
	}

}
