// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockState: only what Skyfront uses.
package net.minecraft.world.level.block.state;

public class BlockState {
}
