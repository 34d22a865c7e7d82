// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server moving the player (absolute position and rotation). */
public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final int id;

    /**
     * Minecraft's constructor also takes a set of relative-movement flags, which this stub has no
     * place for.
     */
    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, int id) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.id = id;
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleMovePlayer(this);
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

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public int getId() {
        return id;
    }
}
