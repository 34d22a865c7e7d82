// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.SingleQuadParticle: only what Skyfront uses.
package net.minecraft.client.particle;

public abstract class SingleQuadParticle extends Particle {
}
