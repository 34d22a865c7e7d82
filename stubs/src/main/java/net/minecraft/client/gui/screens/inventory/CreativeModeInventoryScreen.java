// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what Skyfront uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
}
