/*
 * Reports one drone's link status to a client: entity id, type id, the sequence the server
 * acknowledges, and a DroneFlightState. The two ids travel as VarInts and the acknowledged
 * sequence as a fixed four-byte int. The flight state comes last and is written and read by
 * DroneFlightState itself.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.entity.DroneFlightState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: link status for one drone, with its type, acknowledged sequence and flight state. */
public record DroneLinkPayload(int entityId, int typeId, int ackSeq, DroneFlightState state)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneLinkPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_link"));

    /**
     * The state is handled last in both lambdas, so any added field must take the same place on
     * each side. Because ackSeq uses writeInt and readInt, it always takes four bytes, even for
     * negative values that would cost five as a VarInt.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneLinkPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.typeId);
                        buf.writeInt(p.ackSeq);
                        p.state.write(buf);
                    },
                    buf ->
                            new DroneLinkPayload(
                                    buf.readVarInt(),
                                    buf.readVarInt(),
                                    buf.readInt(),
                                    DroneFlightState.read(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
