/*
 * Sends a client the drone's simulated state for one server tick. Entity id and tick go as
 * VarInts, position as three doubles, then velocity, yaw, pitch and the quaternion's x, y, z, w as
 * floats. After the two VarInts, the body is always 24 + 11 × 4 = 68 bytes.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the drone's simulated state, stamped with the server tick at which it was
 * produced: position, velocity (sent as floats), yaw, pitch and the attitude quaternion.
 */
public record DroneStatePayload(
        int entityId,
        int simTick,
        double x,
        double y,
        double z,
        double vx,
        double vy,
        double vz,
        float yRot,
        float xRot,
        float qx,
        float qy,
        float qz,
        float qw)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneStatePayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_state"));

    /**
     * Velocity is held as doubles but written as floats, so a decoded value differs from the sent
     * one by float rounding: 0.1 comes back as about 0.10000000149. Position keeps full double
     * precision.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        // A tick of up to 127 fits in one VarInt byte, 128 and above takes two or
                        // more, and a negative tick takes five.
                        buf.writeVarInt(p.simTick);
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                        buf.writeFloat((float) p.vx);
                        buf.writeFloat((float) p.vy);
                        buf.writeFloat((float) p.vz);
                        buf.writeFloat(p.yRot);
                        buf.writeFloat(p.xRot);
                        buf.writeFloat(p.qx);
                        buf.writeFloat(p.qy);
                        buf.writeFloat(p.qz);
                        buf.writeFloat(p.qw);
                    },
                    buf ->
                            new DroneStatePayload(
                                    buf.readVarInt(),
                                    buf.readVarInt(),
                                    buf.readDouble(),
                                    buf.readDouble(),
                                    buf.readDouble(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
