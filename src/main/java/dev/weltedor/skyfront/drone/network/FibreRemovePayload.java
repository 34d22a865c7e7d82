/*
 * Identifies one spool whose fibre is to be removed, and the whole payload is that single VarInt.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Removes the fibre belonging to the given spool. */
public record FibreRemovePayload(int spool) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FibreRemovePayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("fibre_remove"));

    /**
     * A spool index from 0 to 127 takes one byte, 300 takes two, and a negative index takes five.
     */
    public static final StreamCodec<FriendlyByteBuf, FibreRemovePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.spool),
                    buf -> new FibreRemovePayload(buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
