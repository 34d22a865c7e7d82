package dev.weltedor.skyfront.drone.entity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * One sampled instant of what the pilot is asking: held keys, an optional
 * camera gimbal angle and the stick axes.
 */
public record PilotInput(int seq, byte keys, float gimbalYaw, float gimbalPitch, float roll, float pitch,
                         float yaw, float throttle) {

    /** Nothing held, no gimbal, sticks centred, zero throttle. */
    public static final PilotInput NEUTRAL = new PilotInput(-1, (byte) 0, Float.NaN, Float.NaN, 0, 0, 0, 0);

    /**
     * True if any bit of the mask is held.
     */
    public boolean holds(int bit) {
        return (keys & bit) != 0;
    }

    /**
     * A missing gimbal is encoded as NaN. If either angle is NaN, the gimbal counts as absent.
     */
    public boolean hasGimbal() {
        return !Float.isNaN(gimbalYaw) && !Float.isNaN(gimbalPitch);
    }

    /** Sticks centred; throttle, gimbal and the arm bits are kept. */
    public PilotInput released() {
        // Keep only the two top key bits (arming).
        byte keys = (byte) (this.keys & 0b11000000);
        // The seq is kept, so this stands in for the same sample.
        return new PilotInput(seq, keys, gimbalYaw, gimbalPitch, 0, 0, 0, throttle);
    }

    public PilotInput withSeq(int newSeq) {
        return new PilotInput(newSeq, keys, gimbalYaw, gimbalPitch, roll, pitch, yaw, throttle);
    }

    /** What the server will actually believe. The gimbal is not clamped, only
     *  dropped when not finite. Flight axes clamp to [-1, 1] (throttle to [0, 1]),
     *  and non-finite values become 0. */
    public PilotInput sanitized() {
        // Both angles are dropped together, so hasGimbal never sees half a gimbal.
        boolean gimbal = Float.isFinite(gimbalYaw) && Float.isFinite(gimbalPitch);
        return new PilotInput(seq, keys,
                gimbal ? gimbalYaw : Float.NaN,
                gimbal ? gimbalPitch : Float.NaN,
                axis(roll, -1), axis(pitch, -1), axis(yaw, -1), axis(throttle, 0));
    }

    /**
     * NaN or infinity becomes 0. For example, roll 1.7 gives 1 and throttle -0.3 gives 0.
     */
    private static float axis(float value, float min) {
        return Float.isFinite(value) ? Mth.clamp(value, min, 1.0f) : 0.0f;
    }

    /**
     * The field order here must match read exactly.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(seq);
        buf.writeByte(keys);
        buf.writeFloat(gimbalYaw);
        buf.writeFloat(gimbalPitch);
        buf.writeFloat(roll);
        buf.writeFloat(pitch);
        buf.writeFloat(yaw);
        buf.writeFloat(throttle);
    }

    /**
     * Values arrive as sent; only sanitized() applies the ranges.
     */
    public static PilotInput read(FriendlyByteBuf buf) {
        return new PilotInput(buf.readVarInt(), buf.readByte(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
