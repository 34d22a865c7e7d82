/*
 * Registers the Shahed, jet Shahed, debris, REB and launcher entity types in a deferred register
 * for the skyfront namespace, each MISC with a box size, a tracking range in chunks and an update
 * interval in ticks. The holders bind only after register has attached ENTITY_TYPES to the mod
 * event bus and the entity-type registry event has fired, so reading one earlier fails. Both
 * Shahed types build ShahedEntity with the same 3.0 by 1.5 box and are tracked up to 600 chunks,
 * far beyond the other types here. The launcher has a 3.1 by 1.7 box and sends its position only
 * every 20 ticks.
 */
package dev.weltedor.skyfront.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity type registration for Skyfront.
 */
public class ModEntities {

    /**
     * Created from the built-in entity-type registry rather than a registry key. It still feeds
     * the same registry and namespace as the register in DroneEntities, so names must not clash
     * between the two.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "skyfront");

    /**
     * Shahed UAV. Fast flyer, tracked at long range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShahedEntity>> SHAHED =
            ENTITY_TYPES.register("shahed", () -> EntityType.Builder.<ShahedEntity>of(
                            ShahedEntity::new, MobCategory.MISC)
                    .sized(3.0F, 1.5F)
                    .clientTrackingRange(600)
                    // Send position updates every tick
                    .updateInterval(1)
                    // Force velocity packets so the client always has the current velocity
                    // between position packets.
                    .setShouldReceiveVelocityUpdates(true)
                    .build("shahed"));

    /** Jet Shahed variant. */
    public static final DeferredHolder<EntityType<?>, EntityType<ShahedEntity>> JET_SHAHED =
            ENTITY_TYPES.register("jet_shahed", () -> EntityType.Builder.<ShahedEntity>of(
                            ShahedEntity::new, MobCategory.MISC)
                    .sized(3.0F, 1.5F)
                    .clientTrackingRange(600)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("jet_shahed"));

    /**
     * Debris from a shot-down drone.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DebrisEntity>> DEBRIS =
            ENTITY_TYPES.register("debris", () -> EntityType.Builder.<DebrisEntity>of(
                            DebrisEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.3F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("debris"));

    /**
     * The REB.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RebEntity>> REB =
            ENTITY_TYPES.register("reb", () -> EntityType.Builder.<RebEntity>of(
                            RebEntity::new, MobCategory.MISC)
                    .sized(1.375F, 0.72F)
                    .clientTrackingRange(10)
                    .updateInterval(5)
                    .build("reb"));

    /**
     * The launch rail; owns the placement footprint and the seated drone.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LauncherEntity>> LAUNCHER =
            ENTITY_TYPES.register("launcher", () -> EntityType.Builder.<LauncherEntity>of(
                            LauncherEntity::new, MobCategory.MISC)
                    .sized(3.1F, 1.7F)
                    .clientTrackingRange(10)
                    // Static, so position updates are rarely needed.
                    .updateInterval(20)
                    .build("launcher"));

    /**
     * Must be called once with the mod event bus while the mod is being constructed. If it is
     * attached after the registration event, no supplier runs and every holder in this class stays
     * unbound.
     */
    public static void register(IEventBus eventBus) {
        // Hands the register to the bus, which then creates each EntityType from its supplier when
        // the event fires.
        ENTITY_TYPES.register(eventBus);
    }
}
