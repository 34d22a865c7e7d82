// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocation: only what Skyfront uses.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
}
