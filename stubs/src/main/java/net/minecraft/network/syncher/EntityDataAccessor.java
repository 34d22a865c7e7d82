// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataAccessor: only what Skyfront uses.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof EntityDataAccessor<?> a && id == a.id;
    }

    @Override
    public int hashCode() { return id; }
}
