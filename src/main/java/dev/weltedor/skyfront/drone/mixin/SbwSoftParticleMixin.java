/*
 * Switches to the thermal particle shader after the targeted soft translucent particle render
 * types finish their begin setup. @Pseudo, remap = false and require = 0 let this load and do
 * nothing when the target classes are not present at runtime.
 */
package dev.weltedor.skyfront.drone.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import dev.weltedor.skyfront.drone.client.render.ThermalShaders;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses the thermal particle shader for Superb Warfare's soft translucent particles while thermal is active. */
@Pseudo
@Mixin(targets = {
        "com.atsuishio.superbwarfare.client.renderer.ModParticleRenderTypes$PARTICLE_SHEET_SOFT_TRANSLUCENT$1",
        "com.atsuishio.superbwarfare.client.renderer.ModParticleRenderTypes$1"
}, remap = false)
public class SbwSoftParticleMixin {
    // Injected at RETURN so it overrides the shader that begin set. When thermal is off, or
    // ThermalShaders.particle() returns null, the shader chosen by begin stays.
    @Inject(method = "begin", at = @At("RETURN"), require = 0)
    private void skyfront$thermal(final Tesselator tesselator, final TextureManager textures,
            final CallbackInfoReturnable<BufferBuilder> cir) {
        // The shader is held in a local so the supplier lambda hands back that same instance.
        ShaderInstance thermal = ThermalShaders.active() ? ThermalShaders.particle() : null;
        if (thermal != null) RenderSystem.setShader(() -> thermal);
    }
}
