// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.ItemContainerContents: only what Skyfront uses.
package net.minecraft.world.item.component;

public final class ItemContainerContents {
}
