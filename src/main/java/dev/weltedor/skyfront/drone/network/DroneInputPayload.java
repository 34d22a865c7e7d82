/*
 * Sends the pilot's PilotInput for one drone to the server, after the entity id, and offers pack
 * to fold six movement keys into a single byte of bit flags. The server passes the decoded input
 * to DroneEntity.acceptPilotInput only when the sender controls that drone.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.entity.PilotInput;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the pilot's current input. The key bits below are used by {@link #pack} to
 * fold the movement keys into one byte.
 */
public record DroneInputPayload(int entityId, PilotInput input) implements CustomPacketPayload {

    public static final int FORWARD = 0b0000_0001;
    public static final int BACKWARD = 0b0000_0010;
    public static final int LEFT = 0b0000_0100;
    public static final int RIGHT = 0b0000_1000;
    public static final int UP = 0b0001_0000;
    public static final int DOWN = 0b0010_0000;

    /**
     * The two arm flags sit in the top bits, above every movement bit; pack never sets them.
     */
    public static final int ARM_SET = 0b0100_0000;
    public static final int ARM_ON = 0b1000_0000;

    public static final CustomPacketPayload.Type<DroneInputPayload> TYPE =
            new CustomPacketPayload.Type<>(DroneMod.id("drone_input"));

    /**
     * The input's own layout is left to PilotInput.write and PilotInput.read, which must consume
     * the same bytes in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneInputPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        p.input.write(buf);
                    },
                    buf -> new DroneInputPayload(buf.readVarInt(), PilotInput.read(buf)));

    /**
     * Each true key ORs in its bit: forward, right and up give 1 + 8 + 16 = 25 (0b0001_1001). All
     * six keys give 63, so the byte cast never turns negative, and opposing keys such as forward
     * and backward can both be set.
     */
    public static byte pack(boolean forward, boolean backward, boolean left, boolean right, boolean up, boolean down) {
        int bits = 0;
        if (forward) bits |= FORWARD;
        if (backward) bits |= BACKWARD;
        if (left) bits |= LEFT;
        if (right) bits |= RIGHT;
        if (up) bits |= UP;
        if (down) bits |= DOWN;
        return (byte) bits;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
