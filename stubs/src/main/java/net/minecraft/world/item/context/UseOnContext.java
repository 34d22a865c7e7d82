// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.context.UseOnContext: only what Skyfront uses.
package net.minecraft.world.item.context;

public class UseOnContext {
}
