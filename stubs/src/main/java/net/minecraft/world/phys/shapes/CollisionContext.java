// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.CollisionContext: only what Skyfront uses.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
