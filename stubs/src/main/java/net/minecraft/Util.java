// Stand-in for Minecraft 1.21.1's net.minecraft.Util: only what Skyfront uses.
package net.minecraft;

public class Util {
}
