// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.lighting.LevelLightEngine: only what Skyfront uses.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
