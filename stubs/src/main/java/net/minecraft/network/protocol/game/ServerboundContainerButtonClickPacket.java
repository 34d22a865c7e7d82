// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId)
        implements Packet<ServerGamePacketListener> {
    public void handle(ServerGamePacketListener handler) {
        handler.handleContainerButtonClick(this);
    }
}
