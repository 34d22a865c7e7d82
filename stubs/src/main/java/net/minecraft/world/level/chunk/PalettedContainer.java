// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.PalettedContainer: only what Skyfront uses.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
}
