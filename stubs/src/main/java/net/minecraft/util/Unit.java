// Stand-in for Minecraft 1.21.1's net.minecraft.util.Unit: only what Skyfront uses.
package net.minecraft.util;

public enum Unit {
    INSTANCE;
}
