// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentType: only what Skyfront uses.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
