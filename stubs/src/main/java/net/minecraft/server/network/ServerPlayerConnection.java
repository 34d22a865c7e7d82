// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerPlayerConnection: only what Skyfront uses.
package net.minecraft.server.network;

public interface ServerPlayerConnection {
}
