/*
 * Adds one creative-mode tab in the "skyfront" namespace that lists the mod's Shahed gear, blocks
 * and drone items, with the propeller Shahed item as its icon. The tab sits in a deferred
 * register, so it is only created after register(eventBus) attaches that register to the mod event
 * bus. The item and block holders are resolved inside the callbacks, so their own registers must
 * also be attached before the tab's contents are built.
 */
package dev.weltedor.skyfront.item;

import dev.weltedor.skyfront.block.ModBlocks;
import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {

    /**
     * Deferred register for creative tabs; nothing in it exists until register below hooks it to
     * the bus.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "skyfront");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SKYFRONT_TAB =
            CREATIVE_MODE_TABS.register("skyfront_tab", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.SHAHED_136.get()))
                    .title(Component.translatable("itemGroup.skyfront"))
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.SHAHED_136.get());
                        output.accept(ModItems.JET_SHAHED.get());
                        output.accept(ModItems.LAUNCHER.get());
                        output.accept(ModItems.REB.get());
                        output.accept(ModBlocks.SHAHED_TERMINAL.get());
                        output.accept(ModBlocks.SHAHED_RADAR.get());
                        output.accept(ModBlocks.SIREN.get());

                        output.accept(DroneItems.DRONE.get());
                        output.accept(DroneItems.THERMAL_DRONE.get());
                        output.accept(DroneItems.INTERCEPTOR_DRONE.get());
                        output.accept(DroneItems.THERMAL_INTERCEPTOR_DRONE.get());
                        output.accept(DroneItems.FPV_DRONE.get());
                        output.accept(DroneItems.MOLNIYA_DRONE.get());
                        output.accept(DroneItems.KVN_DRONE_250.get());
                        output.accept(DroneItems.KVN_DRONE_500.get());
                        output.accept(DroneItems.KVN_DRONE_1000.get());
                        output.accept(DroneItems.DRONE_DETECTOR.get());

                        // SBW monitor; skipped when none is available.
                        ItemStack sbwMonitor = SbwMonitor.newMonitor();
                        if (!sbwMonitor.isEmpty()) output.accept(sbwMonitor);
                    }).build());


    /**
     * Must be called with the mod event bus during mod setup, or the tab is never registered.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
