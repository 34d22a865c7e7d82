// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity: only what Skyfront uses.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
