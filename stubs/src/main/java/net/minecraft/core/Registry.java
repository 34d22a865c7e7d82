// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry: only what Skyfront uses.
package net.minecraft.core;

public interface Registry<T> extends Iterable<T> {
}
