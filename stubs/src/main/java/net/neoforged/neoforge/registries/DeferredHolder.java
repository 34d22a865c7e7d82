// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredHolder: only what Skyfront uses.
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> implements net.minecraft.core.Holder<R>, java.util.function.Supplier<T> {
}
