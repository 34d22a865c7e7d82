// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponents: only what Skyfront uses.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;

/** The vanilla component types the mod uses, registered in DATA_COMPONENT_TYPE by this class's static init. */
public class DataComponents {
    /**
     * CUSTOM_DATA gets no codec here, whereas the game makes it persistent with CustomData.CODEC.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", builder -> builder);

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, builder.apply(DataComponentType.builder()).build());
    }
}
