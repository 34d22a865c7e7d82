package dev.weltedor.skyfront.reb;

import dev.weltedor.skyfront.entity.RebEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The REB's control screen: a single pack-sized battery slot, the player inventory, and
 * buttons for the on/off switch and the mode selection. On the server the battery slot
 * reads and writes straight through to the reb's battery.
 */
public class RebMenu extends AbstractContainerMenu {

    /** Position of the battery slot in the screen. */
    public static final int BATTERY_SLOT_X = 13;
    public static final int BATTERY_SLOT_Y = 26;

    /** Position of the player inventory's top-left slot. */
    public static final int INV_START_X = 8;
    public static final int INV_START_Y = 122;

    /** Row of the hotbar. */
    public static final int HOTBAR_Y = 180;

    /**
     * This is a squared distance, so the reach is 8 blocks.
     */
    private static final double REACH_SQR = 64;

    /** The controlled reb, or {@code null} if it could not be found. */
    private final @Nullable RebEntity reb;
    private final Container battery;
    private final boolean client;

    // Values synced from the server through the data slots, read on the client.
    private int syncedEnabled;
    /**
     * This value is shown until the first data-slot sync arrives.
     */
    private int syncedMode = RebMode.NORMAL.ordinal();

    /** Client-side factory, wired up through the menu type registry. */
    public static RebMenu fromNetwork(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        Entity entity = inventory.player.level().getEntity(buf.readVarInt());
        return new RebMenu(containerId, inventory, entity instanceof RebEntity reb ? reb : null);
    }

    public RebMenu(int containerId, Inventory inventory, @Nullable RebEntity reb) {
        super(RebRegistries.REB_MENU.get(), containerId);
        this.reb = reb;
        this.client = inventory.player.level().isClientSide;

        // The client and a menu without a reb get a local one-slot container. Only the server
        // writes through to the entity; the client copy is filled by slot sync.
        this.battery = client || reb == null ? new SimpleContainer(1) : new BatterySlot(reb);
        addSlot(new Slot(battery, 0, BATTERY_SLOT_X, BATTERY_SLOT_Y) {
            @Override
            public boolean mayPlace(@NotNull ItemStack stack) {
                return RebBatteries.fits(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // Menu slots 1..27 map to player inventory indices 9..35 and slots 28..36 map to the
        // hotbar indices 0..8. quickMoveStack relies on slot 0 being the battery.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_START_X + col * 18, INV_START_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INV_START_X + col * 18, HOTBAR_Y));
        }

        // get() runs on the server when the menu broadcasts changes. set() stores what the client
        // receives. 1 means enabled and 0 means disabled or no reb.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return reb != null && reb.isEnabled() ? 1 : 0;
            }

            @Override
            public void set(int value) {
                syncedEnabled = value;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return reb != null ? reb.mode().ordinal() : RebMode.NORMAL.ordinal();
            }

            @Override
            public void set(int value) {
                syncedMode = value;
            }
        });
    }

    public ItemStack batteryStack() {
        return battery.getItem(0);
    }

    public boolean isRebEnabled() {
        // On the client only the synced copy is meaningful. On the server the entity is read
        // directly.
        return client ? syncedEnabled == 1 : reb != null && reb.isEnabled();
    }

    public RebMode rebMode() {
        return client ? RebMode.byIndex(syncedMode) : reb != null ? reb.mode() : RebMode.NORMAL;
    }

    /**
     * Button ids double as opcodes: 0 switches the reb, 1..3 select its {@link RebMode}.
     */
    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        // Client-side calls return false. The action only takes effect when the server handles the
        // button.
        if (reb == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (id == 0) {
            reb.toggle(serverPlayer);
            return true;
        }
        // Ids 1..3 map to ordinals 0..2. Ids above the mode count, and negative ids, return false.
        if (id >= 1 && id <= RebMode.values().length) {
            reb.setMode(RebMode.byIndex(id - 1));
            return true;
        }
        return false;
    }

    /** Standard quick-move: the battery slot and the player inventory feed each other. */
    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack moved = slot.getItem();
        ItemStack result = moved.copy();
        if (index == 0) {
            // The battery goes to the inventory. Because of the reverse flag, it fills from the
            // hotbar end first.
            if (!moveItemStackTo(moved, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(moved, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (moved.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The screen closes once the reb is removed or more than 8 blocks away. A menu opened
        // without a reb is never valid.
        return reb != null && !reb.isRemoved() && player.distanceToSqr(reb) <= REACH_SQR;
    }

    /**
     * Exposes the entity's single battery directly, so the contents are neither copied
     * nor lost.
     */
    private static final class BatterySlot implements Container {

        private final RebEntity reb;

        BatterySlot(RebEntity reb) {
            this.reb = reb;
        }

        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return reb.battery().isEmpty();
        }

        @Override
        public @NotNull ItemStack getItem(int slot) {
            return slot == 0 ? reb.battery() : ItemStack.EMPTY;
        }

        @Override
        public @NotNull ItemStack removeItem(int slot, int amount) {
            // Pack-sized slots are all-or-nothing: there is no "half a battery" to give.
            return slot == 0 && amount > 0 ? removeItemNoUpdate(slot) : ItemStack.EMPTY;
        }

        @Override
        public @NotNull ItemStack removeItemNoUpdate(int slot) {
            if (slot != 0) {
                return ItemStack.EMPTY;
            }
            // The entity's own stack is handed out before the slot is cleared.
            ItemStack taken = reb.battery();
            reb.setBattery(ItemStack.EMPTY);
            return taken;
        }

        @Override
        public void setItem(int slot, @NotNull ItemStack stack) {
            if (slot == 0) {
                reb.setBattery(stack);
            }
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /**
         * This is left empty because every write already goes through setBattery on the entity.
         */
        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(@NotNull Player player) {
            return !reb.isRemoved() && player.distanceToSqr(reb) <= REACH_SQR;
        }

        @Override
        public void clearContent() {
            reb.setBattery(ItemStack.EMPTY);
        }
    }
}
