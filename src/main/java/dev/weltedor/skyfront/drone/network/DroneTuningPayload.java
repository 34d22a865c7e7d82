/*
 * Encodes a double array as a VarInt count followed by that many eight-byte doubles, in array
 * order; current wraps whatever DroneTuning.snapshot returns.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.DroneTuning;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The live tunable values, as taken by {@link DroneTuning#snapshot()}. */
public record DroneTuningPayload(double[] values) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneTuningPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_tuning"));

    public static final StreamCodec<FriendlyByteBuf, DroneTuningPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // An empty array is valid and sends only the single count byte 0.
                        buf.writeVarInt(p.values.length);
                        for (double v : p.values) buf.writeDouble(v);
                    },
                    buf -> {
                        // The decoder accepts counts from 0 to 256, so at most 2048 bytes of
                        // doubles are read; a count of 300 throws before any array exists. The
                        // writer does not check the length, so a snapshot must hold at most 256
                        // values for the receiver to accept it.
                        int n = buf.readVarInt();
                        // Untrusted length: never allocate it before bounding it.
                        if (n < 0 || n > 256) {
                            throw new IllegalArgumentException("Bad drone tuning length " + n);
                        }
                        double[] values = new double[n];
                        for (int i = 0; i < n; i++) values[i] = buf.readDouble();
                        return new DroneTuningPayload(values);
                    });

    public static DroneTuningPayload current() {
        return new DroneTuningPayload(DroneTuning.snapshot());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
