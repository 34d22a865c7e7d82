package dev.weltedor.skyfront.detector.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

/**
 * One chunk for a detector feed: the block data and its light.
 *
 * @param feed  which feed the chunk belongs to
 * @param x     chunk X
 * @param z     chunk Z
 * @param chunk the block data
 * @param light the lighting, written after the block data
 */
public record DetectorChunkPayload(
		int feed,
		int x, int z,
		ClientboundLevelChunkPacketData chunk,
		ClientboundLightUpdatePacketData light) implements CustomPacketPayload {

	public static final Type<DetectorChunkPayload> TYPE =
			new Type<>(DroneMod.id("detector_chunk"));

	public static final StreamCodec<RegistryFriendlyByteBuf, DetectorChunkPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						// The reader consumes fields in exactly this order with no length
						// prefixes, so both lambdas must change together.
						buf.writeVarInt(pkt.feed);
						buf.writeInt(pkt.x);
						buf.writeInt(pkt.z);
						// The light goes straight after the block data with no length between
						// them, so the reader must take the chunk data first.
						pkt.chunk.write(buf);
						pkt.light.write(buf);
					},
					buf -> {
						int feed = buf.readVarInt();
						int x = buf.readInt();
						int z = buf.readInt();
						// Both constructors take x and z, so the coordinates have to come off the
						// wire before either is built.
						ClientboundLevelChunkPacketData chunk =
								new ClientboundLevelChunkPacketData(buf, x, z);
						ClientboundLightUpdatePacketData light =
								new ClientboundLightUpdatePacketData(buf, x, z);
						return new DetectorChunkPayload(feed, x, z, chunk, light);
					});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
