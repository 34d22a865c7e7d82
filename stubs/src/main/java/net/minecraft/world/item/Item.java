// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Item: only what Skyfront uses.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public static class Properties {}
    public interface TooltipContext {}
}
