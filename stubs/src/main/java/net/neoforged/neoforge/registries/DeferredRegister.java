// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredRegister: only what Skyfront uses.
package net.neoforged.neoforge.registries;

import net.minecraft.world.level.block.Blocks;

public class DeferredRegister<T> {
    public static class Items extends DeferredRegister<net.minecraft.world.item.Item> {}
    public static class Blocks extends DeferredRegister<net.minecraft.world.level.block.Block> {}
}
