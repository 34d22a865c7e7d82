/*
 * Handles a client request for a radar scan. The client sends the radar's block position, and that
 * position is the only payload; toBytes and the buffer constructor write and read it as a block
 * position. On the server, the handler checks that the player is at that radar and off cooldown.
 * It then collects the positions of every ShahedEntity inside a horizontal circle of the
 * configured detect range and replies with a RadarUpdatePacket. The cooldown is kept per player in
 * StationAccess under the RADAR slot.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ShahedEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestRadarUpdatePacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestRadarUpdatePacket> TYPE = new CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("skyfront", "RequestRadarUpdatePacket".toLowerCase())
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRadarUpdatePacket> STREAM_CODEC = StreamCodec.ofMember(
            (msg, buf) -> msg.toBytes(buf),
            buf -> new RequestRadarUpdatePacket(buf)
    );

    private final BlockPos radarPos;

    public Type<RequestRadarUpdatePacket> type() {
        return TYPE;
    }

    public RequestRadarUpdatePacket(BlockPos radarPos) {
        this.radarPos = radarPos;
    }

    public RequestRadarUpdatePacket(RegistryFriendlyByteBuf buf) {
        this.radarPos = buf.readBlockPos();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.radarPos);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork defers the scan to the main server thread, so the level and entity reads
        // don't run on the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) {
                return;
            }
            // The player must stand at the radar they query, and the scan is
            // rate limited per player.
            if (!StationAccess.atRadar(player, this.radarPos) || !StationAccess.due(player, StationAccess.RADAR, 20)) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Vec3 radarPosVec = Vec3.atCenterOf(this.radarPos);
            int detectRange = SkyfrontConfig.RADAR_DETECT_RANGE.get();
            // The box is only a coarse prefilter: it spans the full build height and a square of
            // side 2*detectRange, and its corners reach past the circle. With detectRange 100 and
            // the radar centre at x=0.5, it covers x from -99.5 to 100.5.
            AABB searchArea = new AABB(
                    radarPosVec.x - detectRange, level.getMinBuildHeight(), radarPosVec.z - detectRange,
                    radarPosVec.x + detectRange, level.getMaxBuildHeight(), radarPosVec.z + detectRange
            );
            // Comparing squared distances avoids a square root, and the casts to double keep the
            // product from overflowing int for a large configured range.
            double detectRangeSq = (double)detectRange * (double)detectRange;

            List<Vec3> dronePositions = new ArrayList<>();
            for (Entity entity : level.getEntities(null, searchArea)) {
                if (entity instanceof ShahedEntity) {
                    double dx = entity.getX() - radarPosVec.x;
                    double dz = entity.getZ() - radarPosVec.z;
                    // Only horizontal distance counts, so a drone at any altitude is reported. The
                    // test is inclusive: dx=60 and dz=80 give 10000, exactly 100 squared, so that
                    // drone is included.
                    if (dx * dx + dz * dz <= detectRangeSq) {
                        dronePositions.add(entity.position());
                    }
                }
            }

            // The reply also carries the range, and it is sent even when no drone was found.
            NetworkHandler.sendToPlayer(player, new RadarUpdatePacket(this.radarPos, detectRange, dronePositions));
        });
    }
}
