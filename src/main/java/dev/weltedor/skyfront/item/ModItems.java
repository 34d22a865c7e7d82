/*
 * Registers the mod's items in the "skyfront" namespace: two Shahed airframes, a launcher and the
 * REB item. Each is built by its supplier only after register attaches the register to the mod
 * event bus.
 */
package dev.weltedor.skyfront.item;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("skyfront");

    public static final DeferredItem<Item> SHAHED_136 =
            ITEMS.register("shahed_136", () -> new ShahedItem(new Item.Properties()));
    public static final DeferredItem<Item> JET_SHAHED =
            ITEMS.register("jet_shahed", () -> new ShahedItem(new Item.Properties(), ShahedItem.Airframe.JET));
    /**
     * Launchers stack to 16; ShahedItem and RebItem force a stack size of 1 whatever properties
     * they receive.
     */
    public static final DeferredItem<Item> LAUNCHER =
            ITEMS.register("launcher", () -> new LauncherItem(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<Item> REB =
            ITEMS.register("reb", () -> new dev.weltedor.skyfront.item.RebItem(new Item.Properties()));

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
