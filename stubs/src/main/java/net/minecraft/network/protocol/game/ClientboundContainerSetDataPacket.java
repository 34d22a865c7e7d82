// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerSetData(this);
    }
}
