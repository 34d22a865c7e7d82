// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityDimensions: only what Skyfront uses.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
}
