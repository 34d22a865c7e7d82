// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.Heightmap: only what Skyfront uses.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
