// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSystemChatPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleSystemChat(this);
    }
}
