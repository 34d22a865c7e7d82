// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Stacks are kept as passed, whereas Minecraft's packet stores a copy of every item stack and of
 * the carried stack.
 */
public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerContent(this);
    }
}
