// Stand-in for Minecraft 1.21.1's net.minecraft.core.Vec3i: only what Skyfront uses.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
}
