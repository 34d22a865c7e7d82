// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSetTimePacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetTime(this);
    }
}
