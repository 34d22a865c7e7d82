// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.HumanoidModel: only what Skyfront uses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/** Poses head, body, arms and legs as the game does for walking, looking and the held-item arm poses. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        // Head pitch is always headPitch here; the game replaces it while the entity is
        // fall-flying or swimming.
        head.yRot = netHeadYaw * (float) (Math.PI / 180.0);
        head.xRot = headPitch * (float) (Math.PI / 180.0);
        body.yRot = 0.0F;
        rightArm.z = 0.0F;
        rightArm.x = -5.0F;
        leftArm.z = 0.0F;
        leftArm.x = 5.0F;
        rightArm.xRot = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        leftArm.xRot = Mth.cos(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftLeg.xRot = Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = 0.005F;
        leftLeg.yRot = -0.005F;
        rightLeg.zRot = 0.005F;
        leftLeg.zRot = -0.005F;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        // Always poses the right arm, then the left, so a later left case such as BOW_AND_ARROW
        // overwrites right-arm rotations. The game chooses the order from the main arm, the hand
        // in use and twoHanded, then applies the attack swing, crouching, idle bobbing and
        // swimming, none of which happen here.
        poseRightArm(entity);
        poseLeftArm(entity);
        hat.copyFrom(head);
    }

    private void poseRightArm(T entity) {
        switch (rightArmPose) {
            case EMPTY -> rightArm.yRot = 0.0F;
            case BLOCK -> {
                rightArm.xRot = rightArm.xRot * 0.5F - 0.9424779F;
                rightArm.yRot = -0.5235988F;
            }
            case ITEM -> {
                rightArm.xRot = rightArm.xRot * 0.5F - (float) (Math.PI / 10);
                rightArm.yRot = 0.0F;
            }
            case THROW_SPEAR -> {
                rightArm.xRot = rightArm.xRot * 0.5F - (float) Math.PI;
                rightArm.yRot = 0.0F;
            }
            case BOW_AND_ARROW -> {
                rightArm.yRot = -0.1F + head.yRot;
                leftArm.yRot = 0.1F + head.yRot + 0.4F;
                rightArm.xRot = (float) (-Math.PI / 2) + head.xRot;
                leftArm.xRot = (float) (-Math.PI / 2) + head.xRot;
            }
            case SPYGLASS -> {
                rightArm.xRot = Mth.clamp(head.xRot - 1.9198622F - (crouching ? (float) (Math.PI / 12) : 0.0F), -2.4F, 3.3F);
                rightArm.yRot = head.yRot - (float) (Math.PI / 12);
            }
            case TOOT_HORN -> {
                rightArm.xRot = Mth.clamp(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                rightArm.yRot = head.yRot - (float) (Math.PI / 6);
            }
            case BRUSH -> {
                rightArm.xRot = rightArm.xRot * 0.5F - (float) (Math.PI / 5);
                rightArm.yRot = 0.0F;
            }
            case CROSSBOW_CHARGE, CROSSBOW_HOLD -> {
                // Both crossbow poses only aim this arm at the head; the game moves both arms, and
                // its charging pose follows the use time.
                rightArm.yRot = -0.3F + head.yRot;
                rightArm.xRot = (float) (-Math.PI / 2) + head.xRot + 0.1F;
            }
            default -> rightArmPose.applyTransform(this, entity, HumanoidArm.RIGHT);
        }
    }

    private void poseLeftArm(T entity) {
        switch (leftArmPose) {
            case EMPTY -> leftArm.yRot = 0.0F;
            case BLOCK -> {
                leftArm.xRot = leftArm.xRot * 0.5F - 0.9424779F;
                leftArm.yRot = 0.5235988F;
            }
            case ITEM -> {
                leftArm.xRot = leftArm.xRot * 0.5F - (float) (Math.PI / 10);
                leftArm.yRot = 0.0F;
            }
            case THROW_SPEAR -> {
                leftArm.xRot = leftArm.xRot * 0.5F - (float) Math.PI;
                leftArm.yRot = 0.0F;
            }
            case BOW_AND_ARROW -> {
                rightArm.yRot = -0.1F + head.yRot - 0.4F;
                leftArm.yRot = 0.1F + head.yRot;
                rightArm.xRot = (float) (-Math.PI / 2) + head.xRot;
                leftArm.xRot = (float) (-Math.PI / 2) + head.xRot;
            }
            case SPYGLASS -> {
                leftArm.xRot = Mth.clamp(head.xRot - 1.9198622F - (crouching ? (float) (Math.PI / 12) : 0.0F), -2.4F, 3.3F);
                leftArm.yRot = head.yRot + (float) (Math.PI / 12);
            }
            case TOOT_HORN -> {
                leftArm.xRot = Mth.clamp(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                leftArm.yRot = head.yRot + (float) (Math.PI / 6);
            }
            case BRUSH -> {
                leftArm.xRot = leftArm.xRot * 0.5F - (float) (Math.PI / 5);
                leftArm.yRot = 0.0F;
            }
            case CROSSBOW_CHARGE, CROSSBOW_HOLD -> {
                leftArm.yRot = 0.3F + head.yRot;
                leftArm.xRot = (float) (-Math.PI / 2) + head.xRot + 0.1F;
            }
            default -> leftArmPose.applyTransform(this, entity, HumanoidArm.LEFT);
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // Parts are drawn at full size here; the game's ageable model scales and shifts them for
        // young entities.
        for (ModelPart part : headParts()) {
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
        for (ModelPart part : bodyParts()) {
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
    }

    /** NeoForge: a pose can be added (enum extension) with an {@link IArmPoseTransformer}. */
    public static enum ArmPose {
        EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false), CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);

        /**
         * Never read: with no isTwoHanded, it cannot affect arm order as it does in the game.
         */
        private final boolean twoHanded;
        @Nullable
        private final IArmPoseTransformer forgeArmPose;

        ArmPose(boolean twoHanded) {
            this(twoHanded, null);
        }

        ArmPose(boolean twoHanded, @Nullable IArmPoseTransformer forgeArmPose) {
            this.twoHanded = twoHanded;
            this.forgeArmPose = forgeArmPose;
        }

        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) {
            if (forgeArmPose != null) {
                forgeArmPose.applyTransform(model, entity, arm);
            }
        }
    }
}
