// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what Skyfront uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Only tested with instanceof here; the creative menu itself is not stood in. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private CreativeModeInventoryScreen(Player player) {
        // The game's screen uses its own item-picker menu, not the player's inventoryMenu.
        super(player.inventoryMenu, player.getInventory(), Component.empty());
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }
}
