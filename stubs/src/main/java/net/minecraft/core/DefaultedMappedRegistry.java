// Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedMappedRegistry: only what Skyfront uses.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Unknown ids and values answer with the default entry (air, pig), as in the game. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    /**
     * The hasIntrusiveHolders argument is dropped here, whereas the game passes it on to the
     * MappedRegistry constructor.
     */
    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean hasIntrusiveHolders) {
        super(key, lifecycle);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation key = super.getKey(value);
        return key == null ? defaultKey : key;
    }

    @Override
    public int getId(@Nullable T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(super.get(defaultKey)) : id;
    }

    @Nullable
    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? super.get(defaultKey) : value;
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation name) {
        T value = super.get(name);
        return value == null ? super.get(defaultKey) : value;
    }
}
