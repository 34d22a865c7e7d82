/*
 * Changes the light map during an explosion flash. While ExplosionGlow reports a flash, the light
 * texture is rebuilt every frame, and each pixel that vanilla writes is passed through
 * ExplosionGlow.lightmap first.
 */
package dev.weltedor.skyfront.drone.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.weltedor.skyfront.client.ExplosionGlow;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class LightTextureFlashMixin {
    @Shadow
    private boolean updateLightTexture;

    /**
     * Vanilla skips the rebuild unless this flag is set. Forcing it on during a flash keeps the
     * changing glow current, and normal updates resume once the flash ends.
     */
    @Inject(method = "updateLightTexture", at = @At("HEAD"))
    private void skyfront$everyFrameInAFlash(final float partialTicks, final CallbackInfo ci) {
        if (ExplosionGlow.flashing()) {
            updateLightTexture = true;
        }
    }

    /**
     * The pixel position (block light, sky light) is kept; only the colour is replaced, chosen
     * from the sky light level and vanilla's colour.
     */
    @Redirect(
            method = "updateLightTexture",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/platform/NativeImage;setPixelRGBA(III)V"))
    private void skyfront$flash(
            final NativeImage pixels, final int blockLight, final int skyLight, final int abgr) {
        pixels.setPixelRGBA(blockLight, skyLight, ExplosionGlow.lightmap(skyLight, abgr));
    }
}
