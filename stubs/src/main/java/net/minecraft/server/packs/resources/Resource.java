// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.Resource: only what Skyfront uses.
package net.minecraft.server.packs.resources;

public class Resource {
}
