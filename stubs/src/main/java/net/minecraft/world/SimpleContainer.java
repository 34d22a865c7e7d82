// Stand-in for Minecraft 1.21.1's net.minecraft.world.SimpleContainer: only what Skyfront uses.
package net.minecraft.world;

public class SimpleContainer implements Container {
}
