// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundRotateHeadPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this.entityId = entity.getId();
        this.yHeadRot = yHeadRot;
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleRotateMob(this);
    }

    public int getEntityId() {
        return entityId;
    }

    public byte getYHeadRot() {
        return yHeadRot;
    }
}
