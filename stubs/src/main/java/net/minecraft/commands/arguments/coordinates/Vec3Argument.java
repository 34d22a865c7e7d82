// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.Vec3Argument: only what Skyfront uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.arguments.ArgumentType;

public class Vec3Argument implements ArgumentType<Coordinates> {
}
