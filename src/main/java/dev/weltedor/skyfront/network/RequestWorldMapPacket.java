/*
 * Handles a client request for a square of the world map around a block position. The server
 * clamps the requested radius, turns block coordinates into chunk coordinates and takes a grid
 * from the level's WorldMapData. It sends the grid back in a WorldMapPacket together with the
 * scanner's progress. The three ints are written and read in the same order, and access shares the
 * per-player WORLD_MAP cooldown slot in StationAccess.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.worldmap.WorldMapData;
import dev.weltedor.skyfront.worldmap.WorldMapScanner;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestWorldMapPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestWorldMapPacket> TYPE = new CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("skyfront", "RequestWorldMapPacket".toLowerCase())
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestWorldMapPacket> STREAM_CODEC = StreamCodec.ofMember(
            (msg, buf) -> msg.toBytes(buf),
            buf -> new RequestWorldMapPacket(buf)
    );

    private final int centerX;
    private final int centerZ;
    private final int radius;

    public Type<RequestWorldMapPacket> type() {
        return TYPE;
    }

    public RequestWorldMapPacket(int centerX, int centerZ, int radius) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
    }

    public RequestWorldMapPacket(RegistryFriendlyByteBuf buf) {
        this.centerX = buf.readInt();
        this.centerZ = buf.readInt();
        this.radius = buf.readInt();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeInt(this.centerX);
        buf.writeInt(this.centerZ);
        buf.writeInt(this.radius);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) {
                return;
            }
            // Map chunks are only sent to a player at a station (terminal/radar in
            // reach), and at most once per cooldown.
            if (!StationAccess.atStation(player) || !StationAccess.due(player, StationAccess.WORLD_MAP, 20)) {
                return;
            }
            ServerLevel level = player.serverLevel();
            WorldMapData mapData = WorldMapData.get(level);
            WorldMapScanner scanner = WorldMapScanner.getInstance();

            // The radius is held between 16 and 2000 blocks, so a zero, negative or huge value
            // from the client can't produce an empty or oversized grid. For example, 5000 becomes
            // 2000, giving a chunkRadius of 125, and 3 becomes 16, giving 1.
            int clampedRadius = Math.min(Math.max(this.radius, 16), 2000);
            int chunkRadius = clampedRadius >> 4;
            // An arithmetic shift by 4 divides by 16 rounding toward negative infinity, so block
            // -1 maps to chunk -1, not 0, which matches chunk coordinates.
            int centerChunkX = this.centerX >> 4;
            int centerChunkZ = this.centerZ >> 4;

            int[] grid = mapData.collectSquare(centerChunkX, centerChunkZ, chunkRadius);
            // The scan-complete flag, the progress and the total chunk count travel with the grid,
            // so the reply reports the scanner's state as well as the map data.
            NetworkHandler.sendToPlayer(player, WorldMapPacket.fromGrid(
                    centerChunkX, centerChunkZ, chunkRadius,
                    mapData.isScanComplete(), scanner.getProgress(), scanner.getTotalChunks(),
                    grid));
        });
    }
}
