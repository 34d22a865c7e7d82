// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.EntityHitResult: only what Skyfront uses.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
