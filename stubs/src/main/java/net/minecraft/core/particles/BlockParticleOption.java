// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.BlockParticleOption: only what Skyfront uses.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
