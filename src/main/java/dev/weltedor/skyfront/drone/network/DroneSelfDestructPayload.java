/*
 * Asks the server to blow up an interceptor the pilot controls, carrying its entity id and the
 * client's sequence stamp as VarInts. The handler drops the request if the entity is not an
 * InterceptorDroneEntity, is flown by someone else, or is already wrecked; otherwise it calls
 * orderSelfDestruct with the player and the stamp.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the pilot ordered the interceptor to self-destruct; {@code atSeq} is the client's tick stamp. */
public record DroneSelfDestructPayload(int entityId, int atSeq) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DroneSelfDestructPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_self_destruct"));

    public static final StreamCodec<FriendlyByteBuf, DroneSelfDestructPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.atSeq);
                    },
                    buf -> new DroneSelfDestructPayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
