// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.entity.EntityTypeTest: only what Skyfront uses.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
