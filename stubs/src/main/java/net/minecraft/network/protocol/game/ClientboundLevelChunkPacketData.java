// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only what Skyfront uses.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
}
