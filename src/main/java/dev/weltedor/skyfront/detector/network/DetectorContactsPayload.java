package dev.weltedor.skyfront.detector.network;

import dev.weltedor.skyfront.drone.DroneMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The contacts a detector feed sees, each with its kind, distance and bearing.
 * {@code lockedId} is -1 when no contact is locked; at most 64 contacts are read.
 */
public record DetectorContactsPayload(int feed, int lockedId, List<Contact> contacts)
		implements CustomPacketPayload {

	/**
	 * kind holds one of the byte constants below; distance and bearing go on the wire as raw
	 * floats.
	 */
	public record Contact(int entityId, byte kind, float distance, float bearing) {
	}

	/**
	 * These bytes are the wire values of kind, so renumbering one changes what packets already in
	 * flight mean.
	 */
	public static final byte FPV = 0;
	public static final byte MOLNIYA = 1;
	public static final byte P1SUN = 2;
	public static final byte MAVIC_PRO = 3;
	public static final byte MAVIC_T = 4;

	/** Kinds that carry a video feed. */
	public static boolean hasVideo(byte kind) {
		// P1SUN is in both sets: it carries video and has a digital link.
		return kind == FPV || kind == MOLNIYA || kind == P1SUN;
	}

	/** Kinds with a digital link. */
	public static boolean isDigital(byte kind) {
		return kind == P1SUN || kind == MAVIC_PRO || kind == MAVIC_T;
	}

	public static final Type<DetectorContactsPayload> TYPE =
			new Type<>(DroneMod.id("detector_contacts"));

	public static final StreamCodec<FriendlyByteBuf, DetectorContactsPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> {
						buf.writeVarInt(pkt.feed);
						// +1 shift so "none" (-1) still encodes as a varint
						buf.writeVarInt(pkt.lockedId + 1);
						buf.writeVarInt(pkt.contacts.size());
						for (Contact c : pkt.contacts) {
							buf.writeVarInt(c.entityId);
							buf.writeByte(c.kind);
							buf.writeFloat(c.distance);
							buf.writeFloat(c.bearing);
						}
					},
					buf -> {
						int feed = buf.readVarInt();
						// Undoes the writer's +1 shift. A wire value of 0 becomes -1, meaning
						// none, and 42 becomes entity 41.
						int lockedId = buf.readVarInt() - 1;
						int count = buf.readVarInt();
						// The count is checked before the list is allocated. The writer has no
						// cap, so sending more than 64 contacts makes the reading side throw.
						if (count < 0 || count > 64) {
							throw new IllegalArgumentException("Too many detector contacts: " + count);
						}
						List<Contact> contacts = new ArrayList<>(count);
						for (int i = 0; i < count; i++) {
							contacts.add(new Contact(buf.readVarInt(), buf.readByte(),
									buf.readFloat(), buf.readFloat()));
						}
						return new DetectorContactsPayload(feed, lockedId, contacts);
					});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
