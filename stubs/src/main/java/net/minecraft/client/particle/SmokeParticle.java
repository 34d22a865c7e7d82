// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.SmokeParticle: only what Skyfront uses.
package net.minecraft.client.particle;

public class SmokeParticle extends TextureSheetParticle {
}
