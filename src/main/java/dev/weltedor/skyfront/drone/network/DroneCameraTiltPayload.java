/*
 * Carries a pilot's camera tilt for one interceptor from client to server as a VarInt entity id
 * followed by a four-byte float. DroneServerPayloadHandler.cameraTilt applies it only for the
 * controlling pilot and only when the float is finite.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the interceptor camera tilt the pilot is steering. */
public record DroneCameraTiltPayload(int entityId, float tilt) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneCameraTiltPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_camera_tilt"));

    /**
     * Writer and reader must keep the same field order, id then tilt, or the float would be read
     * out of the id's bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneCameraTiltPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeFloat(p.tilt);
                    },
                    buf -> new DroneCameraTiltPayload(buf.readVarInt(), buf.readFloat()));

    /**
     * Returns the shared TYPE constant, whose id comes from DroneMod.id and lets the network layer
     * route the payload to its handler.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
