// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biomes: only what Skyfront uses.
package net.minecraft.world.level.biome;

public abstract class Biomes {
}
