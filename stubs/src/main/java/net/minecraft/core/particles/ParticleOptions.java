// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleOptions: only what Skyfront uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
