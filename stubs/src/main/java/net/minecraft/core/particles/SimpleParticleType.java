// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.SimpleParticleType: only what Skyfront uses.
package net.minecraft.core.particles;

/** A particle type that is its own options (no parameters); public constructor as NeoForge makes it. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override
    public SimpleParticleType getType() { return this; }
}
