// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items: only what Skyfront uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * AIR is a plain Item here, not Minecraft's AirItem tied to the air block.
 */
public class Items {
    /** What an empty stack holds. */
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, "air", new Item(new Item.Properties()));
}
