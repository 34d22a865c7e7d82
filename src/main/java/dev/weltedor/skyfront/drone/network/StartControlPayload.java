/*
 * Tells the other side to begin controlling a drone: its entity id, control range, position,
 * rotation, type id, armed flag and charge. The codec writes every field in declaration order and
 * the reader builds the record from reads in that same order.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StartControlPayload(int entityId, double controlRange, double x, double y, double z,
                                  float yRot, float xRot, int typeId, boolean armed, float charge)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StartControlPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("start_control"));

    /**
     * The reader relies on Java evaluating constructor arguments left to right, so each read lines
     * up with its write; reordering the components or either list shifts every later field.
     */
    public static final StreamCodec<FriendlyByteBuf, StartControlPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        // Past the two varints the layout is fixed: four doubles, three floats and
                        // a boolean, 32 + 12 + 1 = 45 bytes.
                        buf.writeDouble(p.controlRange);
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                        buf.writeFloat(p.yRot);
                        buf.writeFloat(p.xRot);
                        buf.writeVarInt(p.typeId);
                        buf.writeBoolean(p.armed);
                        buf.writeFloat(p.charge);
                    },
                    buf -> new StartControlPayload(
                            buf.readVarInt(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readVarInt(),
                            buf.readBoolean(), buf.readFloat()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
