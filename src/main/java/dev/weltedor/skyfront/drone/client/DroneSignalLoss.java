/*
 * Holds one client-wide signal-loss state in static fields and turns a tick count into two
 * thresholds. A caller starts it with begin, advances it with tick once per unpaused client tick,
 * and ends it with clear. isBlanked and showNoSignal compare the count against the blank delay for
 * the cause and the fixed badge delay. Because begin refuses while a loss is active, clear must
 * run before a new loss can take a different cause.
 */
package dev.weltedor.skyfront.drone.client;

/**
 * The signal-loss overlay of a camera drone, timed in client ticks from its start: the last
 * picture stays frozen in colour, then the feed blanks to a grey copy with its readouts
 * withheld, and the "No signal" badge comes up. It lasts until cleared: by the pilot letting
 * go, by the end of the flight, or by a predicted crash that was not confirmed.
 */
public final class DroneSignalLoss {

    /** Why the signal was lost; it sets how long the picture stays frozen. */
    public enum Cause {
        /** Out of range, out of battery or jammed: the receiver keeps the last frame a while. */
        OUT_OF_RANGE,
        /** Shot down: the camera is gone at once. */
        DESTROYED,
        /** Flown into something, possibly only predicted until the server confirms it. */
        CRASH
    }

    /** Ticks the frozen picture keeps its colour before the feed blanks, per cause. */
    private static final int BLANK_OUT_OF_RANGE = 40;
    /**
     * This is shorter than NO_SIGNAL_AFTER, so a destroyed drone's feed goes grey at tick 6, four
     * ticks before the badge. The other two causes show the badge first.
     */
    private static final int BLANK_DESTROYED = 6;
    /**
     * Past DroneControl's 20-tick confirmation window, so a predicted crash that is dismissed
     * gives the flight back without ever blanking.
     */
    private static final int BLANK_CRASH = 24;
    /** Ticks before the "No signal" badge shows, whatever the cause. */
    private static final int NO_SIGNAL_AFTER = 10;

    private static boolean active;
    /**
     * This is read only while active, and begin always overwrites it, so this starting value never
     * decides a timing.
     */
    private static Cause cause = Cause.OUT_OF_RANGE;
    /** Ticks since {@link #begin}; only counts while active. */
    private static int ticks;

    private DroneSignalLoss() {
    }

    /**
     * Starts the overlay. Returns false, changing nothing, when a loss is already running: the
     * first cause keeps its timing.
     */
    public static boolean begin(Cause why) {
        // Refusing here keeps the count running, so a second report during a loss neither restarts
        // nor retimes it.
        if (active) {
            return false;
        }
        active = true;
        cause = why;
        ticks = 0;
        return true;
    }

    /** Advances the overlay by one tick; DroneControl skips it while the game is paused. */
    public static void tick() {
        if (active) {
            ticks++;
        }
    }

    /**
     * Zeroing ticks as well keeps elapsed at 0 once the loss has ended.
     */
    public static void clear() {
        active = false;
        ticks = 0;
    }

    public static boolean isActive() {
        return active;
    }

    /** Whether the picture has gone grey and the readouts are withheld. */
    public static boolean isBlanked() {
        // The count is compared after tick has raised it. For OUT_OF_RANGE, the 40th tick after
        // begin turns this true, while the badge already came up at the 10th.
        return active && ticks >= blankAfter();
    }

    /** Whether the "No signal" badge replaces the flight status. */
    public static boolean showNoSignal() {
        return active && ticks >= NO_SIGNAL_AFTER;
    }

    /** Ticks since the loss began; 0 when none is running. */
    public static int elapsed() {
        return ticks;
    }

    private static int blankAfter() {
        return switch (cause) {
            case OUT_OF_RANGE -> BLANK_OUT_OF_RANGE;
            case DESTROYED -> BLANK_DESTROYED;
            case CRASH -> BLANK_CRASH;
        };
    }
}
