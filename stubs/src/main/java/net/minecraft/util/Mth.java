// Stand-in for Minecraft 1.21.1's net.minecraft.util.Mth: only what Skyfront uses.
package net.minecraft.util;

public class Mth {
}
