// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheCenterPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundSetChunkCacheCenterPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleSetChunkCacheCenter(this);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
