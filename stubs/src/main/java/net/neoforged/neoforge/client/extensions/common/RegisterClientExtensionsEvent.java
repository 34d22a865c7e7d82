// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fills the table IClientItemExtensions.of reads. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public RegisterClientExtensionsEvent() {
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ClientExtensionsManager.ITEMS.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for " + item);
            }
        }
    }
}
