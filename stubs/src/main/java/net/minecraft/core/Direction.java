// Stand-in for Minecraft 1.21.1's net.minecraft.core.Direction: only what Skyfront uses.
package net.minecraft.core;

import com.mojang.math.Axis;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;
    public static enum Axis { X, Y, Z }
}
