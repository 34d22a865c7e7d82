// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: only what Skyfront uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int index) { return index >= 0 && index < SELECTION_SIZE; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin) && destination.isStackable()
                && destination.getCount() < getMaxStackSize(destination);
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    /** Puts as much of {@code stack} as fits (merging first, then free slots), shrinking it; true when some of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Damaged stacks go through this same merge loop here, while the real add puts them whole
        // into a free slot; filled slots also get no pop time here.
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) break;
            ItemStack there = getItem(slot);
            if (there.isEmpty()) {
                int n = Math.min(stack.getCount(), getMaxStackSize(stack));
                setItem(slot, stack.copyWithCount(n));
                stack.shrink(n);
            } else {
                int n = Math.min(stack.getCount(), getMaxStackSize(there) - there.getCount());
                there.grow(n);
                stack.shrink(n);
            }
        }
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private List<ItemStack> compartmentOf(int[] index) {
        for (List<ItemStack> list : compartments) {
            if (index[0] < list.size()) return list;
            index[0] -= list.size();
        }
        return null;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] i = {slot};
        // A negative slot gives EMPTY in this stub; the real getItem would index a compartment
        // with it and throw.
        List<ItemStack> list = slot < 0 ? null : compartmentOf(i);
        return list == null ? ItemStack.EMPTY : list.get(i[0]);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] i = {slot};
        List<ItemStack> list = compartmentOf(i);
        return list != null && !list.get(i[0]).isEmpty() ? list.get(i[0]).split(amount) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] i = {slot};
        List<ItemStack> list = compartmentOf(i);
        if (list == null || list.get(i[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack stack = list.get(i[0]);
        list.set(i[0], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] i = {slot};
        List<ItemStack> list = compartmentOf(i);
        if (list != null) list.set(i[0], stack);
    }

    /**
     * The body is empty here; the real Inventory counts each change in timesChanged.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0; }

    @Override
    public void clearContent() {
        for (List<ItemStack> list : compartments) Collections.fill(list, ItemStack.EMPTY);
    }
}
