package dev.weltedor.skyfront.drone;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Pure helpers for the acro rate mode's "actual" rates. Kept free of Minecraft state so it can be reasoned about (and tested) in isolation.
 */
public final class RateModeFlight {

    private RateModeFlight() {}

    /**
     * "Actual rates" for one axis: the commanded turn rate (deg/s) for a stick deflection in [-1, 1].
     *
     * <p>
     * {@code centre} is the rate at low sticks and {@code max} the rate at full deflection; {@code expo} (clamped to 0..0.95) blends the curve between
     * them from a stick-squared shape toward a cubic one.
     */
    public static double actualRate(double axis, double centre, double max, double expo) {
        // Out-of-range stick input is clamped first, so anything past full deflection gives
        // exactly the max rate.
        axis = Mth.clamp(axis, -1.0, 1.0);
        double magnitude = Math.abs(axis);
        // A centred stick returns 0 before centre, max and expo are sanitised.
        if (magnitude <= 0.0) {
            return 0.0;
        }
        centre = Math.max(0.0, centre);
        // Raising max to at least centre keeps (max - centre) non-negative, so the curve term can
        // never pull the rate below the linear centre part.
        max = Math.max(centre, max);
        expo = Mth.clamp(expo, 0.0, 0.95);
        // Both shapes equal 1 at full stick, so full deflection always yields max whatever the
        // expo. At half stick kinked is 0.375 and cubic is 0.125.
        final double kinked = magnitude * magnitude * (2.0 - magnitude);
        final double cubic = magnitude * magnitude * magnitude;
        final double curve = kinked * (1.0 - expo) + cubic * expo;
        // Example: centre 200, max 670, expo 0, half stick gives 200 * 0.5 + 470 * 0.375 = 276.25
        // deg/s.
        double rate = centre * magnitude + (max - centre) * curve;
        // The curve works on the magnitude, so the stick's sign is put back at the end.
        if (axis < 0.0) {
            rate = -rate;
        }
        return rate;
    }

    /** Ease {@code current} toward {@code target} at {@code rate}/s over {@code dtSeconds}; a non-positive rate snaps instantly. */
    public static double approach(double current, double target, double rate, double dtSeconds) {
        if (rate <= 0.0) {
            return target;
        }
        // An exponential factor keeps the easing independent of frame length. Example: rate 10 and
        // dt 0.05 move about 39% of the gap. A negative dt counts as zero, so nothing moves.
        final double factor = 1.0 - Math.exp(-rate * Math.max(0.0, dtSeconds));
        final double next = current + (target - current) * Mth.clamp(factor, 0.0, 1.0);
        // Values hovering near zero are snapped to exactly 0 so a decay toward 0 settles instead
        // of trailing off forever.
        return Math.abs(next) < 5.0E-4 && Math.abs(target) < 5.0E-4 ? 0.0 : next;
    }

    /**
     * Sample a single-axis spline curve at {@code axis}: the knots are x-sorted {@code {x, y, slopeLo, slopeHi}} rows. Cubic Hermite between consecutive
     * knots, using the left knot's {@code slopeHi} and the right knot's {@code slopeLo}; x outside the curve clamps to the end value.
     */
    private static double sampleCurve(double[][] curve, double axis) {
        // The curve must be non-empty and x-sorted. Anything at or below the first knot takes its
        // value.
        if (axis <= curve[0][0]) {
            return curve[0][1];
        }
        for (int i = 0; i < curve.length - 1; i++) {
            final double[] a = curve[i];
            final double[] b = curve[i + 1];
            if (axis <= b[0]) {
                final double dx = b[0] - a[0];
                // A zero-width segment would divide by zero, so it takes the left knot's value
                // instead.
                final double t = dx > 0.0 ? (axis - a[0]) / dx : 0.0;
                final double t2 = t * t;
                final double t3 = t2 * t;
                // Slopes are per unit of x, so they are scaled by dx to become tangents over t in
                // 0..1.
                return (2.0 * t3 - 3.0 * t2 + 1.0) * a[1] + (t3 - 2.0 * t2 + t) * dx * a[3]
                        + (-2.0 * t3 + 3.0 * t2) * b[1] + (t3 - t2) * dx * b[2];
            }
        }
        return curve[curve.length - 1][1];
    }

    /** Thrust curve: knots as {@code {x, y, slopeLo, slopeHi}}, reduced airspeed in x and the thrust fraction in y. */
    private static final double[][] THRUST_CURVE = {
            {-0.1, 0.8, 0, 0},
            {30.2, 1.0, -0.00083333254, -0.00083333254},
            {59.9, 0.75, -0.013908210, -0.013908210},
            {102.1, 0, 0, 0}};
    /**
     * Ground-effect curve: knots in centimetres of height above the surface in x and the thrust multiplier in y. Same Hermite form as
     * {@link #THRUST_CURVE}.
     */
    private static final double[][] GROUND_CURVE = {
            {0.1, 1, 0.051369887, 0},
            {10.1, 2, 0.00028834687, 0.00028834687},
            {59.9, 1.25, -0.009389674, -0.009389674},
            {116.6, 1, 0, 0}};
    /** The reduced airspeed at which the thrust curve reaches zero. */
    private static final double CURVE_ZERO_KMH = 102.1;
    /** How far past a drone's top speed the airspeed axis stretches before thrust reaches zero. */
    private static final double AIRSPEED_STRETCH = 1.25;

    /**
     * Thrust fraction at {@code airspeedKmh}, from the thrust curve sampled over the drone's reduced airspeed. The curve's zero is stretched to
     * {@value #AIRSPEED_STRETCH}x {@code topSpeed}.
     */
    public static double thrustAtAirspeed(double airspeedKmh, double topSpeed) {
        // Example: top speed 100 maps 125 km/h to 102.1, the curve's zero. Top speeds below 1
        // count as 1 so the divisor stays positive.
        final double reducedPerKmh = CURVE_ZERO_KMH / (Math.max(topSpeed, 1.0) * AIRSPEED_STRETCH);
        // Any negative value from the curve is floored to zero thrust.
        return Math.max(0.0, sampleCurve(THRUST_CURVE, airspeedKmh * reducedPerKmh));
    }

    /** {@link #thrustAtAirspeed} at zero airspeed: the plain hover baseline. */
    public static double thrustAtRest() {
        // At zero airspeed the top speed has no effect. The sample lands just past the first knot,
        // so it is close to that knot's 0.8.
        return thrustAtAirspeed(0.0, 1.0);
    }

    /** Maximum ground-effect height (blocks), past which thrust is unaffected. */
    public static final double GROUND_EFFECT_REACH = 1.2;

    /**
     * Thrust multiplier at {@code metresGround} (blocks of height above the surface) from the ground-effect curve -- large close to the ground, then
     * returning to 1.0 further up.
     */
    public static double groundEffect(double metresGround) {
        // The curve is indexed in centimetres.
        return sampleCurve(GROUND_CURVE, metresGround * 100.0);
    }

    /**
     * FPV camera roll for a craft body roll, in degrees: the exact inverse of the craft's roll, so the horizon turns opposite the body.
     */
    public static float cameraRoll(float bodyRollDeg) {
        // The horizon counter-rotates: a body roll of 30 gives a camera roll of -30.
        return -bodyRollDeg;
    }

    /**
     * Presentation angles of a body-attitude quaternion rotated by the camera's static mount pitch, with the roll shaped by {@link #cameraRoll}.
     *
     * @return { yaw(deg),camPitch(deg),camRoll(deg) }
     */
    public static float[] cameraAnglesOf(Quaternionfc attitude, float mountPitchDeg) {
        // The mount pitch is converted to radians and applied about the body's own X axis, after
        // the attitude.
        final Quaternionf cam = new Quaternionf(attitude).rotateX(mountPitchDeg * Mth.DEG_TO_RAD);
        // Normalising first keeps accumulated drift out of the YXZ Euler extraction.
        final Vector3f e = cam.normalize().getEulerAnglesYXZ(new Vector3f());
        // 57.2957... is 180/pi. Yaw is taken as 180 minus the Y angle and wrapped into -180..180.
        return new float[] {
                Mth.wrapDegrees(180.0F - e.y() * 57.29577951308232F),
                -e.x() * 57.29577951308232F,
                cameraRoll(e.z() * 57.29577951308232F)};
    }
}
