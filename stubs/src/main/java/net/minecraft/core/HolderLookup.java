// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup: only what Skyfront uses.
package net.minecraft.core;

public interface HolderLookup<T> {
    /**
     * Provider declares no lookup methods here, unlike the game's.
     */
    interface Provider {}
}
