// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundContainerClosePacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerClose(this);
    }
}
