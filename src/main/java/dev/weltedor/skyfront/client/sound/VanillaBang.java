package dev.weltedor.skyfront.client.sound;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Keeps a short list of points where the vanilla explosion sound should be
 * suppressed for a few ticks.
 */
@OnlyIn(Dist.CLIENT)
public final class VanillaBang {
    /** How many game ticks a mute stays active. */
    private static final long WINDOW = 40;
    /** Radius in blocks around a muted point. */
    private static final double NEAR = 2;

    private VanillaBang() {
    }

    private record Muted(Vec3 at, long until) {
    }

    private static final Deque<Muted> MUTED = new ArrayDeque<>();

    /** Mutes vanilla explosion sounds near the given point for the next few ticks. */
    public static void mute(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Entries are appended in call order, and repeated mutes at the same point are all kept.
        MUTED.addLast(new Muted(at, mc.level.getGameTime() + WINDOW));
    }

    /**
     * Reports whether a live mute lies near the point. Stale entries are pruned first, and this is
     * the only place the list shrinks.
     */
    public static boolean muted(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || MUTED.isEmpty()) {
            return false;
        }
        // A mute made at 100 runs until 140. It is kept for now 100 to 140, dropped at 141, and
        // also dropped if now falls to 99.
        long now = mc.level.getGameTime();
        // Drop expired mutes, and any that lie further ahead than one window
        // (the world time went backwards).
        MUTED.removeIf(entry -> entry.until() < now || entry.until() - WINDOW > now);
        // This is NEAR squared, 2 * 2 = 4. A point exactly on that bound still counts as muted.
        double near = NEAR * NEAR;
        for (Muted entry : MUTED) {
            if (entry.at().distanceToSqr(x, y, z) <= near) {
                return true;
            }
        }
        return false;
    }
}
