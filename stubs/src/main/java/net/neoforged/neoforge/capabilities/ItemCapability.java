// Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.ItemCapability: only what Skyfront uses.
package net.neoforged.neoforge.capabilities;

public final class ItemCapability<T, C> {
}
