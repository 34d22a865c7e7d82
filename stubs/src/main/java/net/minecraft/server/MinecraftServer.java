// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: only what Skyfront uses.
package net.minecraft.server;

public abstract class MinecraftServer {
}
