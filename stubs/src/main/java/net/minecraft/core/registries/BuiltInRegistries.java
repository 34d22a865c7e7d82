// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries: only what Skyfront uses.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's registries, in the game's order. Vanilla objects register themselves in their own
 * class's static init; mod objects arrive through RegisterEvent.
 */
public class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME), Lifecycle.stable());
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT, Lifecycle.stable()));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK, Lifecycle.stable(), true));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE, Lifecycle.stable(), true));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM, Lifecycle.stable(), true));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE, Lifecycle.stable()));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, Lifecycle.stable()));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU, Lifecycle.stable()));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, Lifecycle.stable()));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB, Lifecycle.stable()));

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends MappedRegistry<T>> R add(R registry) {
        // Registers the new registry under the root at once and keeps no bootstrap for it, whereas
        // Minecraft's internalRegister also stores a bootstrap in LOADERS that bootStrap later
        // runs to fill the registry before freezing it.
        WRITABLE_REGISTRY.register((ResourceKey) ResourceKey.create(WRITABLE_REGISTRY.key(), registry.key().location()), registry);
        return registry;
    }
}
