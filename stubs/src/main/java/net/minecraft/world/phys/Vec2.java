// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.Vec2: only what Skyfront uses.
package net.minecraft.world.phys;

public class Vec2 {
}
