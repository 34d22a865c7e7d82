/*
 * Reads and writes the link state on a Superb Warfare Monitor stack. Every query first checks
 * isMonitor, so other stacks read as unlinked and are never edited. Reads go through data, which
 * copies the stack's custom data; writes go through edit, which changes a copy and sets it back.
 * link, clear and clearSkyfrontFlag change the tags. unlink, unlinkMatching and unlinkEverywhere
 * clear Monitors held by players, and unlink also releases the drone the player was controlling.
 */
package dev.weltedor.skyfront.compat.sbw;

import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Superb Warfare's Monitor as a Skyfront drone controller. The Monitor is found by its registry id
 * and keeps its link the way Superb Warfare does, in the stack's custom data ({@code Linked},
 * {@code LinkedDrone}); Skyfront adds its own flag so that a Monitor linked to a Skyfront drone is
 * handled here and not by the Monitor's own use. Without Superb Warfare no stack is a Monitor and
 * every call is a no-op.
 */
public final class SbwMonitor {

    /** The Monitor item. */
    private static final ResourceLocation MONITOR =
            ResourceLocation.fromNamespaceAndPath(SbwCompat.MODID, "monitor");

    /** Superb Warfare's own keys: whether it is linked, and the linked drone's UUID ("none" when unlinked). */
    private static final String LINKED = "Linked";
    private static final String LINKED_DRONE = "LinkedDrone";
    private static final String NONE = "none";
    /** Skyfront's flag: the link is to a Skyfront drone. */
    private static final String SKYFRONT = "SkyfrontDrone";

    private SbwMonitor() {
    }

    /** A fresh, unlinked Monitor, or an empty stack when Superb Warfare's Monitor is not registered. */
    public static ItemStack newMonitor() {
        return BuiltInRegistries.ITEM.getOptional(MONITOR).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    public static boolean isMonitor(ItemStack stack) {
        // An empty stack is rejected first. Otherwise the item's registry id must equal the
        // Monitor id, which never matches without Superb Warfare.
        return !stack.isEmpty() && MONITOR.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** A Monitor linked to some drone, Skyfront's or Superb Warfare's own. */
    public static boolean isLinked(ItemStack stack) {
        // A missing LINKED key reads as false, so a Monitor with no custom data counts as
        // unlinked.
        return isMonitor(stack) && data(stack).getBoolean(LINKED);
    }

    /** A Monitor carrying Skyfront's flag. */
    public static boolean isFlaggedAta(ItemStack stack) {
        return isMonitor(stack) && data(stack).getBoolean(SKYFRONT);
    }

    /** A Monitor linked to this very drone. */
    public static boolean isLinkedTo(ItemStack stack, DroneEntity drone) {
        // The drone's UUID is compared with the parsed link, so a missing or unparsable link never
        // matches.
        return isLinked(stack) && drone.getUUID().equals(linkedDrone(stack));
    }

    /** The linked drone's UUID, or null when the Monitor is not linked or holds no UUID. */
    @Nullable
    public static UUID linkedDrone(ItemStack stack) {
        if (!isLinked(stack)) {
            return null;
        }
        String id = data(stack).getString(LINKED_DRONE);
        try {
            // A missing key, NONE and malformed text all give null instead of throwing.
            return id.isEmpty() || NONE.equals(id) ? null : UUID.fromString(id);
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    /** Drops Skyfront's flag, leaving the link itself to Superb Warfare. */
    public static void clearSkyfrontFlag(ItemStack stack) {
        if (isMonitor(stack)) {
            // Only the flag goes; LINKED and LINKED_DRONE stay as they were.
            edit(stack, tag -> tag.remove(SKYFRONT));
        }
    }

    /** Links the Monitor to the drone and flags it for Skyfront. */
    public static void link(ItemStack stack, DroneEntity drone) {
        if (!isMonitor(stack)) {
            return;
        }
        edit(stack, tag -> {
            tag.putBoolean(LINKED, true);
            // The UUID is stored as text, the same form linkedDrone parses back.
            tag.putString(LINKED_DRONE, drone.getStringUUID());
            tag.putBoolean(SKYFRONT, true);
        });
    }

    /**
     * Unlinks the Monitor in the player's hands; a drone the player was flying through it is
     * released.
     */
    public static void unlink(ItemStack stack, Player player) {
        // The linked UUID is read before clear overwrites it with NONE.
        UUID linked = linkedDrone(stack);
        clear(stack);
        // The drone is released only on the server, only if it is loaded in the player's level,
        // and only if this player is the one controlling it.
        if (linked != null && player.level() instanceof ServerLevel level
                && level.getEntity(linked) instanceof DroneEntity drone && drone.isControlledBy(player)) {
            drone.releaseControl(false);
        }
    }

    /** Unlinks every Monitor in the player's inventory that is linked to the drone. */
    public static void unlinkMatching(Player player, DroneEntity drone) {
        Inventory inventory = player.getInventory();
        // Every slot the inventory reports is checked, so Monitors outside the hotbar are unlinked
        // too.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (isLinkedTo(stack, drone)) {
                clear(stack);
            }
        }
    }

    /** Unlinks the drone from every online player's Monitors. */
    public static void unlinkEverywhere(DroneEntity drone) {
        MinecraftServer server = drone.getServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players who are offline at this moment keep their links.
            unlinkMatching(player, drone);
        }
    }

    /** Back to Superb Warfare's unlinked state, without Skyfront's flag. */
    private static void clear(ItemStack stack) {
        if (!isMonitor(stack)) {
            return;
        }
        edit(stack, tag -> {
            // These are the values the read side treats as unlinked: LINKED false and LINKED_DRONE
            // equal to NONE.
            tag.putBoolean(LINKED, false);
            tag.putString(LINKED_DRONE, NONE);
            tag.remove(SKYFRONT);
        });
    }

    /** A copy of the stack's custom data. */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Edits a copy of the custom data and sets it back as a new component. */
    private static void edit(ItemStack stack, Consumer<CompoundTag> change) {
        CompoundTag tag = data(stack);
        change.accept(tag);
        // The change is stored on the stack by setting a new component, not by changing the copied
        // tag in place.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
