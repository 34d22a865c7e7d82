// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker: only what Skyfront uses.
package net.minecraft.client;

public interface DeltaTracker {
}
