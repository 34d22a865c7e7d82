/*
 * Reports that the pilot's client saw its drone hit another entity, naming both by entity id. The
 * server resolves both ids in the player's level and calls acceptReportedRam only if the player
 * controls the drone and the target exists.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the pilot's view says their drone rammed the given target entity. */
public record DroneRamPayload(int droneId, int targetId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneRamPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_ram"));

    /**
     * Both ids are VarInts, read back in the order drone then target.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneRamPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.droneId);
                        buf.writeVarInt(p.targetId);
                    },
                    buf -> new DroneRamPayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
