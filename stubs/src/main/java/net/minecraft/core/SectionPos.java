// Stand-in for Minecraft 1.21.1's net.minecraft.core.SectionPos: only what Skyfront uses.
package net.minecraft.core;

public class SectionPos extends Vec3i {
}
