// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceKey: only what Skyfront uses.
package net.minecraft.resources;

public class ResourceKey<T> {
}
