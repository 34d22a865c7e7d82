package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.entity.RebEntity;
import dev.weltedor.skyfront.reb.RebMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Which first-person view a drone's camera drops when a REB is in range, and how strongly the REBs around it jam it.
 */
public final class RebJamming {

    /**
     * NONE short-circuits strength() to 0.
     */
    public enum Link {
        /** Not jammable. */
        NONE,
        /** Interceptor, analog video. */
        ANALOG,
        /** Interceptor, digital video. */
        DIGITAL_FPV,
        /** Every other drone. */
        DIGITAL_CAMERA
    }

    /**
     * Sets are identity-based, so a REB is held once by reference whatever its equals() says.
     */
    private static final Map<ResourceKey<Level>, Set<RebEntity>> JAMMERS =
            new HashMap<>();

    private RebJamming() {}

    /** Registers a REB in its dimension; removed or moved REBs are dropped lazily in {@link #strength(DroneEntity)}. */
    public static void register(RebEntity reb) {
        // Registering the same REB again is a no-op.
        JAMMERS.computeIfAbsent(reb.level().dimension(),
                d -> Collections.newSetFromMap(new IdentityHashMap<>())).add(reb);
    }

    /** Drops every entry. */
    public static void clear() {
        JAMMERS.clear();
    }

    /** Which stack a drone carries. */
    public static Link link(DroneEntity drone) {
        // KVN drones are tested first, so they are never jammed.
        if (drone instanceof KvnDroneEntity) {
            return Link.NONE;
        }
        if (drone instanceof InterceptorDroneEntity interceptor) {
            return interceptor.analogVideo() ? Link.ANALOG : Link.DIGITAL_FPV;
        }
        return Link.DIGITAL_CAMERA;
    }

    /**
     * Degradation in 0..1 from the strongest enabled REB: 1 inside the full zone, falling linearly to 0 across the partial zone beyond it. The zones
     * come from each REB's current mode.
     */
    public static float strength(DroneEntity drone) {
        if (link(drone) == Link.NONE) {
            return 0.0F;
        }
        final Set<RebEntity> rebs = JAMMERS.get(drone.level().dimension());
        if (rebs == null || rebs.isEmpty()) {
            return 0.0F;
        }
        float worst = 0.0F;
        // An explicit iterator lets stale REBs be pruned during the same walk.
        for (final Iterator<RebEntity> it = rebs.iterator(); it.hasNext();) {
            final RebEntity reb = it.next();
            // REBs that are removed or no longer in this level are dropped here. This only happens
            // when a drone in that dimension asks.
            if (reb.isRemoved() || reb.level() != drone.level()) {
                it.remove();
                continue;
            }
            // Disabled REBs stay registered and are skipped until re-enabled.
            if (!reb.isEnabled()) {
                continue;
            }
            final RebMode mode = reb.mode();
            final double d = Math.sqrt(reb.distanceToSqr(drone));
            // The first full-zone hit returns at once, so later REBs are neither checked nor
            // pruned.
            if (d <= mode.radius) {
                return 1.0F;
            }
            // Example: radius 20, partial zone 10, distance 25 gives 0.5. With a partial zone of
            // 0, the infinite ratio clamps to 0 outside the radius.
            worst = Math.max(worst, (float) Mth.clamp(1.0 - (d - mode.radius) / mode.partialZone, 0.0, 1.0));
        }
        return worst;
    }
}
