// Stand-in for Minecraft 1.21.1's net.minecraft.util.FastColor: only what Skyfront uses.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {}
}
