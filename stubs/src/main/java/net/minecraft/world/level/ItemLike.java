// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ItemLike: only what Skyfront uses.
package net.minecraft.world.level;

public interface ItemLike {
}
