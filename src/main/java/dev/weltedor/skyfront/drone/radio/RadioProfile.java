package dev.weltedor.skyfront.drone.radio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Public mutable settings. The reading methods take one frame's raw axes and buttons and return
 * calibrated values.
 */
public final class RadioProfile {

    // --- The assignments -------------------------------------------------------------------

    public static final class Channel {
        /** Index into the controller's axis array. */
        public int axis;
        /** Flips the sense. */
        public boolean reverse;

        public Channel() {
        }

        public Channel(int axis) {
            this.axis = axis;
        }
    }

    public enum Source {NONE, AXIS, BUTTON}

    public enum AuxMode {SWITCH, BUTTON}

    public static final class Aux {
        public Source source = Source.NONE;
        public int index;
        public boolean reverse;
        public AuxMode mode = AuxMode.SWITCH;

        public boolean assigned() {
            return source != Source.NONE;
        }
    }

    // --- State -----------------------------------------------------------------------------

    public boolean enabled = false;
    public String deviceGuid = "";
    public String deviceName = "";

    public Channel roll = new Channel(0);
    public Channel pitch = new Channel(1);
    public Channel throttle = new Channel(2);
    public Channel yaw = new Channel(3);

    public Aux arm = new Aux();
    public Aux thermal = new Aux();
    public Aux camera = new Aux();
    public Aux selfDestruct = new Aux();

    public boolean mavic = true;
    /** Discrete gimbal and zoom controls. */
    public Aux gimbalUp = new Aux();
    public Aux gimbalDown = new Aux();
    public Aux zoomIn = new Aux();
    public Aux zoomOut = new Aux();

    /** Below this a stick counts as centred. */
    public float deadband = 0.02f;
    /** Minimum deadband applied to the climb reading. */
    public static final float MAVIC_THROTTLE_DEADBAND = 0.08f;
    /** Set when reading the throttle channel as a centred stick rather than as a 0-1 slider. */
    public boolean gamepad = false;

    public List<Calibration> calibration = new ArrayList<>();

    /** {@link CameraMount#key} -> tilt in degrees, kept per mount. */
    public Map<String, Float> cameraTilt = new HashMap<>();

    /** The stored tilt for this mount, clamped to 0..90, or the mount's default when none is set. */
    public float tiltFor(CameraMount mount) {
        // A null map or a stored NaN counts as unset and falls back to the mount default.
        Float set = cameraTilt == null ? null : cameraTilt.get(mount.key());
        return set != null && !set.isNaN() ? Mth.clamp(set.floatValue(), 0f, CameraMount.MAX_TILT) : mount.defaultTilt();
    }

    public void setTilt(CameraMount mount, float tilt) {
        // The map may be null here, so it is created on first write.
        if (cameraTilt == null) {
            cameraTilt = new HashMap<>();
        }
        cameraTilt.put(mount.key(), Mth.clamp(tilt, 0f, CameraMount.MAX_TILT));
    }

    // --- Calibration -----------------------------------------------------------------------

    /** Axes that travelled less than this are treated as uncalibrated. */
    private static final float MIN_TRAVEL = 0.2f;

    /** The recorded range of one axis, and where its centre is. */
    public static final class Calibration {
        public float min = -1f;
        public float centre = 0f;
        public float max = 1f;

        public Calibration() {
        }

        public Calibration(float min, float centre, float max) {
            this.min = min;
            this.centre = centre;
            this.max = max;
        }
    }

    private static final Calibration IDENTITY = new Calibration();

    public Calibration calibrationFor(int axis) {
        // Out of range or null entries return the shared IDENTITY (-1, 0, 1), which callers must
        // not modify.
        if (axis < 0 || axis >= calibration.size() || calibration.get(axis) == null) return IDENTITY;
        return calibration.get(axis);
    }

    /** Map a raw reading onto -1..1 about {@code centre}, asymmetric either side to hit the endpoints. */
    public static float centred(float raw, Calibration cal) {
        // A range narrower than MIN_TRAVEL is not trusted, so the raw value is only clamped.
        if (cal.max - cal.min < MIN_TRAVEL) return Mth.clamp(raw, -1f, 1f);
        // Keeping the centre 0.01 inside each end keeps both divisors non-zero. Example: min -1,
        // centre 0.2, max 1 gives 0.6 -> 0.5 and -0.4 -> -0.5.
        float c = Mth.clamp(cal.centre, cal.min + 0.01f, cal.max - 0.01f);
        if (raw >= c) return Mth.clamp((raw - c) / Math.max(0.01f, cal.max - c), 0f, 1f);
        return Mth.clamp((raw - c) / Math.max(0.01f, c - cal.min), -1f, 0f);
    }

    public static float span(float raw, Calibration cal) {
        // Uncalibrated: -1..1 maps to 0..1, so a raw 0 reads 0.5.
        if (cal.max - cal.min < MIN_TRAVEL) return Mth.clamp((raw + 1f) * 0.5f, 0f, 1f);
        return Mth.clamp((raw - cal.min) / (cal.max - cal.min), 0f, 1f);
    }

    /** Upper limit applied to any deadband. */
    public static final float MAX_DEADBAND = 0.15f;

    /** Zero the dead region, then rescale what is left back up to full deflection. */
    public static float deadband(float value, float deadband) {
        // The band is capped at 0.15, so the divisor stays at least 0.85. Example: band 0.1, value
        // 0.55 gives 0.45 / 0.9 = 0.5.
        float band = Mth.clamp(deadband, 0f, MAX_DEADBAND);
        float magnitude = Math.abs(value);
        if (magnitude <= band) return 0f;
        float scaled = Math.min(1f, (magnitude - band) / (1f - band));
        return value < 0f ? -scaled : scaled;
    }

    // --- Reading one frame -----------------------------------------------------------------

    /** Calibrated, reversed, deadband-applied -1..1 for a stick channel. */
    public float stick(Channel channel, float[] axes) {
        // An unassigned or absent axis reads as centred.
        if (channel.axis < 0 || channel.axis >= axes.length) return 0f;
        float v = centred(axes[channel.axis], calibrationFor(channel.axis));
        if (channel.reverse) v = -v;
        return deadband(v, deadband);
    }

    /**
     * Throttle 0..1. On a gamepad only the upper half of the centred stick counts;
     * otherwise the axis is read as a slider.
     */
    public float throttleOf(float[] axes) {
        // On a gamepad, a stick pushed below centre gives zero throttle, not negative.
        if (gamepad) return Math.max(0f, throttleStick(axes));
        if (throttle.axis < 0 || throttle.axis >= axes.length) return 0f;
        float v = span(axes[throttle.axis], calibrationFor(throttle.axis));
        return throttle.reverse ? 1f - v : v;
    }

    /**
     * Signed climb -1..1 from the throttle stick, with at least {@link #MAVIC_THROTTLE_DEADBAND}
     * of deadband. Zero when a non-gamepad profile has no usable throttle axis.
     */
    public float climbOf(float[] axes) {
        if (!gamepad && (throttle.axis < 0 || throttle.axis >= axes.length)) return 0f;
        // With deadband 0.02 the band used here is 0.08. On a gamepad the stick already had the
        // profile deadband removed, so this rescales a second time.
        return deadband(throttleStick(axes), Math.max(deadband, MAVIC_THROTTLE_DEADBAND));
    }

    /** The centred throttle stick, -1..1. */
    public float throttleStick(float[] axes) {
        if (gamepad) return stick(throttle, axes);
        // A slider has no centre; map its middle to zero.
        return throttleOf(axes) * 2f - 1f;
    }

    public boolean auxOn(Aux aux, float[] axes, boolean[] buttons) {
        switch (aux.source) {
            case AXIS -> {
                if (aux.index < 0 || aux.index >= axes.length) return false;
                // Read as a switch: on only past 0.5 of the -1..1 range, which is the top quarter
                // of the axis travel.
                float v = span(axes[aux.index], calibrationFor(aux.index)) * 2f - 1f;
                if (aux.reverse) v = -v;
                if (v > 0.5f) return true;
                return false;
            }
            case BUTTON -> {
                if (aux.index < 0 || aux.index >= buttons.length) return false;
                // Reverse inverts the button, so a held button reads off.
                return buttons[aux.index] != aux.reverse;
            }
            default -> {
                return false;
            }
        }
    }

    /** 0..1 for a throttle-style aux, e.g. a gimbal dial. Zero for anything non-AXIS. */
    public float auxLevel(Aux aux, float[] axes) {
        if (aux.source != Source.AXIS || aux.index < 0 || aux.index >= axes.length) return 0f;
        float v = span(axes[aux.index], calibrationFor(aux.index));
        return aux.reverse ? 1f - v : v;
    }

    // --- Ranges ----------------------------------------------------------------------------

    /** Tracks each axis's recorded extremes. */
    public static final class Capture {

        private float[] min = new float[0];
        private float[] max = new float[0];

        public void accumulate(float[] axes) {
            // Arrays.copyOf pads with zeros, so new axes are seeded with their first reading;
            // otherwise every range would include 0.
            if (axes.length > min.length) {
                int old = min.length;
                min = Arrays.copyOf(min, axes.length);
                max = Arrays.copyOf(max, axes.length);
                for (int i = old; i < axes.length; i++) {
                    min[i] = axes[i];
                    max[i] = axes[i];
                }
            }
            for (int i = 0; i < axes.length; i++) {
                min[i] = Math.min(min[i], axes[i]);
                max[i] = Math.max(max[i], axes[i]);
            }
        }

        public float travel(int axis) {
            // An axis never seen has no travel.
            return axis < min.length ? max[axis] - min[axis] : 0f;
        }

        /**
         * Seal the recording. {@code resting} supplies each axis's centre, falling back to the
         * middle of its range; an axis that barely moved gets the default calibration.
         */
        public List<Calibration> finish(float[] resting) {
            List<Calibration> result = new ArrayList<>();
            for (int i = 0; i < min.length; i++) {
                // A placeholder is still added so list index i keeps matching axis i.
                if (max[i] - min[i] < MIN_TRAVEL) {
                    result.add(new Calibration());
                } else {
                    // A resting value outside the recorded range is pulled back inside it.
                    float centre = i < resting.length ? resting[i] : (min[i] + max[i]) * 0.5f;
                    result.add(new Calibration(min[i], Mth.clamp(centre, min[i], max[i]), max[i]));
                }
            }
            return result;
        }
    }

    // --- Binding ---------------------------------------------------------------------------

    public record Found(Source source, int index, boolean reverse) {
    }

    /** Watches for deliberate input, measured against a baseline captured on construction. */
    public static final class Detection {

        private final float[] baseAxes;
        private final boolean[] baseButtons;
        private final boolean acceptButtons;

        /** Minimum axis movement from the baseline that counts. */
        private static final float THRESHOLD = 0.5f;

        public Detection(float[] axes, boolean[] buttons, boolean acceptButtons) {
            // Cloned so that the caller reusing its arrays does not move the baseline.
            this.baseAxes = axes.clone();
            this.baseButtons = buttons.clone();
            this.acceptButtons = acceptButtons;
        }

        /** Null until something moves far enough from where it started. */
        public Found poll(float[] axes, boolean[] currentButtons) {
            int best = -1;
            float bestDelta = 0f;
            // Only axes present in both arrays are compared; the one moved furthest wins.
            for (int i = 0; i < Math.min(axes.length, baseAxes.length); i++) {
                float delta = axes[i] - baseAxes[i];
                if (Math.abs(delta) > Math.abs(bestDelta)) {
                    best = i;
                    bestDelta = delta;
                }
            }
            // reverse is set when the axis moved in the negative direction.
            if (best >= 0 && Math.abs(bestDelta) >= THRESHOLD)
                return new Found(Source.AXIS, best, bestDelta < 0f);

            // Buttons are checked only when no axis passed the threshold. The first changed button
            // wins, and reverse is set when that button was held at the baseline and is now
            // released.
            if (acceptButtons) {
                for (int i = 0; i < Math.min(currentButtons.length, baseButtons.length); i++) {
                    if (currentButtons[i] != baseButtons[i])
                        return new Found(Source.BUTTON, i, !currentButtons[i]);
                }
            }
            return null;
        }
    }
}
