/*
 * Registers Skyfront's three blocks, each with a block item, through deferred registers that fill
 * in when the mod event bus runs registration. Each static field is created as the class loads by
 * registerWithItem, which puts the block in BLOCKS and its item in ModItems.ITEMS. register then
 * hands the block register to the bus, and it must be called before any of these holders can
 * resolve.
 */
package dev.weltedor.skyfront.block;

import dev.weltedor.skyfront.item.ModItems;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {

    /**
     * Every block below is registered in the "skyfront" namespace, for example skyfront:siren.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("skyfront");

    /**
     * Drawn by its block entity renderer only, so it must not hide the faces of its neighbours.
     */
    public static final DeferredBlock<Block> SHAHED_TERMINAL = registerWithItem("shahed_terminal",
            () -> new ShahedTerminalBlock(BlockBehaviour.Properties.of().strength(3.5F).sound(SoundType.METAL).noOcclusion()));
    /**
     * The radar and the siren keep the default occlusion, unlike the terminal.
     */
    public static final DeferredBlock<Block> SHAHED_RADAR = registerWithItem("shahed_radar",
            () -> new ShahedRadarBlock(BlockBehaviour.Properties.of().strength(3.5F).sound(SoundType.METAL)));
    public static final DeferredBlock<Block> SIREN = registerWithItem("siren",
            () -> new SirenBlock(BlockBehaviour.Properties.of().strength(3.5F).sound(SoundType.METAL)));

    /**
     * Registers the block and, under the same name in ModItems.ITEMS, its block item. This runs
     * when the class loads, which is before SkyfrontMod gives the old-name aliases.
     */
    private static DeferredBlock<Block> registerWithItem(String name, Supplier<Block> block) {
        DeferredBlock<Block> holder = BLOCKS.register(name, block);
        // The item is registered from the holder returned just above. The block itself is built
        // only when the supplier runs at registration.
        ModItems.ITEMS.registerSimpleBlockItem(holder);
        return holder;
    }

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
