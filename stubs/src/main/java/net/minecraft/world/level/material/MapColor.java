// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.MapColor: only what Skyfront uses.
package net.minecraft.world.level.material;

public class MapColor {
}
