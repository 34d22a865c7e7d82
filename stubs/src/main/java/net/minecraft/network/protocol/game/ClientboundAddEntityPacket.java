// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    /**
     * Minecraft's packet also carries an int data value with getData(); this stub has neither.
     */
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final int xa;
    private final int ya;
    private final int za;
    private final byte xRot;
    private final byte yRot;
    private final byte yHeadRot;

    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity) {
        Vec3 at = serverEntity.getPositionBase();
        // Reads the entity's current motion; Minecraft's constructor takes the ServerEntity's last
        // sent movement instead.
        Vec3 motion = entity.getDeltaMovement();
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
        this.xa = ClientboundSetEntityMotionPacket.pack(motion.x);
        this.ya = ClientboundSetEntityMotionPacket.pack(motion.y);
        this.za = ClientboundSetEntityMotionPacket.pack(motion.z);
        this.xRot = ClientboundTeleportEntityPacket.packDegrees(serverEntity.getLastSentXRot());
        this.yRot = ClientboundTeleportEntityPacket.packDegrees(serverEntity.getLastSentYRot());
        this.yHeadRot = ClientboundTeleportEntityPacket.packDegrees(serverEntity.getLastSentYHeadRot());
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleAddEntity(this);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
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

    public double getXa() {
        return xa / 8000.0;
    }

    public double getYa() {
        return ya / 8000.0;
    }

    public double getZa() {
        return za / 8000.0;
    }

    public float getXRot() {
        return xRot * 360 / 256.0F;
    }

    public float getYRot() {
        return yRot * 360 / 256.0F;
    }

    public float getYHeadRot() {
        return yHeadRot * 360 / 256.0F;
    }
}
