/*
 * Tells the server that the pilot of the drone with this entity id wants a drop, stamped with the
 * client's sequence number. After checking control, the server handler passes the player and the
 * stamp to DroneEntity.orderDrop.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the pilot pressed the drone's drop button. {@code atSeq} is the client's tick
 * stamp for the drop.
 */
public record DroneDropPayload(int entityId, int atSeq) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneDropPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_drop"));

    /**
     * Both fields are VarInts, so a small non-negative stamp such as 100 takes one byte while any
     * negative value takes five.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneDropPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.atSeq);
                    },
                    buf -> new DroneDropPayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
