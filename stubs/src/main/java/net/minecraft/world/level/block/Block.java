// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block: only what Skyfront uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.ItemLike;

public class Block extends BlockBehaviour implements ItemLike {
}
