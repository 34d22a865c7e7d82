/*
 * Server-to-client payload carrying a radar block's position, its detection range and the drone
 * positions it sees, which the client passes to the radar screen. toBytes writes position, range,
 * count and then three doubles per drone, and the buffer constructor reads them back in the same
 * order.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.client.gui.ShahedRadarScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RadarUpdatePacket implements CustomPacketPayload {

    public static final Type<RadarUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("skyfront", "RadarUpdatePacket".toLowerCase())
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RadarUpdatePacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> packet.toBytes(buf),
            RadarUpdatePacket::new
    );

    private final BlockPos radarPos;
    private final int detectRange;
    private final List<Vec3> dronePositions;

    @Override
    public Type<RadarUpdatePacket> type() {
        return TYPE;
    }

    public RadarUpdatePacket(BlockPos radarPos, int detectRange, List<Vec3> dronePositions) {
        this.radarPos = radarPos;
        this.detectRange = detectRange;
        this.dronePositions = dronePositions;
    }

    public RadarUpdatePacket(RegistryFriendlyByteBuf buf) {
        this.radarPos = buf.readBlockPos();
        this.detectRange = buf.readInt();
        // The count is a fixed four-byte int here, unlike the VarInt used for debris. A zero count
        // yields an empty list.
        int count = buf.readInt();
        this.dronePositions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            dronePositions.add(new Vec3(x, y, z));
        }
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(radarPos);
        buf.writeInt(detectRange);
        // Each drone costs 24 bytes, three 8-byte doubles. For 5 drones the list part is 4 + 120 =
        // 124 bytes.
        buf.writeInt(dronePositions.size());
        for (Vec3 pos : dronePositions) {
            buf.writeDouble(pos.x);
            buf.writeDouble(pos.y);
            buf.writeDouble(pos.z);
        }
    }

    public void handle(IPayloadContext ctx) {
        // Queued onto the main thread before the radar screen's drone positions are replaced.
        ctx.enqueueWork(() -> {
            ShahedRadarScreen.updateDronePositions(radarPos, detectRange, dronePositions);
        });
    }
}
