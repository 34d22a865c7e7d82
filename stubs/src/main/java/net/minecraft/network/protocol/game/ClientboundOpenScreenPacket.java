// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * A menu opened on the server. {@code extraData} is what NeoForge's advanced open-screen payload
 * carries: the bytes the server's extra-data writer wrote, read by the menu type's factory.
 */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleOpenScreen(this);
    }
}
