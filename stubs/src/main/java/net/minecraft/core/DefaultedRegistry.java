// Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedRegistry: only what Skyfront uses.
package net.minecraft.core;

/**
 * This declares nothing beyond Registry, unlike the game's interface, which adds getDefaultKey.
 */
public interface DefaultedRegistry<T> extends Registry<T> {
}
