/*
 * Declares two deferred registers under the "skyfront" namespace, one for menu types and one for
 * data component types, and keeps the holders of the REB menu and its three item components. The
 * holders resolve only once register(bus) has attached both registers and the registry events have
 * run. RebMenu's constructor calls REB_MENU.get(), so no menu may be built before then. The menu
 * type is made through IMenuTypeExtension, so the client builds its copy with RebMenu.fromNetwork
 * from the extra buffer data. Each component is both saved and sent to clients.
 */
package dev.weltedor.skyfront.reb;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry holders for the REB feature, grouped in one place.
 */
public final class RebRegistries {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "skyfront");
    /**
     * Menus and components live in different vanilla registries, so each needs its own deferred
     * register.
     */
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "skyfront");

    /** The target entity id travels in the buf. */
    public static final DeferredHolder<MenuType<?>, MenuType<RebMenu>> REB_MENU =
            MENUS.register("reb", () -> IMenuTypeExtension.create(RebMenu::fromNetwork));

    /** Whether the REB's jamming field is active. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> REB_ENABLED =
            COMPONENTS.register("reb_enabled", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    /** {@code RebMode} index, stored as a plain int. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> REB_MODE =
            COMPONENTS.register("reb_mode", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** The REB's battery, as container contents. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> REB_BATTERY =
            COMPONENTS.register("reb_battery", () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC).build());

    /**
     * Holds only static holders, so it is never instantiated.
     */
    private RebRegistries() {}

    /**
     * Must be called with the mod event bus before registration fires, or every holder below stays
     * unbound and get() fails.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
        COMPONENTS.register(bus);
    }
}
