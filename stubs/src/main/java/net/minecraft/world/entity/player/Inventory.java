// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: only what Skyfront uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Inventory implements Container {
}
