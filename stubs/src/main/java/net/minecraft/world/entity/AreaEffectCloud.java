// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.AreaEffectCloud: only what Skyfront uses.
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
}
