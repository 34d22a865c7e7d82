// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager: only what Skyfront uses.
package net.minecraft.server.packs.resources;

/** The class-path one is {@code standin.ClassPathResources}. */
public interface ResourceManager extends ResourceProvider {
}
