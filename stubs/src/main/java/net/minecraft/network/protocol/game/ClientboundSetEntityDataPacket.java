// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems)
        implements Packet<ClientGamePacketListener> {
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetEntityData(this);
    }
}
