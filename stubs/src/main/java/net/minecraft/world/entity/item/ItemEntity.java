// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.item.ItemEntity: only what Skyfront uses.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
}
