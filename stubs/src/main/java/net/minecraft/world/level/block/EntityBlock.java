// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.EntityBlock: only what Skyfront uses.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
