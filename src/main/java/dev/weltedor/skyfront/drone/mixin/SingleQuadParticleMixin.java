package dev.weltedor.skyfront.drone.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.weltedor.skyfront.drone.client.render.ThermalParticles;
import dev.weltedor.skyfront.drone.client.render.ThermalShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds heat to individual particles. A hot particle flags itself for the thermal
 * shader by overwriting its own colour (red = marked, green = 0, blue = heat) for
 * the duration of its own draw; the original colour is restored when the draw
 * returns.
 */
@Mixin(SingleQuadParticle.class)
public abstract class SingleQuadParticleMixin implements ThermalParticles.Marked {

    /** Red written for a hot particle that is mottled. */
    @Unique private static final float MOTTLED_RED = 0.9882353F;

    /**
     * The saved colour is meaningful only while skyfront$marked is true.
     */
    @Unique private boolean skyfront$marked;
    @Unique private float skyfront$red, skyfront$green, skyfront$blue;

    @Inject(method = "render", at = @At("HEAD"))
    private void skyfront$markHot(VertexConsumer pBuffer, Camera pRenderInfo, float pPartialTicks,
                                  CallbackInfo ci) {
        // Any leftover mark is restored first, so one draw's mark never carries into the next.
        skyfront$unmark();
        if (!ThermalShaders.active() || ThermalShaders.particle() == null) return;

        ParticleAccessor self = (ParticleAccessor)(Object) this;
        float heat = ThermalParticles.heat((Particle)(Object) this, self.skyfront$getAge(), self.skyfront$getLifetime());
        // Cold particles are not touched at all.
        if (heat <= 0.0F) return;

        // Saved before being overwritten; skyfront$unmark writes these back.
        skyfront$red = self.skyfront$getRed();
        skyfront$green = self.skyfront$getGreen();
        skyfront$blue = self.skyfront$getBlue();
        // Red marks the particle (slightly off full for mottled ones), blue carries
        // its heat.
        self.skyfront$setRed(ThermalParticles.mottled((Particle)(Object) this) ? MOTTLED_RED : 1.0F);
        self.skyfront$setGreen(0.0F);
        // Heat is clamped to at least 0.03 so a faint particle still reads as hot. A heat of 0.01
        // writes 0.03, and 0.5 stays 0.5.
        self.skyfront$setBlue(Math.max(0.03F, heat));
        skyfront$marked = true;
        // Reported only after all three channels are written.
        ThermalParticles.marked(this);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void skyfront$unmarkAfter(VertexConsumer pBuffer, Camera pRenderInfo, float pPartialTicks,
                                      CallbackInfo ci) {
        skyfront$unmark();
    }

    @Override
    public void skyfront$unmark() {
        // This guard means a repeat call, or a call on an unmarked particle, never writes stale
        // saved values.
        if (!skyfront$marked) return;
        ParticleAccessor self = (ParticleAccessor)(Object) this;
        self.skyfront$setRed(skyfront$red);
        self.skyfront$setGreen(skyfront$green);
        self.skyfront$setBlue(skyfront$blue);
        skyfront$marked = false;
    }
}
