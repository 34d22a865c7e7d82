// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializer: only what Skyfront uses.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    /** The value the other side gets: immutable values as they are, mutable ones copied. */
    T copy(T value);
}
