// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack: only what Skyfront uses.
package net.minecraft.world.item;

public final class ItemStack {
}
