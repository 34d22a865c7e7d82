// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.EnumProperty: only what Skyfront uses.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
}
