/*
 * Registers the skyfront drone items and the detector item, each limited to a stack of one. Most
 * entries build a DroneItem from the matching holder in DroneEntities, so an item is linked to its
 * entity type by the holder passed in, not by name. The holder is read only when the item supplier
 * runs at registration.
 */
package dev.weltedor.skyfront.drone.registry;

import dev.weltedor.skyfront.detector.DetectorItem;
import dev.weltedor.skyfront.drone.item.DroneItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Holders for the drone items. */
public final class DroneItems {

    /**
     * Must precede the item fields, because they call registerItem on it during class
     * initialisation in text order.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("skyfront");

    /**
     * Uses the single-argument DroneItem constructor. The entity type for the plain drone is
     * therefore settled inside DroneItem rather than passed here.
     */
    public static final DeferredItem<Item>
            DRONE =
            ITEMS.registerItem(
                    "drone",
                    DroneItem::new,
                    new Item.Properties().stacksTo(1)
            );

    public static final DeferredItem<Item>
            THERMAL_DRONE =
            ITEMS.registerItem(
                    "thermal_drone",
                    properties -> new DroneItem(properties, DroneEntities.THERMAL_DRONE),
                    new Item.Properties().stacksTo(1)
            );

    public static final DeferredItem<Item>
            INTERCEPTOR_DRONE =
            ITEMS.registerItem(
                    "interceptor_drone",
                    properties -> new DroneItem(
                            properties,
                            DroneEntities.INTERCEPTOR_DRONE
                    ),
                    new Item.Properties().stacksTo(1)
            );

    public static final DeferredItem<Item> THERMAL_INTERCEPTOR_DRONE = ITEMS.registerItem(
            "thermal_interceptor_drone",
            properties -> new DroneItem(
                    properties,
                    DroneEntities.THERMAL_INTERCEPTOR_DRONE
            ),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Item> FPV_DRONE = ITEMS.registerItem(
            "fpv_drone",
            properties -> new DroneItem(properties, DroneEntities.FPV_DRONE),
            new Item.Properties().stacksTo(1)
    );

    /**
     * This is the only entry that passes a third argument to DroneItem, here set to true.
     */
    public static final DeferredItem<Item> MOLNIYA_DRONE = ITEMS.registerItem(
            "molniya_drone",
            properties -> new DroneItem(properties, DroneEntities.MOLNIYA_DRONE, true),
            new Item.Properties().stacksTo(1)
    );

    /**
     * Item names repeat the entity names built by DroneEntities.kvn, so kvn_drone_250 is built
     * with the holder of the 250 fibre type.
     */
    public static final DeferredItem<Item> KVN_DRONE_250 = ITEMS.registerItem(
            "kvn_drone_250",
            properties -> new DroneItem(properties, DroneEntities.KVN_DRONE_250),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Item> KVN_DRONE_500 = ITEMS.registerItem(
            "kvn_drone_500",
            properties -> new DroneItem(properties, DroneEntities.KVN_DRONE_500),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Item> KVN_DRONE_1000 = ITEMS.registerItem(
            "kvn_drone_1000",
            properties -> new DroneItem(properties, DroneEntities.KVN_DRONE_1000),
            new Item.Properties().stacksTo(1)
    );

    /**
     * The detector is not a drone item. It comes from the detector package and is registered here
     * with the same one-item stack limit.
     */
    public static final DeferredItem<Item> DRONE_DETECTOR = ITEMS.registerItem(
            "drone_detector",
            DetectorItem::new,
            new Item.Properties().stacksTo(1)
    );

    private DroneItems() {}
}
