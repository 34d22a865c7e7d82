// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleType: only what Skyfront uses.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
