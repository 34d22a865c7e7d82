/*
 * Holds the mod id, a shared logger and the wiring of the item, entity and sound deferred
 * registers onto the mod event bus; id() builds resource locations in the mod's namespace.
 */
package dev.weltedor.skyfront.drone;

import com.mojang.logging.LogUtils;

import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.drone.registry.DroneSounds;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

import org.slf4j.Logger;

/**
 * Mod-wide constants and registry wiring.
 */
public final class DroneMod {

    public static final String MODID = "skyfront";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Wire the deferred registers onto the mod bus. */
    public static void register(IEventBus modBus) {
        DroneItems.ITEMS.register(modBus);
        DroneEntities.ENTITIES.register(modBus);
        DroneSounds.SOUNDS.register(modBus);
    }

    public static ResourceLocation id(String path) {
        // For example, id("drone") yields skyfront:drone.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private DroneMod() {
    }
}
