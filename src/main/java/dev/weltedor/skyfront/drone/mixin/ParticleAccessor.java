/*
 * Mixin interface cast onto a particle so its private colour channels can be read, overwritten and
 * later restored by outside code.
 */
package dev.weltedor.skyfront.drone.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Public access to a particle's colour, age and lifetime. */
@Mixin(Particle.class)
public interface ParticleAccessor {
    @Accessor("rCol") float skyfront$getRed();
    @Accessor("rCol") void skyfront$setRed(float red);
    @Accessor("gCol") float skyfront$getGreen();
    @Accessor("gCol") void skyfront$setGreen(float green);
    @Accessor("bCol") float skyfront$getBlue();
    @Accessor("bCol") void skyfront$setBlue(float blue);
    /**
     * Age and lifetime get getters only, so callers can read a particle's progress but not change
     * it.
     */
    @Accessor("age") int skyfront$getAge();
    @Accessor("lifetime") int skyfront$getLifetime();
}
