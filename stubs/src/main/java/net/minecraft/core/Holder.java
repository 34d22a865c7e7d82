// Stand-in for Minecraft 1.21.1's net.minecraft.core.Holder: only what Skyfront uses.
package net.minecraft.core;

public interface Holder<T> {
}
