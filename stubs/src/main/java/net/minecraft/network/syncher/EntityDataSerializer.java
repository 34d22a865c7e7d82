// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializer: only what Skyfront uses.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
