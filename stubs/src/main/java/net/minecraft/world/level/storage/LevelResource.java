// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.LevelResource: only what Skyfront uses.
package net.minecraft.world.level.storage;

public class LevelResource {
}
