/*
 * Overrides the base drone's per-model values. The thermal flag is fixed true, while range, flight
 * time and top speed are read from config or tuning on every call, so a changed value applies to
 * drones already flying.
 */
package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Mavic 3T: the Mavic with a thermal camera, a longer battery, a longer link and a speed cap.
 * Everything else is the Mavic 3 Pro's.
 */
public class ThermalDroneEntity extends DroneEntity {

    public ThermalDroneEntity(EntityType<? extends ThermalDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hasThermalCamera() {
        return true;
    }

    @Override
    public double controlRange() {
        return SkyfrontConfig.MAVIC_3T_CONTROL_RANGE.get();
    }

    /**
     * The cast applies to the tuning value before the multiply, so a setting of 30.7 seconds gives
     * 30 × 20 = 600 ticks.
     */
    @Override
    public int fullFlightTicks() {
        // Whole seconds before scaling, as the Mavic 3 Pro does.
        return (int) DroneTuning.get(DroneTuning.Value.MAVIC_3T_FLIGHT_SECONDS) * 20;
    }

    /**
     * For example, a tuning of 36 km/h gives 0.5 blocks per tick.
     */
    @Override
    protected double topSpeed() {
        // 72 km/h is one block per tick.
        return DroneTuning.get(DroneTuning.Value.MAVIC_3T_TOP_SPEED) / SkyfrontConfig.KMH_PER_BLOCK_TICK;
    }

    @Override
    public ItemStack packedItem() {
        return new ItemStack(DroneItems.THERMAL_DRONE.get());
    }
}
