// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.Coordinates: only what Skyfront uses.
package net.minecraft.commands.arguments.coordinates;

public interface Coordinates {
}
