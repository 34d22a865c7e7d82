package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.entity.DroneEntity;

import net.minecraft.util.Mth;

/**
 * Which drone is jammed, and how much, as the client shows it.
 *
 * <p>The server reports the strength; the easing toward it happens here.
 */
public final class DroneJam {
    /**
     * A report older than 1.5 s eases back toward 0, so jamming fades if the server stops sending
     * reports.
     */
    private static final long STALE_MS = 1500L;
    private static final float EASE_PER_SECOND = 3.0F;

    private static int droneId = -1;
    private static float reported;
    private static long reportedAt;
    private static float shown;
    private static long shownAt;

    private DroneJam() {
    }

    public static void accept(int id, float strength) {
        if (id != droneId) {
            shown = 0.0F; // a new drone starts from a clean signal
        }
        droneId = id;
        // Out-of-range strengths are clamped into 0..1.
        reported = Mth.clamp(strength, 0.0F, 1.0F);
        reportedAt = System.currentTimeMillis();
    }

    public static void clear() {
        droneId = -1;
        reported = 0.0F;
        shown = 0.0F;
    }

    /**
     * The jamming level for the drone under control, eased from where it was. Reports for
     * other drones or older than {@link #STALE_MS} count as none.
     */
    public static float level() {
        DroneEntity drone = DroneControl.drone();
        long now = System.currentTimeMillis();
        float target = drone != null && drone.getId() == droneId && now - reportedAt < STALE_MS
                ? reported : 0.0F;
        // The step is capped at 0.25 s, so after a pause at most 0.75 of the gap closes in one
        // call. At a 20 ms frame the step closes 0.06 of it. Every call advances shownAt.
        float seconds = Mth.clamp((now - shownAt) / 1000.0F, 0.0F, 0.25F);
        shownAt = now;
        shown += (target - shown) * Math.min(1.0F, seconds * EASE_PER_SECOND);
        if (Math.abs(target - shown) < 0.002F) {
            shown = target; // settle rather than asymptote forever
        }
        return shown;
    }
}
