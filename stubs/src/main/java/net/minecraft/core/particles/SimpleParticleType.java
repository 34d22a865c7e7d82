// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.SimpleParticleType: only what Skyfront uses.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
