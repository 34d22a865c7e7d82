// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu: only what Skyfront uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Slots and data slots of an open container. On the server, {@link #broadcastChanges()} sends what changed
 * through the {@link ContainerSynchronizer} the player set; the client menu receives it through
 * {@link #setItem}, {@link #setData}, {@link #initializeContents} and {@link #setCarried}.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    @Nullable private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot intValue) {
        dataSlots.add(intValue);
        remoteDataSlots.add(0);
        return intValue;
    }

    public Slot getSlot(int slotId) { return slots.get(slotId); }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = getCarried().copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, new ArrayList<>(remoteSlots), remoteCarried.copy(), data);
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            // lastSlots is only recorded here; the real menu also tells its container listeners
            // about the changed slot.
            if (!ItemStack.matches(lastSlots.get(i), stack)) lastSlots.set(i, stack.copy());
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
            }
        }
        if (!ItemStack.matches(getCarried(), remoteCarried)) {
            remoteCarried = getCarried().copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            dataSlot.checkAndClearUpdateFlag();
            int value = dataSlot.get();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    public boolean clickMenuButton(Player player, int id) { return false; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** A click on a slot (or outside, {@link #SLOT_CLICKED_OUTSIDE}): pick up / put down, shift-move or throw. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only these three click types are handled; the real menu also handles SWAP, CLONE,
        // PICKUP_ALL and QUICK_CRAFT drags and wraps each click in a crash report.
        if (clickType == ClickType.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!getCarried().isEmpty()) {
                    if (primary) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            ItemStack held = getCarried();
            // The real menu first lets the carried or slotted item override the click, as bundles
            // do; this stub goes straight to pick up and put down.
            if (inSlot.isEmpty()) {
                if (!held.isEmpty()) setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
            } else if (slot.mayPickup(player)) {
                if (held.isEmpty()) {
                    Optional<ItemStack> taken = slot.tryRemove(primary ? inSlot.getCount() : (inSlot.getCount() + 1) / 2, Integer.MAX_VALUE, player);
                    taken.ifPresent(stack -> {
                        setCarried(stack);
                        slot.onTake(player, stack);
                    });
                } else if (slot.mayPlace(held)) {
                    if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                        setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                    } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                        setCarried(inSlot);
                        slot.setByPlayer(held);
                    }
                } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player);
                    taken.ifPresent(stack -> {
                        held.grow(stack.getCount());
                        slot.onTake(player, stack);
                    });
                }
            }
            slot.setChanged();
        } else if (clickType == ClickType.THROW && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            player.drop(thrown, true);
        }
    }

    /** The menu closes: the server puts the carried stack back into the inventory (or drops it). */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !getCarried().isEmpty()) {
            // Whether the player has disconnected is not checked here; the real menu drops the
            // stack for a disconnected player and otherwise places it back into the inventory.
            if (player.isAlive() && !player.getInventory().add(getCarried())) player.drop(getCarried(), false);
            else if (!player.isAlive()) player.drop(getCarried(), false);
            setCarried(ItemStack.EMPTY);
        }
    }

    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void setData(int id, int data) { dataSlots.get(id).set(data); }

    public void setCarried(ItemStack stack) { this.carried = stack; }
    public ItemStack getCarried() { return carried; }
    public int getStateId() { return stateId; }
    public int incrementStateId() { stateId = stateId + 1 & 32767; return stateId; }

    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int total = there.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(there);
                    if (total <= max) {
                        stack.setCount(0);
                        there.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (there.getCount() < max) {
                        stack.shrink(max - there.getCount());
                        there.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
