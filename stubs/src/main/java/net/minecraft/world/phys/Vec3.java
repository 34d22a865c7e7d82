// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.Vec3: only what Skyfront uses.
package net.minecraft.world.phys;

public class Vec3 implements net.minecraft.core.Position {
}
