/*
 * Registers the terminal's block entity type in a deferred register under the "skyfront"
 * namespace. The holder resolves only after register hands that register to the mod event bus, and
 * ShahedTerminalBlockEntity's constructor reads the holder, so no terminal can be built before
 * then.
 */
package dev.weltedor.skyfront.block.entity;

import dev.weltedor.skyfront.block.ModBlocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "skyfront");

    /**
     * The type is tied to the terminal block alone, and build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShahedTerminalBlockEntity>> SHAHED_TERMINAL =
            BLOCK_ENTITIES.register("shahed_terminal", () ->
                    BlockEntityType.Builder.of(ShahedTerminalBlockEntity::new, ModBlocks.SHAHED_TERMINAL.get()).build(null));

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
