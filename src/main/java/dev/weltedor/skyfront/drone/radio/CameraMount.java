package dev.weltedor.skyfront.drone.radio;

/**
 * The camera mounts whose downward tilt the pilot can tune.
 *
 * <p>Each mount brings its own default downward tilt and its own name. The name is a
 * {@code gui.skyfront.radio.camera.<key>} translation key.</p>
 */
public enum CameraMount {
    /**
     * The key is how a mount's tilt is stored in the radio profile, so renaming one leaves stored
     * tilts unmatched and the mount falls back to its default tilt.
     */
    P1SUN("p1sun", 25.0f),
    FPV("fpv", 25.0f),
    MOLNIYA("molniya", 10.0f),
    KVN("kvn", 25.0f);

    /** How far the tilt slider reaches: from level to straight down. */
    public static final float MAX_TILT = 90.0f;

    private final String key;
    private final float defaultTilt;

    CameraMount(String key, float defaultTilt) {
        this.key = key;
        this.defaultTilt = defaultTilt;
    }

    /** The stable token the radio profile stores the tilt under. */
    public String key() {
        return key;
    }

    /** The downward tilt from horizontal, in degrees, the mount points at when not overridden. */
    public float defaultTilt() {
        return defaultTilt;
    }

    /** The translation key naming this mount under the radio screen. */
    public String translationKey() {
        // The key also forms the end of the translation key, so one rename changes both.
        return "gui.skyfront.radio.camera." + key;
    }
}
