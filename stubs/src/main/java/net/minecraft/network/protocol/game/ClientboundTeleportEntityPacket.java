// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Absolute position and rotation (angles in 1/256 turns, as on the real wire). */
public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final byte yRot;
    private final byte xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.yRot = packDegrees(entity.getYRot());
        this.xRot = packDegrees(entity.getXRot());
        this.onGround = entity.onGround();
    }

    static byte packDegrees(float degrees) {
        return (byte) (int) Math.floor(degrees * 256.0F / 360.0F);
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleTeleportEntity(this);
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public byte getyRot() {
        return yRot;
    }

    public byte getxRot() {
        return xRot;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
