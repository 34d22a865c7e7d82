/*
 * Declares the drone entity types in one deferred register under the skyfront namespace. Each
 * holder field registers a name and a supplier, and the supplier builds the EntityType only when
 * the entity-type registry event fires after ENTITIES is attached to a mod event bus. Every type
 * is MISC, with a box width and height, a tracking range in chunks and a position update interval
 * in ticks. The KVN variants share one helper that bakes a fibre length into the factory, and
 * DroneItems passes these holders to its items.
 */
package dev.weltedor.skyfront.drone.registry;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.DroneStandEntity;
import dev.weltedor.skyfront.drone.entity.FpvDroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.entity.MolniyaDroneEntity;
import dev.weltedor.skyfront.drone.entity.ThermalDroneEntity;
import dev.weltedor.skyfront.drone.entity.ThermalInterceptorDroneEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the drone entity types.
 */
public final class DroneEntities {

    /**
     * Must stay above every holder field, including the ones built through kvn. Static fields
     * initialise in text order, so a register declared later would still be null when they call
     * register. Each name registered on it must be unique within the namespace.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "skyfront");

    /**
     * The base drone is tracked within 10 chunks, narrower than the 16 the other drone types use.
     * Like most of them, it sends its position every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroneEntity>> DRONE = ENTITIES.register(
            "drone",
            () -> EntityType.Builder.<DroneEntity>of(DroneEntity::new, MobCategory.MISC)
                    .sized(1.0F, 0.35F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("drone")
    );

    public static final DeferredHolder<EntityType<?>, EntityType<ThermalDroneEntity>> THERMAL_DRONE = ENTITIES.register(
            "thermal_drone",
            () -> EntityType.Builder.<ThermalDroneEntity>of(ThermalDroneEntity::new, MobCategory.MISC)
                    .sized(1.0F, 0.35F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("thermal_drone")
    );

    /**
     * Interceptors get a taller box than the plain and thermal drones, 0.8 high against 0.35.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InterceptorDroneEntity>> INTERCEPTOR_DRONE = ENTITIES
            .register(
                    "interceptor_drone",
                    () -> EntityType.Builder
                            .<InterceptorDroneEntity>of(InterceptorDroneEntity::new, MobCategory.MISC)
                            .sized(1.1F, 0.8F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("interceptor_drone")
            );

    public static final DeferredHolder<EntityType<?>, EntityType<ThermalInterceptorDroneEntity>> THERMAL_INTERCEPTOR_DRONE = ENTITIES
            .register(
                    "thermal_interceptor_drone",
                    () -> EntityType.Builder
                            .<ThermalInterceptorDroneEntity>of(
                                    ThermalInterceptorDroneEntity::new,
                                    MobCategory.MISC
                            )
                            .sized(1.1F, 0.8F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("thermal_interceptor_drone")
            );

    public static final DeferredHolder<EntityType<?>, EntityType<FpvDroneEntity>> FPV_DRONE = ENTITIES
            .register(
                    "fpv_drone",
                    () -> EntityType.Builder
                            .<FpvDroneEntity>of(FpvDroneEntity::new, MobCategory.MISC)
                            .sized(0.85F, 0.5F)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("fpv_drone")
            );

    /**
     * Each call registers a separate type: kvn_drone_250, kvn_drone_500 and kvn_drone_1000. All
     * three build KvnDroneEntity and differ only in the fibre value handed to it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KvnDroneEntity>> KVN_DRONE_250 = kvn(250);

    public static final DeferredHolder<EntityType<?>, EntityType<KvnDroneEntity>> KVN_DRONE_500 = kvn(500);

    public static final DeferredHolder<EntityType<?>, EntityType<KvnDroneEntity>> KVN_DRONE_1000 = kvn(1000);

    /** Registers a KVN drone type carrying the given fibre length in its name. */
    private static DeferredHolder<EntityType<?>, EntityType<KvnDroneEntity>> kvn(int fibre) {
        // The same string serves as the registry path and the build id. For example, fibre 250
        // gives kvn_drone_250, which matches the item name in DroneItems.
        String name = "kvn_drone_" + fibre;
        // The factory is a lambda rather than a constructor reference because KvnDroneEntity takes
        // the fibre as a third argument. The lambda captures fibre, so every entity created from
        // KVN_DRONE_500 gets 500.
        return ENTITIES.register(
                name,
                () -> EntityType.Builder
                        .of((EntityType<KvnDroneEntity> t, Level l) -> new KvnDroneEntity(t, l, fibre), MobCategory.MISC)
                        .sized(1.1F, 0.6F)
                        .clientTrackingRange(16)
                        .updateInterval(1)
                        .build(name)
        );
    }

    /**
     * The stand sends its position once every 20 ticks instead of every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroneStandEntity>> DRONE_STAND = ENTITIES.register(
            "drone_stand",
            () -> EntityType.Builder.<DroneStandEntity>of(DroneStandEntity::new, MobCategory.MISC)
                    .sized(0.64F, 0.225F)
                    .clientTrackingRange(16)
                    .updateInterval(20)
                    .build("drone_stand")
    );

    /**
     * This is the widest box in the file, 4.2 blocks across and 1 high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MolniyaDroneEntity>> MOLNIYA_DRONE = ENTITIES.register(
            "molniya_drone",
            () -> EntityType.Builder
                    .<MolniyaDroneEntity>of(MolniyaDroneEntity::new, MobCategory.MISC)
                    .sized(4.2F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("molniya_drone")
    );

    private DroneEntities() {}
}
