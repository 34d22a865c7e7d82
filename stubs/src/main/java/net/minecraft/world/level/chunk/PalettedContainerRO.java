// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.PalettedContainerRO: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    void write(FriendlyByteBuf buffer);

    PalettedContainer<T> recreate();
}
