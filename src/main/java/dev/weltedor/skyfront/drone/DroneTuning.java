package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.config.SkyfrontConfig;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Every drone tuning figure, read straight from {@link SkyfrontConfig} unless the server has
 * sent its own figures, in which case those are used instead.
 */
public final class DroneTuning {

    /**
     * The tuning figures, each with its local config source. Whole-number and boolean settings
     * are carried as doubles; booleans are 1 or 0 and tested as {@code > 0.5}.
     */
    public enum Value {
        /**
         * Each constant's ordinal is its index in the arrays sent between server and client.
         * Reordering or inserting constants changes what each index means on both sides, and
         * acceptFromServer only catches a different count, not a different order.
         */
        MAVIC_CRASH_SPEED(() -> SkyfrontConfig.MAVIC_CRASH_SPEED.get()),
        MAVIC_MAX_DESCENT_SPEED(() -> SkyfrontConfig.MAVIC_MAX_DESCENT_SPEED.get()),
        MAVIC_FLIGHT_SECONDS(() -> (double) SkyfrontConfig.MAVIC_FLIGHT_SECONDS.get()),
        MAVIC_3T_TOP_SPEED(() -> SkyfrontConfig.MAVIC_3T_TOP_SPEED.get()),
        MAVIC_3T_FLIGHT_SECONDS(() -> (double) SkyfrontConfig.MAVIC_3T_FLIGHT_SECONDS.get()),
        INTERCEPTOR_TOP_SPEED(() -> SkyfrontConfig.INTERCEPTOR_TOP_SPEED.get()),
        INTERCEPTOR_CRASH_SPEED(() -> SkyfrontConfig.INTERCEPTOR_CRASH_SPEED.get()),
        INTERCEPTOR_FLIGHT_SECONDS(() -> (double) SkyfrontConfig.INTERCEPTOR_FLIGHT_SECONDS.get()),
        /**
         * Booleans travel as 1 or 0 so they fit the same double array; flag reads them back as
         * greater than 0.5.
         */
        INTERCEPTOR_RATE_MODE(() -> SkyfrontConfig.INTERCEPTOR_RATE_MODE.get() ? 1 : (double) 0),
        INTERCEPTOR_ROLL_PITCH_RATE(() -> SkyfrontConfig.INTERCEPTOR_ROLL_PITCH_RATE.get()),
        INTERCEPTOR_YAW_RATE(() -> SkyfrontConfig.INTERCEPTOR_YAW_RATE.get()),
        INTERCEPTOR_EXPO(() -> SkyfrontConfig.INTERCEPTOR_EXPO.get()),
        INTERCEPTOR_THRUST_TO_WEIGHT(() -> SkyfrontConfig.INTERCEPTOR_THRUST_TO_WEIGHT.get()),
        DETECTOR_RANGE(() -> (double) SkyfrontConfig.DETECTOR_RANGE.get()),
        DETECTOR_FEED_RADIUS(() -> (double) SkyfrontConfig.DETECTOR_FEED_RADIUS.get()),
        DETECTOR_LOD_RADIUS(() -> (double) SkyfrontConfig.DETECTOR_LOD_RADIUS.get()),
        BATTERY_DRAIN(() -> SkyfrontConfig.BATTERY_DRAIN.get() ? 1 : (double) 0),
        MAVIC_MAX_ZOOM(() -> SkyfrontConfig.MAVIC_MAX_ZOOM.get()),
        SHAHED_HEALTH(() -> SkyfrontConfig.SHAHED_HEALTH.get()),
        INTERCEPTOR_BATTERY_CELLS(() -> (double) SkyfrontConfig.INTERCEPTOR_BATTERY_CELLS.get()),
        INTERCEPTOR_BATTERY_MAH(() -> (double) SkyfrontConfig.INTERCEPTOR_BATTERY_MAH.get()),
        INTERCEPTOR_PEAK_CURRENT(() -> SkyfrontConfig.INTERCEPTOR_PEAK_CURRENT.get());

        private final Supplier<Double> local;

        Value(Supplier<Double> local) { this.local = local; }
    }

    /**
     * Cached once so snapshot and the length check do not copy the values array on every call.
     */
    private static final Value[] VALUES = Value.values();

    /**
     * What arrived from the server, or null when the local config is used.
     */
    @Nullable
    private static volatile double[] fromServer;

    /** The current value of {@code value}: the server's figure if one was received, else the local config. */
    public static double get(Value value) {
        // The volatile field is read once, so the null test and the lookup use the same array even
        // if clear or acceptFromServer runs in between.
        double[] received = fromServer;
        // The index is always in range, because only arrays whose length matches VALUES are ever
        // stored.
        return received != null ? received[value.ordinal()] : value.local.get();
    }

    /** Convenience for the boolean ones; they are carried as numbers. */
    public static boolean flag(Value value) {
        return get(value) > 0.5D;
    }

    /** A copy of the local config's figures, indexed by ordinal. */
    public static double[] snapshot() {
        double[] values = new double[VALUES.length];
        for (Value value : VALUES) {
            // This always reads the local config, even while server figures are held.
            values[value.ordinal()] = value.local.get();
        }
        return values;
    }

    /**
     * Accept a server's figures. A length mismatch means the two sides disagree about the list,
     * so the figures are ignored.
     */
    public static void acceptFromServer(double[] values) {
        // A null array throws here rather than clearing; use clear for that.
        if (values.length == VALUES.length) {
            // The array is copied, so later writes to the caller's array do not change the figures
            // in use.
            fromServer = values.clone();
        } else {
            DroneMod.LOGGER.warn("Drone tuning from the server has {} figures, expected {} "
                    + "\u2014 ignoring it", values.length, VALUES.length);
        }
    }

    /** Drops any server figures; the local config is read directly again. */
    public static void clear() {
        // The next get reads the config for each value again.
        fromServer = null;
    }

    private DroneTuning() {}
}
