/*
 * Tells the client to start or stop a siren sound at a block. The packet carries the position, a
 * stop flag and an audible range, and on the client handleClient either stops the siren at that
 * position or starts it with that range. The two shorter constructors take the range from
 * SkyfrontConfig.SIREN_RANGE when the packet is built. That means the sender's configured value
 * travels in the packet instead of being read again on the receiving side.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.client.sound.SirenSoundInstance;
import dev.weltedor.skyfront.config.SkyfrontConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SirenSoundPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SirenSoundPacket> TYPE = new CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("skyfront", "SirenSoundPacket".toLowerCase())
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SirenSoundPacket> STREAM_CODEC = StreamCodec.ofMember(
            (msg, buf) -> msg.toBytes(buf),
            buf -> new SirenSoundPacket(buf)
    );

    private final BlockPos pos;
    private final boolean stop;
    private final int range;

    public Type<SirenSoundPacket> type() {
        return TYPE;
    }

    // Описание: Запускает локальную сирену у блока с радиусом по умолчанию из конфига
    public SirenSoundPacket(BlockPos pos) {
        this(pos, false, SkyfrontConfig.SIREN_RANGE.get());
    }

    // Описание: Создаёт пакет; stop=true глушит локальную сирену блока, stop=false запускает её
    public SirenSoundPacket(BlockPos pos, boolean stop) {
        this(pos, stop, SkyfrontConfig.SIREN_RANGE.get());
    }

    // Описание: Создаёт пакет с явным радиусом слышимости сирены в блоках
    public SirenSoundPacket(BlockPos pos, boolean stop, int range) {
        this.pos = pos;
        this.stop = stop;
        this.range = range;
    }

    public SirenSoundPacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.stop = buf.readBoolean();
        // The range is a var-int, and the order pos, stop, range must match toBytes exactly.
        this.range = buf.readVarInt();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeBoolean(this.stop);
        buf.writeVarInt(this.range);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(this::handleClient);
    }

    // Описание: Локально проигрывает или глушит сирену на блоке
    private void handleClient() {
        // When stop is set the range is ignored, and the return keeps a stop packet from also
        // starting the siren.
        if (stop) {
            SirenSoundInstance.stopSiren(pos);
            return;
        }
        SirenSoundInstance.playSiren(pos, range);
    }
}
