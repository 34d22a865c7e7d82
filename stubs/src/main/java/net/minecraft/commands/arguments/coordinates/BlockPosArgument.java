// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.BlockPosArgument: only what Skyfront uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.arguments.ArgumentType;

public class BlockPosArgument implements ArgumentType<Coordinates> {
}
