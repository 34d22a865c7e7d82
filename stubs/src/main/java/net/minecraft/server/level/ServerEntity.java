// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerEntity: only what Skyfront uses.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What the players pairing with an entity are sent: the spawn with its synched data, then every
 * {@code updateInterval} ticks (or when the data is dirty) its position and rotation, its motion
 * when the type tracks deltas, and the dirty synched data.
 */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 positionBase;
    private Vec3 lastSentMovement;
    private int lastSentYRot;
    private int lastSentXRot;
    private int lastSentYHeadRot;
    private int tickCount;
    @Nullable
    private List<SynchedEntityData.DataValue<?>> trackedDataValues;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = Math.max(1, updateInterval);
        this.trackDelta = trackDelta;
        this.broadcast = broadcast;
        this.positionBase = entity.position();
        this.lastSentMovement = entity.getDeltaMovement();
        this.lastSentYRot = packAngle(entity.getYRot());
        this.lastSentXRot = packAngle(entity.getXRot());
        this.lastSentYHeadRot = packAngle(entity.getYHeadRot());
        this.trackedDataValues = entity.getEntityData().getNonDefaultValues();
    }

    private static int packAngle(float degrees) {
        return (int) Math.floor(degrees * 256.0F / 360.0F);
    }

    public void sendChanges() {
        if (tickCount % updateInterval == 0 || entity.hasImpulse || entity.getEntityData().isDirty()) {
            int yRot = packAngle(entity.getYRot()), xRot = packAngle(entity.getXRot());
            Vec3 at = entity.position();
            boolean moved = at.subtract(positionBase).lengthSqr() >= 7.6293945E-6F || tickCount % 60 == 0;
            boolean turned = Math.abs(yRot - lastSentYRot) >= 1 || Math.abs(xRot - lastSentXRot) >= 1;
            // Every sent move is a full ClientboundTeleportEntityPacket; Minecraft sends relative
            // ClientboundMoveEntityPacket deltas and uses a teleport only when the move is too
            // large to encode or at intervals.
            if (tickCount > 0 && (moved || turned)) broadcast.accept(new ClientboundTeleportEntityPacket(entity));
            if ((trackDelta || entity.hasImpulse) && tickCount > 0) {
                Vec3 motion = entity.getDeltaMovement();
                double change = motion.distanceToSqr(lastSentMovement);
                if (change > 1.0E-7 || change > 0.0 && motion.lengthSqr() == 0.0) {
                    lastSentMovement = motion;
                    broadcast.accept(new ClientboundSetEntityMotionPacket(entity.getId(), lastSentMovement));
                }
            }
            sendDirtyEntityData();
            if (moved) positionBase = at;
            if (turned) {
                lastSentYRot = yRot;
                lastSentXRot = xRot;
            }
            int yHeadRot = packAngle(entity.getYHeadRot());
            if (Math.abs(yHeadRot - lastSentYHeadRot) >= 1) {
                broadcast.accept(new ClientboundRotateHeadPacket(entity, (byte) yHeadRot));
                lastSentYHeadRot = yHeadRot;
            }
            entity.hasImpulse = false;
        }
        tickCount++;
        if (entity.hurtMarked) {
            entity.hurtMarked = false;
            broadcastAndSend(new ClientboundSetEntityMotionPacket(entity));
        }
    }

    private void sendDirtyEntityData() {
        // Only dirty synched data goes out here; for living entities Minecraft also sends their
        // changed attributes.
        List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
        if (dirty != null) {
            trackedDataValues = entity.getEntityData().getNonDefaultValues();
            broadcastAndSend(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
        }
    }

    private void broadcastAndSend(Packet<?> packet) {
        broadcast.accept(packet);
        if (entity instanceof ServerPlayer player) player.connection.send(packet);
    }

    public void removePairing(ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }

    public void addPairing(ServerPlayer player) {
        // The pairing packets go out one by one here; Minecraft collects them and sends them as a
        // single ClientboundBundlePacket.
        sendPairingData(player, player.connection::send);
        entity.startSeenByPlayer(player);
    }

    /** The spawn, the synched data that differs from the defaults, and the motion when deltas are tracked. */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<?>> consumer) {
        // Minecraft also sends attributes, equipment, passengers and leash state when pairing;
        // this stub sends only these three packets.
        consumer.accept(new ClientboundAddEntityPacket(entity, this));
        if (trackedDataValues != null) consumer.accept(new ClientboundSetEntityDataPacket(entity.getId(), trackedDataValues));
        if (trackDelta) consumer.accept(new ClientboundSetEntityMotionPacket(entity.getId(), lastSentMovement));
    }

    public Vec3 getPositionBase() {
        return positionBase;
    }

    public float getLastSentXRot() {
        return lastSentXRot * 360 / 256.0F;
    }

    public float getLastSentYRot() {
        return lastSentYRot * 360 / 256.0F;
    }

    public float getLastSentYHeadRot() {
        return lastSentYHeadRot * 360 / 256.0F;
    }
}
