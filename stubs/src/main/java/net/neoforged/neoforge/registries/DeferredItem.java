// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredItem: only what Skyfront uses.
package net.neoforged.neoforge.registries;

public class DeferredItem<T extends net.minecraft.world.item.Item> extends DeferredHolder<net.minecraft.world.item.Item, T> implements net.minecraft.world.level.ItemLike {
}
