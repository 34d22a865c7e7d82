// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;

/**
 * Omits the game's carriedItem and changedSlots components.
 */
public record ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ClickType clickType)
        implements Packet<ServerGamePacketListener> {
    public void handle(ServerGamePacketListener handler) {
        handler.handleContainerClick(this);
    }
}
