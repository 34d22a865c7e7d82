// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundContainerClosePacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId)
        implements Packet<ServerGamePacketListener> {
    public void handle(ServerGamePacketListener handler) {
        handler.handleContainerClose(this);
    }
}
