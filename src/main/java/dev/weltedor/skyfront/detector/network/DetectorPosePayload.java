/*
 * Carries a camera feed's position as three doubles and its orientation as a quaternion, followed
 * by an Osd block of drone telemetry. The codec writes the feed as a varint, then the position,
 * the quaternion and Osd.write, and decoding reads the same fields in the same order. Osd packs
 * its four booleans into one flag byte and writes its fields in an order that differs from its
 * record components, so Osd.write and Osd.read must always change together.
 */
package dev.weltedor.skyfront.detector.network;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The camera feed's world position and orientation, with the drone's telemetry.
 */
public record DetectorPosePayload(
		int feed,
		double x, double y, double z,
		float qx, float qy, float qz, float qw,
		Osd osd) implements CustomPacketPayload {

	/** On-screen telemetry of the drone and its link. */
	public record Osd(
			float pitch, float roll, float heading,
			float charge,
			boolean armed, boolean justArmed,
			int seconds,
			int throttle,
			float load,
			boolean grounded,
			float speedKmh, float climb,
			double homeX, double homeY, double homeZ,
			float linkReach,
			boolean thermal) {

		/**
		 * Osd.read must consume exactly this sequence; adding a field here without a matching read
		 * there shifts every later value.
		 */
		private void write(FriendlyByteBuf buf) {
			buf.writeFloat(pitch);
			buf.writeFloat(roll);
			buf.writeFloat(heading);
			buf.writeFloat(charge);
			// Flag bits are armed 1, justArmed 2, grounded 4 and thermal 8, so an armed drone in
			// thermal mode sends 9.
			buf.writeByte((armed ? 1 : 0) | (justArmed ? 2 : 0) | (grounded ? 4 : 0) | (thermal ? 8 : 0));
			buf.writeVarInt(seconds);
			// Only the low 8 bits are sent and they are read back unsigned, so throttle outside 0
			// to 255 wraps: 300 arrives as 44.
			buf.writeByte(throttle);
			buf.writeFloat(load);
			buf.writeFloat(speedKmh);
			buf.writeFloat(climb);
			buf.writeDouble(homeX);
			buf.writeDouble(homeY);
			buf.writeDouble(homeZ);
			buf.writeFloat(linkReach);
		}

		private static Osd read(FriendlyByteBuf buf) {
			float pitch = buf.readFloat();
			float roll = buf.readFloat();
			float heading = buf.readFloat();
			float charge = buf.readFloat();
			// readByte is signed, but only the low four bits are tested, so the sign does not
			// matter.
			int bits = buf.readByte();
			int seconds = buf.readVarInt();
			int throttle = buf.readUnsignedByte();
			float load = buf.readFloat();
			float speed = buf.readFloat();
			float climb = buf.readFloat();
			double homeX = buf.readDouble();
			double homeY = buf.readDouble();
			double homeZ = buf.readDouble();
			float linkReach = buf.readFloat();
			// Arguments follow the record's component order rather than the wire order: grounded
			// comes after load and thermal comes last.
			return new Osd(pitch, roll, heading, charge,
					(bits & 1) != 0, (bits & 2) != 0,
					seconds, throttle, load, (bits & 4) != 0,
					speed, climb, homeX, homeY, homeZ,
					linkReach, (bits & 8) != 0);
		}
	}

	public static final Type<DetectorPosePayload> TYPE =
			new Type<>(DroneMod.id("detector_pose"));

	public static final StreamCodec<FriendlyByteBuf, DetectorPosePayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						buf.writeVarInt(pkt.feed);
						buf.writeDouble(pkt.x);
						buf.writeDouble(pkt.y);
						buf.writeDouble(pkt.z);
						buf.writeFloat(pkt.qx);
						buf.writeFloat(pkt.qy);
						buf.writeFloat(pkt.qz);
						buf.writeFloat(pkt.qw);
						pkt.osd.write(buf);
					},
					buf -> new DetectorPosePayload(
							buf.readVarInt(),
							buf.readDouble(), buf.readDouble(), buf.readDouble(),
							buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
							Osd.read(buf)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
