/*
 * A one-field record whose codec writes and reads only the entity id as a varint.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Asks to stop controlling the drone with this entity id. */
public record StopControlRequestPayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StopControlRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("stop_control_request"));

    /**
     * The id is the whole payload: a varint takes one byte for values 0 to 127 and up to five
     * bytes for larger or negative ints.
     */
    public static final StreamCodec<FriendlyByteBuf, StopControlRequestPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.entityId),
                    buf -> new StopControlRequestPayload(buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
