/*
 * Carries a run of a fibre line's points, from index from onward, with spool and drone numbers and
 * the line's cut segment. The of method flattens a FibreLine into two arrays. The codec writes a
 * header, a count, then each point as STRIDE floats followed by its laid value, and reads them
 * back in that order. Positions travel as float offsets from a double origin.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.fibre.FibreLine;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FibreSyncPayload(int spool, int drone, int from, int cut, double originX, double originZ,
                               float[] points, long[] laid)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FibreSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("fibre_sync"));

    /**
     * Floats per point, in the order of fills them: x offset, laid y, z offset, ground y.
     */
    public static final int STRIDE = 4;

    public static final StreamCodec<FriendlyByteBuf, FibreSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.spool);
                // Shifted up by one so that -1 goes out as 0, a single varint byte instead of
                // five; the reader subtracts the one back.
                buf.writeVarInt(p.drone + 1);
                buf.writeVarInt(p.from);
                buf.writeVarInt(p.cut + 1);
                buf.writeDouble(p.originX);
                buf.writeDouble(p.originZ);
                // The count comes from laid, so points must hold at least count times STRIDE
                // entries.
                int count = p.laid.length;
                buf.writeVarInt(count);
                for (int i = 0; i < count; i++) {
                    for (int k = 0; k < STRIDE; k++) {
                        buf.writeFloat(p.points[i * STRIDE + k]);
                    }
                    buf.writeVarLong(p.laid[i]);
                }
            },
            buf -> {
                int spool = buf.readVarInt();
                int drone = buf.readVarInt() - 1;
                int from = buf.readVarInt();
                int cut = buf.readVarInt() - 1;
                double originX = buf.readDouble();
                double originZ = buf.readDouble();
                int count = buf.readVarInt();
                // Checked before any array is allocated, so a bad count cannot request a huge
                // buffer; at the limit points holds 262144 floats.
                if (count < 0 || count > 65536) {
                    throw new IllegalArgumentException("Too many fibre points: " + count);
                }
                float[] points = new float[count * STRIDE];
                long[] laid = new long[count];
                for (int i = 0; i < count; i++) {
                    for (int k = 0; k < STRIDE; k++) {
                        points[i * STRIDE + k] = buf.readFloat();
                    }
                    laid[i] = buf.readVarLong();
                }
                return new FibreSyncPayload(spool, drone, from, cut, originX, originZ, points, laid);
            });

    /**
     * Packs the points of {@code line} from index {@code from} on, with x and z stored
     * relative to the line's first point.
     */
    public static FibreSyncPayload of(int spool, int drone, FibreLine line, int from) {
        double originX = line.x(0);
        double originZ = line.z(0);
        // from must lie in 0..size; from equal to size gives an empty payload, while a larger from
        // makes count negative and the allocation throws.
        int count = line.size() - from;
        float[] points = new float[count * STRIDE];
        long[] laid = new long[count];
        for (int i = 0; i < count; i++) {
            int p = from + i;
            // Subtracting the origin as doubles before the cast keeps the float small, so it loses
            // less precision far from the world origin.
            points[i * STRIDE] = (float) (line.x(p) - originX);
            points[i * STRIDE + 1] = line.laidY(p);
            points[i * STRIDE + 2] = (float) (line.z(p) - originZ);
            points[i * STRIDE + 3] = line.groundY(p);
            laid[i] = line.laidAt(p);
        }
        return new FibreSyncPayload(spool, drone, from, line.cutSegment(), originX, originZ, points, laid);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
