// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ExplodeParticle: only what Skyfront uses.
package net.minecraft.client.particle;

public class ExplodeParticle extends TextureSheetParticle {
}
