// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.InventoryMenu: only what Skyfront uses.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu, with the real slot numbers: 0-4 crafting (a plain grid here, no recipes), 5-8 armor, 9-35 main, 36-44 hotbar, 45 offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int INV_SLOT_START = 9, INV_SLOT_END = 36, USE_ROW_SLOT_START = 36, USE_ROW_SLOT_END = 45;
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.active = active;
        this.owner = owner;
        SimpleContainer crafting = new SimpleContainer(5);
        addSlot(new Slot(crafting, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(crafting, 1 + i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        // Plain Slots here, taking any item, where Minecraft's armor slots take only gear for that
        // body part.
        for (int i = 0; i < 4; i++) addSlot(new Slot(playerInventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        addSlot(new Slot(playerInventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack moved = slot.getItem();
        ItemStack result = moved.copy();
        // Unlike Minecraft, shift-click never routes gear into the armor or offhand slots, and
        // onTake is not called.
        boolean ok = index >= INV_SLOT_START && index < INV_SLOT_END ? moveItemStackTo(moved, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false)
                : index >= USE_ROW_SLOT_START && index < USE_ROW_SLOT_END ? moveItemStackTo(moved, INV_SLOT_START, INV_SLOT_END, false)
                : moveItemStackTo(moved, INV_SLOT_START, USE_ROW_SLOT_END, false);
        if (!ok) return ItemStack.EMPTY;
        if (moved.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) { return true; }
}
