package dev.weltedor.skyfront.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.client.renderer.RebItemRenderer;
import dev.weltedor.skyfront.item.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the REB as carried out front in both hands: in third person in
 * front of the player's body with both arms raised, in first person in place
 * of the vanilla hands, with both arms reaching to its grip.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class RebCarry {

    /** How far the arms are raised for the two-hand carry (degrees). */
    private static final float ARMS_RAISED = 35.0f;

    /**
     * Third-person offset from the player's origin in the body-rotated frame: CARRY_AHEAD forward
     * and CARRY_HEIGHT up (blocks).
     */
    private static final float CARRY_AHEAD = 0.53f;
    private static final float CARRY_HEIGHT = 0.85f;

    /** Where the item sits in first person. */
    private static final float VIEW_X = 0.0f;
    private static final float VIEW_Y = -0.92f;
    private static final float VIEW_Z = -1.05f;

    /** First person: how far the view drops with the equip progress. */
    private static final float VIEW_EQUIP_DROP = 0.8f;

    /** First-person grip and shoulder points of the right arm; the left arm mirrors x. */
    private static final Vector3f GRIP = new Vector3f(0.7f, -0.8f, -1.0f);
    private static final Vector3f SHOULDER = new Vector3f(0.55f, -1.35f, -0.25f);

    private static final float ARM_LENGTH = 1.5f;
    private static final float HAND_X = 0.375f;
    private static final float HAND_Y = 0.75f;

    private RebCarry() {
    }

    /**
     * The main hand is checked first, so if both hands hold a REB the main-hand stack wins.
     * Returns EMPTY when neither hand holds one.
     */
    public static ItemStack carried(LivingEntity holder) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = holder.getItemInHand(hand);
            if (stack.is(ModItems.REB.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Raises both arms forward while the REB is carried. */
    public static void pose(PlayerModel<?> model, LivingEntity player) {
        if (carried(player).isEmpty()) {
            return;
        }
        // 35 degrees raised, following the body's lean
        float arms = -ARMS_RAISED * Mth.DEG_TO_RAD + model.body.xRot * 0.8f;
        // A body xRot of 0.2 puts the arms at about -0.45. Yaw and
        // roll are zeroed to override the swing pose, and the sleeves copy the arms so the outer
        // layer follows.
        model.rightArm.xRot = arms;
        model.leftArm.xRot = arms;
        model.rightArm.yRot = 0.0f;
        model.leftArm.yRot = 0.0f;
        model.rightArm.zRot = 0.0f;
        model.leftArm.zRot = 0.0f;
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        ItemStack stack = carried(player);
        if (stack.isEmpty() || player.isInvisible()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        // Interpolated so the item turns smoothly between ticks. After the 180 - yaw turn, -z is
        // the body's facing, hence the negative CARRY_AHEAD.
        float bodyYaw = Mth.rotLerp(event.getPartialTick(), player.yBodyRotO, player.yBodyRot);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYaw));
        poseStack.translate(0.0f, CARRY_HEIGHT, -CARRY_AHEAD);
        RebItemRenderer.get().drawAt(
                stack, poseStack, event.getMultiBufferSource(), event.getPackedLight());
        poseStack.popPose();
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ItemStack stack = carried(minecraft.player);
        if (stack.isEmpty()) {
            return;
        }

        event.setCanceled(true); // the vanilla hands are replaced for both hands
        // Same preference as carried(): the main hand wins when both hands hold a REB.
        InteractionHand holding = minecraft.player.getMainHandItem().is(ModItems.REB.get())
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        if (event.getHand() != holding) {
            return; // draw only once, for the hand holding the item
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();

        poseStack.pushPose();
        // drop with the equip progress
        poseStack.translate(0.0f, -VIEW_EQUIP_DROP * event.getEquipProgress(), 0.0f);
        // The arms are drawn before the view offset, so only the equip drop moves them together
        // with the item.
        drawArm(minecraft.player, poseStack, buffers, light, false);
        drawArm(minecraft.player, poseStack, buffers, light, true);
        poseStack.translate(VIEW_X, VIEW_Y, VIEW_Z);
        RebItemRenderer.get().drawAt(stack, poseStack, buffers, light);
        poseStack.popPose();
    }

    private static void drawArm(AbstractClientPlayer player, PoseStack poseStack,
                                MultiBufferSource buffers, int light, boolean leftArm) {
        // Invisible players get no arms, though the item is still drawn.
        if (player.isInvisible()) {
            return;
        }
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().<AbstractClientPlayer>getRenderer(player)
                instanceof PlayerRenderer renderer)) {
            return;
        }

        float side = leftArm ? -1.0f : 1.0f;
        // Right arm: run = (0.15, 0.55, -0.75), about (0.16, 0.58, -0.80) once normalized. The
        // left arm negates x.
        Vector3f grip = new Vector3f(GRIP.x * side, GRIP.y, GRIP.z);
        // direction from the shoulder to the grip, along which the arm is laid
        Vector3f run = new Vector3f(
                GRIP.x * side - SHOULDER.x * side,
                GRIP.y - SHOULDER.y,
                GRIP.z - SHOULDER.z).normalize();

        poseStack.pushPose();
        poseStack.translate(grip.x, grip.y, grip.z);
        // Turns the arm model's +y onto run and stretches it by ARM_LENGTH. The hand offset below
        // is applied in the stretched frame, so its y is scaled by 1.5.
        poseStack.mulPose(new Quaternionf().rotationTo(0.0f, 1.0f, 0.0f, run.x, run.y, run.z));
        poseStack.scale(1.0f, ARM_LENGTH, 1.0f);
        float lateral = leftArm ? -HAND_X : HAND_X;
        poseStack.translate(lateral, -HAND_Y, 0.0f);
        if (leftArm) {
            renderer.renderLeftHand(poseStack, buffers, light, player);
        } else {
            renderer.renderRightHand(poseStack, buffers, light, player);
        }
        poseStack.popPose();
    }
}
