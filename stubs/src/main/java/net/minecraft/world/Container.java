// Stand-in for Minecraft 1.21.1's net.minecraft.world.Container: only what Skyfront uses.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    default int getMaxStackSize() { return DEFAULT_MAX_STACK_SIZE; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();
}
