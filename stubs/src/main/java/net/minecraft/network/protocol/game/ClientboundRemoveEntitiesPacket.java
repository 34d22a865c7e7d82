// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleRemoveEntities(this);
    }

    public IntList getEntityIds() {
        return entityIds;
    }
}
