// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ColorResolver: only what Skyfront uses.
package net.minecraft.world.level;

@FunctionalInterface public interface ColorResolver {
}
