/*
 * Changes only the thermal flag and the item the drone packs into; every flight method comes from
 * InterceptorDroneEntity.
 */
package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The P1-SUN interceptor with a thermal camera; it flies as the plain one does.
 */
public class ThermalInterceptorDroneEntity extends InterceptorDroneEntity {

    public ThermalInterceptorDroneEntity(EntityType<? extends ThermalInterceptorDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hasThermalCamera() {
        return true;
    }

    /**
     * Returns the thermal item, so packing the drone up does not turn it into the plain
     * interceptor.
     */
    @Override
    public ItemStack packedItem() {
        return new ItemStack(DroneItems.THERMAL_INTERCEPTOR_DRONE.get());
    }
}
