// Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.Capabilities: only what Skyfront uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Capabilities {
    private Capabilities() {}

    public static final class EnergyStorage {
        /**
         * Only the item form exists; NeoForge also has BLOCK and ENTITY.
         */
        public static final ItemCapability<IEnergyStorage, Void> ITEM = ItemCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class);

        private EnergyStorage() {}
    }
}
