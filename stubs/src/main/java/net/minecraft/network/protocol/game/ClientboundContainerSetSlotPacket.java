// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * The stack is kept as passed, whereas Minecraft's packet stores a copy of it.
 */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerSetSlot(this);
    }
}
