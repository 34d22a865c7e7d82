// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockBehaviour: only what Skyfront uses.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties {}
}
