// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleProvider: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
}
