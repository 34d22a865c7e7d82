/*
 * Tells a client how strongly the drone with this id is jammed, as a VarInt id then a four-byte
 * float. The codec passes the strength through as sent and enforces no range on it.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: how strongly a drone is being jammed. */
public record DroneJamPayload(int droneId, float strength) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneJamPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_jam"));

    /**
     * The reader takes the VarInt before the float, matching the writer; swapping either side
     * would misread every byte after the id.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneJamPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.droneId);
                        buf.writeFloat(p.strength);
                    },
                    buf -> new DroneJamPayload(buf.readVarInt(), buf.readFloat()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
