/*
 * Moves a drone's flight state through a fixed-order byte stream. The server builds it with the
 * field constructor, STREAM_CODEC writes it with toBytes and reads it back with the buffer
 * constructor, and handle passes every field unchanged to ClientPacketHandler on the client
 * thread. Because every field is final, the values the queued lambda captures are exactly those
 * decoded.
 */
package dev.weltedor.skyfront.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client flight state of one drone: sent when it first syncs and again at the sync
 * interval. The client corrects the entity's position and starts or updates its engine sound.
 */
public class ShahedSpawnPacket implements CustomPacketPayload {
    /**
     * ResourceLocation paths must be lowercase, hence toLowerCase; the id becomes
     * shahedspawnpacket under skyfront.
     */
    public static final CustomPacketPayload.Type<ShahedSpawnPacket> TYPE = new CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("skyfront", "ShahedSpawnPacket".toLowerCase())
    );
    /**
     * The codec is wired to toBytes and the buffer constructor, so adding a field means changing
     * both in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShahedSpawnPacket> STREAM_CODEC = StreamCodec.ofMember(
            (msg, buf) -> msg.toBytes(buf),
            buf -> new ShahedSpawnPacket(buf)
    );

    private final int entityId;
    private final Vec3 pos;
    private final BlockPos target;
    private final String diveMode;
    private final float healthFract;
    private final boolean falling;
    private final float diveProgress;
    private final boolean finalLeg;
    private final boolean jet;

    public Type<ShahedSpawnPacket> type() {
        return TYPE;
    }

    public ShahedSpawnPacket(int entityId, Vec3 pos, BlockPos target, String diveMode, float healthFract,
                             boolean falling, float diveProgress, boolean finalLeg, boolean jet) {
        this.entityId = entityId;
        this.pos = pos;
        this.target = target;
        this.diveMode = diveMode;
        this.healthFract = healthFract;
        this.falling = falling;
        this.diveProgress = diveProgress;
        this.finalLeg = finalLeg;
        this.jet = jet;
    }

    /**
     * The read order must mirror toBytes exactly: varint id, three doubles, block position, dive
     * mode, health, falling, dive progress, final leg, jet.
     */
    public ShahedSpawnPacket(RegistryFriendlyByteBuf buf) {
        this.entityId = buf.readVarInt();
        // Doubles keep the full position precision the client prediction starts from.
        this.pos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.target = buf.readBlockPos();
        this.diveMode = buf.readUtf();
        this.healthFract = buf.readFloat();
        this.falling = buf.readBoolean();
        this.diveProgress = buf.readFloat();
        this.finalLeg = buf.readBoolean();
        this.jet = buf.readBoolean();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(this.entityId);
        buf.writeDouble(this.pos.x);
        buf.writeDouble(this.pos.y);
        buf.writeDouble(this.pos.z);
        // writeBlockPos packs the target into a single long, eight bytes, where the position takes
        // twenty-four.
        buf.writeBlockPos(this.target);
        buf.writeUtf(this.diveMode);
        buf.writeFloat(this.healthFract);
        buf.writeBoolean(this.falling);
        buf.writeFloat(this.diveProgress);
        buf.writeBoolean(this.finalLeg);
        buf.writeBoolean(this.jet);
    }

    /**
     * Every decoded field goes through unchanged; what the client makes of them is decided in
     * ClientPacketHandler.handleShahedSpawn.
     */
    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the handler on the client main thread, not the network thread.
        ctx.enqueueWork(() -> ClientPacketHandler.handleShahedSpawn(entityId, pos, target, diveMode,
                healthFract, falling, diveProgress, finalLeg, jet));
    }
}
