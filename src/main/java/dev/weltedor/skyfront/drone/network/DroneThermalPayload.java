/*
 * Asks the server to turn the thermal view of one drone on or off, as a VarInt entity id and a
 * one-byte boolean. The handler applies it through setThermalCamera only for the controlling
 * pilot, and only when the drone has a thermal camera.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the pilot switched the thermal camera on or off. */
public record DroneThermalPayload(int entityId, boolean on) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneThermalPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_thermal"));

    public static final StreamCodec<FriendlyByteBuf, DroneThermalPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeBoolean(p.on);
                    },
                    buf -> new DroneThermalPayload(buf.readVarInt(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
