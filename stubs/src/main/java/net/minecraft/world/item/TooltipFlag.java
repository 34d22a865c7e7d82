// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.TooltipFlag: only what Skyfront uses.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag.Default NORMAL = new TooltipFlag.Default(false, false);

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
