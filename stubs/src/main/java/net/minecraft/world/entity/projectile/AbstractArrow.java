// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.AbstractArrow: only what Skyfront uses.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
}
