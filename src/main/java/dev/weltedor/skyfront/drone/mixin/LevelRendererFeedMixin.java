/*
 * Forwards each client-side block change that the level renderer is told about to the detector
 * client, passing on only the position.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.detector.client.DetectorClient;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class LevelRendererFeedMixin {

    /**
     * Injecting at HEAD hands the position to the detector before vanilla handles the change. The
     * block states and flags are received but not used.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void skyfront$feedBlockChanged(BlockGetter level, BlockPos pos,
                                           BlockState oldState, BlockState newState,
                                           int flags, CallbackInfo ci) {
        DetectorClient.blockChanged(pos);
    }
}
