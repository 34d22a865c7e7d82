package dev.weltedor.skyfront.detector.client;

import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * The pose a player holds the detector in: an {@link EnumProxy} arm pose plus
 * an {@link IArmPoseTransformer} that raises the holding arm.
 */
@OnlyIn(Dist.CLIENT)
public final class DetectorArmPose {
    /** Pitch the arm is held at, in degrees: forward and raised, the binocular stance. */
    private static final float RAISED = 75.0F;

    /** How much of the head's sweep the arm follows. */
    private static final float FOLLOW = 0.35F;

    /**
     * The transformer passed here is what raises the arm; the model calls it with the arm being
     * posed.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> POSE = new EnumProxy<>(
            HumanoidModel.ArmPose.class,
            false,
            (IArmPoseTransformer) DetectorArmPose::apply);

    private DetectorArmPose() {}

    /**
     * Raise whichever arm (or both) is holding the detector and mirror the
     * result onto its sleeve.
     */
    public static void holdUp(final PlayerModel<?> model, final LivingEntity entity) {
        // Both hands are checked, so a detector in each hand raises both arms.
        for (final InteractionHand hand : InteractionHand.values()) {
            if (entity.getItemInHand(hand).is(DroneItems.DRONE_DETECTOR.get())) {
                // The off hand maps to the arm opposite the main arm, so left-handed players raise
                // the correct side.
                final HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                        ? entity.getMainArm() : entity.getMainArm().getOpposite();

                apply(model, entity, arm);

                // The sleeve must copy after apply(). Copied earlier, it would keep the arm's old
                // pose.
                if (arm == HumanoidArm.RIGHT) {
                    model.rightSleeve.copyFrom(model.rightArm);
                } else {
                    model.leftSleeve.copyFrom(model.leftArm);
                }
            }
        }
    }

    private static void apply(final HumanoidModel<?> model, final LivingEntity entity, final HumanoidArm arm) {
        final ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;

        part.xRot = Mth.clamp(-RAISED * Mth.DEG_TO_RAD + model.head.xRot * FOLLOW, -Mth.PI, 0.3F);
        // The arm takes 35% of the head's yaw plus 0.1 rad per side. Example: head yRot 1.0 gives
        // 0.25 for the right arm and 0.45 for the left.
        part.yRot = model.head.yRot * FOLLOW + (arm == HumanoidArm.RIGHT ? -0.1F : 0.1F);
        part.zRot = 0.0F;
    }
}
