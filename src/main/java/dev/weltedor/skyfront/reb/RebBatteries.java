package dev.weltedor.skyfront.reb;

import dev.weltedor.skyfront.compat.sbw.SbwCompat;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Battery handling for {@link dev.weltedor.skyfront.entity.RebEntity}. The REB spends
 * the energy inside an item battery pack seated in its battery slot.
 *
 * <p>Only SuperbWarfare's battery packs are accepted.
 */
public final class RebBatteries {

    /**
     * Packs are matched by registry id rather than by item class. The set is immutable.
     */
    private static final Set<ResourceLocation> PACKS = Set.of(
            ResourceLocation.fromNamespaceAndPath(SbwCompat.MODID, "small_battery_pack"),
            ResourceLocation.fromNamespaceAndPath(SbwCompat.MODID, "medium_battery_pack"),
            ResourceLocation.fromNamespaceAndPath(SbwCompat.MODID, "large_battery_pack"));

    private RebBatteries() {}

    /** Whether {@code stack} is an item the reb slot will accept. */
    public static boolean fits(ItemStack stack) {
        // Empty is checked first, so an empty stack is rejected before its item key is looked up.
        return !stack.isEmpty() && PACKS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static @Nullable IEnergyStorage storage(ItemStack stack) {
        // An empty stack yields null, so callers treat it like an item without an energy
        // capability.
        return stack.isEmpty() ? null : stack.getCapability(Capabilities.EnergyStorage.ITEM);
    }

    /** Stored energy in FE, {@code 0} if the stack is empty or has no energy capability. */
    public static int energy(ItemStack stack) {
        IEnergyStorage storage = storage(stack);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    /** Maximum energy in FE, {@code 0} if the stack has no energy capability. */
    public static int capacity(ItemStack stack) {
        IEnergyStorage storage = storage(stack);
        return storage == null ? 0 : storage.getMaxEnergyStored();
    }

    /** Burns {@code amount} FE from the pack. Returns {@code false} once it is empty. */
    public static boolean drain(ItemStack stack, int amount) {
        IEnergyStorage storage = storage(stack);
        // Returns true whenever any energy was stored before the call, even if less than amount
        // was available. The extraction is real, not simulated.
        if (storage == null || storage.getEnergyStored() <= 0) {
            return false;
        }
        storage.extractEnergy(amount, false);
        return true;
    }
}
