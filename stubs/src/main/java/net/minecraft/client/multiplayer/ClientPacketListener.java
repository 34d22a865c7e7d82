// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: only what Skyfront uses.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
