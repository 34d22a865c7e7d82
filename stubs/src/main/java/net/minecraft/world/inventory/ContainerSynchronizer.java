// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ContainerSynchronizer: only what Skyfront uses.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** How a server menu sends its slots, carried stack and data slots to the player's client menu (the real list type is NonNullList). */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu container, List<ItemStack> items, ItemStack carriedItem, int[] initialData);
    void sendSlotChange(AbstractContainerMenu container, int slot, ItemStack itemStack);
    void sendCarriedChange(AbstractContainerMenu containerMenu, ItemStack stack);
    void sendDataChange(AbstractContainerMenu container, int id, int value);
}
