/*
 * Server-to-client payload carrying one block position that tells the client to open the radar
 * screen for that block. The position is the only field written, the buffer constructor reads it
 * back, and the screen is opened on the main thread.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.client.gui.ShahedRadarScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class OpenRadarScreenPacket implements CustomPacketPayload {

    /**
     * Lowercasing gives the path openradarscreenpacket, because resource paths may not contain
     * upper-case letters.
     */
    public static final Type<OpenRadarScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("skyfront", "OpenRadarScreenPacket".toLowerCase())
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRadarScreenPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.toBytes(buf),
            OpenRadarScreenPacket::new
    );

    private final BlockPos pos;

    @Override
    public Type<OpenRadarScreenPacket> type() {
        return TYPE;
    }

    public OpenRadarScreenPacket(BlockPos pos) {
        this.pos = pos;
    }

    public OpenRadarScreenPacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    public void handle(IPayloadContext ctx) {
        // Opening a screen changes client state, so the call is queued onto the main thread.
        ctx.enqueueWork(() -> {
            ShahedRadarScreen.open(pos);
        });
    }
}
