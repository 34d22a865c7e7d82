// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.DataLayer: only what Skyfront uses.
package net.minecraft.world.level.chunk;

public class DataLayer {
}
