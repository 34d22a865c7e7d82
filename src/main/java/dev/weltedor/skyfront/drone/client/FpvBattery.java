package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.FpvPack;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side electrical model for the flown pack: current draw and voltage sag, derived from the
 * charge the drone reports and from how it is being flown.
 */
public final class FpvBattery {
    /** Internal resistance per cell, in ohms. */
    private static final double CELL_RESISTANCE = 0.006;
    /** Draw while armed with no load, in amps. */
    private static final double IDLE_CURRENT = 1.5;
    /**
     * Current while disarmed, in amps.
     */
    private static final double DISARMED_CURRENT = 0.4;
    /** Shares of the peak current from hovering, from stick input and from speed. */
    private static final double HOVER_LOAD = 0.35;
    private static final double STICK_LOAD = 0.50;
    private static final double SPEED_LOAD = 0.25;
    /**
     * Each tick closes 25% of the gap to the demand, about 68% after four ticks.
     */
    private static final double LOAD_RESPONSE = 0.25;
    /** Voltage falls fast under load and recovers slowly. */
    private static final double SAG_FALL = 0.45;
    private static final double SAG_RECOVER = 0.12;

    private static boolean armed;
    /** Game time each drone was armed at. */
    private static final Map<UUID, Long> ARMED_AT = new HashMap<>();
    /** Armed seconds each drone had when it was last disarmed. */
    private static final Map<UUID, Integer> STOPPED_AT = new HashMap<>();
    @Nullable private static DroneEntity reading;
    private static double load;
    private static double voltage;

    /** Starts reading {@code drone} as armed, keeping an armed time it already has. */
    public static void arm(DroneEntity drone) {
        armed = true;
        reading = drone;
        load = 0;
        // Starts with no sag; the next tick pulls it down by the idle current.
        voltage = openCircuitVolts(drone.getCharge());
        // putIfAbsent keeps the clock running across the implicit re-arm in tick.
        ARMED_AT.putIfAbsent(drone.getUUID(), drone.level().getGameTime());
    }

    /** Arms {@code drone} with its armed time restarted from now. */
    public static void armedNow(DroneEntity drone) {
        // Cleared so armedSeconds reads the live clock, not the old stop value.
        STOPPED_AT.remove(drone.getUUID());
        ARMED_AT.put(drone.getUUID(), drone.level().getGameTime());
        arm(drone);
    }

    /** Stops the armed clock and remembers how long it ran. */
    public static void disarm(DroneEntity drone) {
        armed = false;
        reading = drone;
        load = 0;
        var since = ARMED_AT.remove(drone.getUUID());
        if (since != null) {
            // Ticks over 20 gives whole seconds, truncated.
            STOPPED_AT.put(drone.getUUID(), (int) ((drone.level().getGameTime() - since) / 20));
        }
        // A positive reading is kept. It is reseeded only after reset zeroed it, using the
        // disarmed current, since armed is already false.
        if (voltage <= 0) voltage = openCircuitVolts(drone.getCharge()) - sagVolts();
    }

    /** Forgets the current reading. */
    public static void reset() {
        armed = false;
        reading = null;
        load = 0;
        voltage = 0;
    }

    /** Lets the voltage recover toward its resting value. */
    public static void rest(DroneEntity drone) {
        var target = openCircuitVolts(drone.getCharge()) - sagVolts();
        // Always moves at the slow rate, whether the target is above or below.
        voltage += (target - voltage) * SAG_RECOVER;
    }

    public static boolean isArmed() {
        return armed;
    }

    /** Seconds the current drone has been armed, or had been when it was last disarmed. */
    public static int armedSeconds() {
        DroneEntity drone = reading;
        if (drone == null) return 0;
        var since = ARMED_AT.get(drone.getUUID());
        // Clamped at 0 in case game time reads below the stored arm time.
        if (since != null) return (int) Math.max(0, (drone.level().getGameTime() - since) / 20);
        return STOPPED_AT.getOrDefault(drone.getUUID(), 0);
    }

    /** Advance the electrical calculations by one fixed-step tick. */
    public static void tick(DroneEntity drone) {
        // Arms implicitly; an existing armed time is kept.
        if (!armed) arm(drone);

        // Blocks per tick to km/h.
        double speedKmh = drone.getDeltaMovement().length() * SkyfrontConfig.KMH_PER_BLOCK_TICK;
        double demand = drone.isGrounded() ? 0
                : HOVER_LOAD + STICK_LOAD * drone.inputLoad()
                + SPEED_LOAD * Math.min(1, speedKmh / Math.max(1, topSpeedKmh(drone)));
        load += (Mth.clamp(demand, 0, 1) - load) * LOAD_RESPONSE;

        // Load must be updated first; sagVolts reads it through amps().
        double target = openCircuitVolts(drone.getCharge()) - sagVolts();
        double response = target < voltage ? SAG_FALL : SAG_RECOVER;
        voltage += (target - voltage) * response;
    }

    public static int cells() {
        return (int) DroneTuning.get(DroneTuning.Value.INTERCEPTOR_BATTERY_CELLS);
    }

    public static double packVolts() {
        return voltage;
    }

    public static double cellVolts() {
        return voltage / Math.max(1, cells());
    }

    public static double amps() {
        // For example, load 0.5 with a 100 A peak gives 1.5 + 50 = 51.5 A.
        return armed ? IDLE_CURRENT + load * DroneTuning.get(DroneTuning.Value.INTERCEPTOR_PEAK_CURRENT)
                : DISARMED_CURRENT;
    }

    /** Top speed the speed share of the load is measured against. */
    private static double topSpeedKmh(DroneEntity drone) {
        // Interceptors use their own top speed; other drones use the tuning value.
        return drone instanceof InterceptorDroneEntity interceptor
                ? interceptor.topSpeedKmh() : DroneTuning.get(DroneTuning.Value.INTERCEPTOR_TOP_SPEED);
    }

    public static int mahDrawn(DroneEntity drone) {
        // For example, charge 0.75 of a 1500 mAh pack gives 375 mAh drawn.
        return (int) Math.round((1 - drone.getCharge())
                * DroneTuning.get(DroneTuning.Value.INTERCEPTOR_BATTERY_MAH));
    }

    /** Current for a drone from the given state, without the smoothing of {@link #tick}. */
    public static double ampsFor(boolean armed, float inputLoad, boolean grounded,
                                 double speedKmh, double topSpeedKmh) {
        if (!armed) return DISARMED_CURRENT;
        // The same demand as tick, applied directly instead of smoothed.
        double demand = grounded ? 0
                : HOVER_LOAD + STICK_LOAD * inputLoad
                + SPEED_LOAD * Math.min(1, speedKmh / Math.max(1, topSpeedKmh));
        return IDLE_CURRENT + Mth.clamp(demand, 0, 1)
                * DroneTuning.get(DroneTuning.Value.INTERCEPTOR_PEAK_CURRENT);
    }

    public static double packVoltsFor(float charge, double amps) {
        // The same sag as sagVolts; with 6 cells at 60 A that is 60 * 0.006 * 6 = 2.16 V.
        return openCircuitVolts(charge) - amps * CELL_RESISTANCE * cells();
    }

    /** Same as {@link #mahDrawn} for a given charge. */
    public static int mahFor(float charge) {
        return (int) Math.round((1 - charge)
                * DroneTuning.get(DroneTuning.Value.INTERCEPTOR_BATTERY_MAH));
    }

    private static double openCircuitVolts(float charge) {
        return FpvPack.openCircuitCellVolts(charge) * cells();
    }

    private static double sagVolts() {
        return amps() * CELL_RESISTANCE * cells();
    }

    private FpvBattery() {
    }
}
