// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
}
