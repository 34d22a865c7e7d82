// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager: only what Skyfront uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

/** The client extensions registered through RegisterClientExtensionsEvent. */
public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new IdentityHashMap<>();

    private ClientExtensionsManager() {
    }
}
