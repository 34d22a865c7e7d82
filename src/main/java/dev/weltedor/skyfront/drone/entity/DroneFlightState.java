/*
 * Holds one drone's flight values as public mutable fields in two groups: a base group (position,
 * velocity, rotation, stick inputs, charge, armed) and an airframe group that only counts when the
 * airframe flag is set. copyFrom overwrites every field from another instance, and copy builds a
 * fresh instance through it. matches compares two states within tolerances and ignores the
 * airframe group when both lack the flag. write and read must keep the same field order and types,
 * because read pulls values back in exactly that sequence and stops after the airframe flag when
 * it is false.
 */
package dev.weltedor.skyfront.drone.entity;

import net.minecraft.network.FriendlyByteBuf;

import org.joml.Quaternionf;

/**
 * A snapshot of a drone's flight state that can be copied, compared within
 * tolerances and sent over the network.
 */
public final class DroneFlightState {

    /** Position, velocity, rotation and stick inputs. */
    public double x, y, z;
    public double vx, vy, vz;
    public float yRot, xRot;
    public float inputSideways, inputVertical, inputForward;
    public float charge;
    public boolean armed;

    /* Whether the airframe fields below are present. */
    public boolean airframe;

    /** Attitude and where each rate loop has got to. */
    public boolean attitudeReady;
    /**
     * Final and updated in place with set, so copyFrom and read fill this quaternion rather than
     * replace it; a new state starts from the JOML identity rotation.
     */
    public final Quaternionf attitude = new Quaternionf();
    public double ratePitch, rateYaw, rateRoll;
    public double demandPitch, demandYaw, demandRoll;

    /** Held position, last vertical direction and lean rates. */
    public int holdX, holdY, holdZ, lastVerticalDir;
    public float leanRateX, leanRateZ;

    /** Propeller power, fixed-wing throttle and glide run. */
    public float power;
    public double planeThrottle, glideRun;

    /** Seated on the launch rail, and at what pitch. */
    public boolean railSeated;
    public float railPitch;

    /** Tolerance for positions, velocities, inputs and the smaller airframe values. */
    private static final double POSITION_TOLERANCE = 1.0e-3;

    /**
     * Returns this so a call can be chained, as copy does with a fresh instance.
     */
    public DroneFlightState copyFrom(DroneFlightState other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.vx = other.vx;
        this.vy = other.vy;
        this.vz = other.vz;
        this.yRot = other.yRot;
        this.xRot = other.xRot;
        this.inputSideways = other.inputSideways;
        this.inputVertical = other.inputVertical;
        this.inputForward = other.inputForward;
        this.charge = other.charge;
        this.armed = other.armed;
        this.airframe = other.airframe;
        this.attitudeReady = other.attitudeReady;
        // set copies the four components, so two states never share one quaternion object.
        this.attitude.set(other.attitude);
        this.ratePitch = other.ratePitch;
        this.rateYaw = other.rateYaw;
        this.rateRoll = other.rateRoll;
        this.demandPitch = other.demandPitch;
        this.demandYaw = other.demandYaw;
        this.demandRoll = other.demandRoll;
        this.holdX = other.holdX;
        this.holdY = other.holdY;
        this.holdZ = other.holdZ;
        this.lastVerticalDir = other.lastVerticalDir;
        this.leanRateX = other.leanRateX;
        this.leanRateZ = other.leanRateZ;
        this.power = other.power;
        this.planeThrottle = other.planeThrottle;
        this.glideRun = other.glideRun;
        this.railSeated = other.railSeated;
        this.railPitch = other.railPitch;
        return this;
    }

    public DroneFlightState copy() {
        return new DroneFlightState().copyFrom(this);
    }

    /**
     * yRot, xRot, charge and railPitch are not compared here, so states differing only in those
     * still match.
     */
    public boolean matches(DroneFlightState other) {
        // Each base value may differ by up to 1.0e-3: x of 10.0005 against 10.0 still matches,
        // while 10.002 does not. The armed and airframe flags must be equal.
        if (Math.abs(x - other.x) > POSITION_TOLERANCE
                || Math.abs(y - other.y) > POSITION_TOLERANCE
                || Math.abs(z - other.z) > POSITION_TOLERANCE
                || Math.abs(vx - other.vx) > POSITION_TOLERANCE
                || Math.abs(vy - other.vy) > POSITION_TOLERANCE
                || Math.abs(vz - other.vz) > POSITION_TOLERANCE
                || Math.abs(inputSideways - other.inputSideways) > POSITION_TOLERANCE
                || Math.abs(inputVertical - other.inputVertical) > POSITION_TOLERANCE
                || Math.abs(inputForward - other.inputForward) > POSITION_TOLERANCE
                || armed != other.armed
                || airframe != other.airframe) {
            return false;
        }
        // The flags were already found equal, so both states lack the airframe group and nothing
        // more needs checking.
        if (!airframe) return true;

        // A dot product of ±1 means the same orientation, and taking the absolute value lets q and
        // -q match. Rates and demands get a looser 0.5 tolerance, and hold coordinates must match
        // exactly. These checks use < where the base checks use >, so a difference of exactly
        // 1.0e-3 passes above but fails here.
        return attitudeReady == other.attitudeReady
                && Math.abs(Math.abs(attitude.dot(other.attitude)) - 1.0) < 1.0e-6
                && Math.abs(ratePitch - other.ratePitch) < 0.5
                && Math.abs(rateYaw - other.rateYaw) < 0.5
                && Math.abs(rateRoll - other.rateRoll) < 0.5
                && Math.abs(demandPitch - other.demandPitch) < 0.5
                && Math.abs(demandYaw - other.demandYaw) < 0.5
                && Math.abs(demandRoll - other.demandRoll) < 0.5
                && holdX == other.holdX && holdY == other.holdY && holdZ == other.holdZ
                && lastVerticalDir == other.lastVerticalDir
                && Math.abs(leanRateX - other.leanRateX) < POSITION_TOLERANCE
                && Math.abs(leanRateZ - other.leanRateZ) < POSITION_TOLERANCE
                && Math.abs(power - other.power) < POSITION_TOLERANCE
                && Math.abs(planeThrottle - other.planeThrottle) < POSITION_TOLERANCE
                && Math.abs(glideRun - other.glideRun) < POSITION_TOLERANCE
                && railSeated == other.railSeated;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.writeDouble(vx); buf.writeDouble(vy); buf.writeDouble(vz);
        buf.writeFloat(yRot); buf.writeFloat(xRot);
        buf.writeFloat(inputSideways); buf.writeFloat(inputVertical); buf.writeFloat(inputForward);
        buf.writeFloat(charge);
        buf.writeBoolean(armed);
        buf.writeBoolean(airframe);
        // Without an airframe the packet ends here, so read must stop at the same point.
        if (!airframe) return;

        buf.writeBoolean(attitudeReady);
        // Sent as x, y, z, w floats, so a double-precision attitude would lose nothing, since
        // Quaternionf is float already.
        buf.writeFloat(attitude.x); buf.writeFloat(attitude.y); buf.writeFloat(attitude.z); buf.writeFloat(attitude.w);
        buf.writeDouble(ratePitch); buf.writeDouble(rateYaw); buf.writeDouble(rateRoll);
        buf.writeDouble(demandPitch); buf.writeDouble(demandYaw); buf.writeDouble(demandRoll);
        buf.writeVarInt(holdX); buf.writeVarInt(holdY); buf.writeVarInt(holdZ);
        // Only the low 8 bits are written, and readByte sign-extends them, so values from -128 to
        // 127 survive the trip.
        buf.writeByte(lastVerticalDir);
        buf.writeFloat(leanRateX); buf.writeFloat(leanRateZ);
        buf.writeFloat(power);
        buf.writeDouble(planeThrottle); buf.writeDouble(glideRun);
        buf.writeBoolean(railSeated); buf.writeFloat(railPitch);
    }

    /**
     * When the airframe flag is false, the airframe fields keep their defaults: zero, false and
     * the identity quaternion.
     */
    public static DroneFlightState read(FriendlyByteBuf buf) {
        DroneFlightState s = new DroneFlightState();
        s.x = buf.readDouble(); s.y = buf.readDouble(); s.z = buf.readDouble();
        s.vx = buf.readDouble(); s.vy = buf.readDouble(); s.vz = buf.readDouble();
        s.yRot = buf.readFloat(); s.xRot = buf.readFloat();
        s.inputSideways = buf.readFloat(); s.inputVertical = buf.readFloat(); s.inputForward = buf.readFloat();
        s.charge = buf.readFloat();
        s.armed = buf.readBoolean();
        s.airframe = buf.readBoolean();
        if (!s.airframe) return s;

        s.attitudeReady = buf.readBoolean();
        // Java evaluates arguments left to right, so the four reads land in x, y, z, w order,
        // matching write.
        s.attitude.set(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        s.ratePitch = buf.readDouble(); s.rateYaw = buf.readDouble(); s.rateRoll = buf.readDouble();
        s.demandPitch = buf.readDouble(); s.demandYaw = buf.readDouble(); s.demandRoll = buf.readDouble();
        s.holdX = buf.readVarInt(); s.holdY = buf.readVarInt(); s.holdZ = buf.readVarInt();
        s.lastVerticalDir = buf.readByte();
        s.leanRateX = buf.readFloat(); s.leanRateZ = buf.readFloat();
        s.power = buf.readFloat();
        s.planeThrottle = buf.readDouble(); s.glideRun = buf.readDouble();
        s.railSeated = buf.readBoolean(); s.railPitch = buf.readFloat();
        return s;
    }
}
