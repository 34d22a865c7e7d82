// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.IRegistryExtension: only what Skyfront uses.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IRegistryExtension<T> {
    /** Makes {@code from} resolve to {@code to} in every lookup by id. */
    void addAlias(ResourceLocation from, ResourceLocation to);

    ResourceLocation resolve(ResourceLocation name);
}
