/*
 * Tells the other side that drone control has ended, why, and at what position, sending the reason
 * as one byte ahead of three doubles.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StopControlPayload(Reason reason, double x, double y, double z) implements CustomPacketPayload {

    /** Why control ended. */
    public enum Reason {
        /**
         * The wire carries the ordinal, so inserting or reordering constants changes what existing
         * numbers mean on both sides.
         */
        NORMAL, OUT_OF_RANGE, DESTROYED, CRASHED, BATTERY, JAMMED
    }

    /**
     * Cached because values() returns a fresh array on each call.
     */
    private static final Reason[] REASONS = Reason.values();

    public static final CustomPacketPayload.Type<StopControlPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("stop_control"));

    public static final StreamCodec<FriendlyByteBuf, StopControlPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Read back signed and wrapped with floorMod into 0..5, so any byte yields
                        // a constant: 7 gives OUT_OF_RANGE and -1 gives JAMMED.
                        buf.writeByte(p.reason.ordinal());
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                    },
                    buf -> new StopControlPayload(
                            REASONS[Math.floorMod(buf.readByte(), REASONS.length)],
                            buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
