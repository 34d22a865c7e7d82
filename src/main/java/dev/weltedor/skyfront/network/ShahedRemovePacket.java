/*
 * Tells the client to act on a drone entity named by id; the client handler forwards that id to
 * ClientPacketHandler.handleShahedRemove on the main thread. The id is a fixed four-byte int, so
 * writer and reader must both keep using writeInt and readInt.
 */
package dev.weltedor.skyfront.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ShahedRemovePacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShahedRemovePacket> TYPE = new CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("skyfront", "ShahedRemovePacket".toLowerCase())
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ShahedRemovePacket> STREAM_CODEC = StreamCodec.ofMember(
            (msg, buf) -> msg.toBytes(buf),
            buf -> new ShahedRemovePacket(buf)
    );

    private final int entityId;

    public Type<ShahedRemovePacket> type() {
        return TYPE;
    }

    public ShahedRemovePacket(int entityId) {
        this.entityId = entityId;
    }

    public ShahedRemovePacket(RegistryFriendlyByteBuf buf) {
        // A full int is read, so negative or large ids round-trip unchanged, unlike a var-int,
        // which would change the byte layout.
        this.entityId = buf.readInt();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeInt(this.entityId);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPacketHandler.handleShahedRemove(entityId));
    }

    // Описание: Возвращает id сущности шахеда
    public int getEntityId() {
        return entityId;
    }
}
