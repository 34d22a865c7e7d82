/*
 * Carries a request to cut one fibre segment: spool and segment indices as VarInts, then the eye
 * position as three doubles and the look direction as three floats, 36 bytes after the two
 * VarInts. The codec checks none of the values, so they arrive exactly as the client wrote them,
 * including non-finite floats.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a request to cut one segment of this spool's fibre, with the eye position and
 * look vector it was aimed along.
 */
public record FibreCutPayload(
        int spool, int segment, double eyeX, double eyeY, double eyeZ, float lookX, float lookY, float lookZ)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FibreCutPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("fibre_cut"));

    /**
     * Eye coordinates keep double precision while the look vector is written as floats. The reader
     * mirrors the writer's order: spool, segment, eye x, y, z, then look x, y, z.
     */
    public static final StreamCodec<FriendlyByteBuf, FibreCutPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.spool);
                        buf.writeVarInt(p.segment);
                        buf.writeDouble(p.eyeX);
                        buf.writeDouble(p.eyeY);
                        buf.writeDouble(p.eyeZ);
                        buf.writeFloat(p.lookX);
                        buf.writeFloat(p.lookY);
                        buf.writeFloat(p.lookZ);
                    },
                    buf -> new FibreCutPayload(
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
