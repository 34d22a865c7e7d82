// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.Projectile: only what Skyfront uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public abstract class Projectile extends Entity {
}
