/*
 * Keeps one static thermal flag for the view, apart from any drone. isAvailable reads the drone,
 * toggle flips the flag and writes the result into the drone, and clear resets only the flag.
 */
package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.entity.DroneEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Whether the pilot's view is in thermal. Only drones with a thermal camera offer it;
 * telling the server is left to the caller ({@link DroneControl#toggleThermal}).
 */
public final class ThermalVision {
    private static boolean on;

    private ThermalVision() {
    }

    public static boolean isOn() {
        return on;
    }

    /** Whether the drone has a thermal camera; false without a drone. */
    public static boolean isAvailable(@Nullable DroneEntity drone) {
        return drone != null && drone.hasThermalCamera();
    }

    /**
     * Switches thermal on or off, and the local copy of the drone's camera with it, as the
     * server does when the payload arrives.
     */
    public static void toggle(DroneEntity drone) {
        // This does not check isAvailable, so callers check it first. The flag flips for any drone
        // passed, and the drone is then set to match it.
        on = !on;
        drone.setThermalCamera(on);
    }

    /** Back to the normal view, as at the end of a flight. */
    public static void clear() {
        on = false;
    }
}
