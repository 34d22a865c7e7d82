// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.Property: only what Skyfront uses.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
}
