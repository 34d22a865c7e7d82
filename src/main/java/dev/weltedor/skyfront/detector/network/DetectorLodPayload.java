/*
 * Carries ground tiles for the detector's far view, each tile a pair of int coordinates with
 * sixteen heights and sixteen colours. The codec writes a varint tile count, then for each tile x,
 * z, the sixteen heights as shorts and the sixteen colours as 3-byte values; decoding reads the
 * same fields in the same order and checks the count against MAX_TILES before building anything.
 */
package dev.weltedor.skyfront.detector.network;

import dev.weltedor.skyfront.drone.DroneMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ground tiles for the detector's far view.
 *
 * @param tiles each tile position with its sixteen heights and colours
 */
public record DetectorLodPayload(List<Entry> tiles) implements CustomPacketPayload {

	/** Sixteen heights and sixteen RGB colours per tile. */
	public record Entry(int x, int z, short[] heights, int[] colours) {
	}

	public static final Type<DetectorLodPayload> TYPE =
			new Type<>(DroneMod.id("detector_lod"));

	/** Most tiles one payload may carry. */
	public static final int MAX_TILES = 256;

	/**
	 * The writer does not check MAX_TILES, so a longer list still encodes but is rejected when
	 * decoded. Each heights and colours array must hold at least 16 entries, or the loops throw.
	 */
	public static final StreamCodec<FriendlyByteBuf, DetectorLodPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						buf.writeVarInt(pkt.tiles.size());
						for (Entry t : pkt.tiles) {
							buf.writeInt(t.x);
							buf.writeInt(t.z);
							for (int i = 0; i < 16; i++) {
								buf.writeShort(t.heights[i]);
							}
							for (int i = 0; i < 16; i++) {
								// writeMedium keeps only the low 24 bits, so any alpha byte is
								// lost: 0xFF336699 arrives as 0x336699.
								buf.writeMedium(t.colours[i]);
							}
						}
					},
					buf -> {
						int count = buf.readVarInt();
						// Checking before the list is allocated keeps a bad count from sizing it;
						// a negative count is rejected too.
						if (count < 0 || count > MAX_TILES) {
							throw new IllegalArgumentException(
									"Too many detector ground tiles: " + count);
						}
						List<Entry> tiles = new ArrayList<>(count);
						for (int t = 0; t < count; t++) {
							int x = buf.readInt();
							int z = buf.readInt();
							short[] heights = new short[16];
							int[] colours = new int[16];
							for (int i = 0; i < 16; i++) {
								heights[i] = buf.readShort();
							}
							for (int i = 0; i < 16; i++) {
								// Reading unsigned returns every colour in the range 0 to
								// 0xFFFFFF.
								colours[i] = buf.readUnsignedMedium();
							}
							tiles.add(new Entry(x, z, heights, colours));
						}
						return new DetectorLodPayload(tiles);
					});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
