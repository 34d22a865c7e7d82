// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.PalettedContainerRO: only what Skyfront uses.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
}
