/*
 * Runs after the vanilla player model animation, so these arm rotations replace what vanilla set
 * for the current frame.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.client.RebCarry;
import dev.weltedor.skyfront.detector.client.DetectorArmPose;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the arms after vanilla's {@code setupAnim}: raises a held metal detector
 * and applies the {@link RebCarry} carry pose.
 */
@Mixin(value = PlayerModel.class, priority = 1500)
public class PlayerModelDetectorMixin {

    /**
     * At TAIL, the angles vanilla just computed are already in place, so the calls below overwrite
     * them instead of being overwritten.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void skyfront$holdDetector(LivingEntity entity, float walk, float walkAmount,
                                       float bob, float netHeadYaw, float headPitch,
                                       CallbackInfo ci) {
        // The double cast is needed because the mixin class is not statically a PlayerModel.
        DetectorArmPose.holdUp((PlayerModel<?>)(Object) this, entity);
        // The carry pose runs second, so where both touch the same parts, its rotations win.
        RebCarry.pose((PlayerModel<?>)(Object) this, entity);
    }
}
