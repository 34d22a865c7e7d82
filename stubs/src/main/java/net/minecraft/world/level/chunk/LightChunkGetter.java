// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LightChunkGetter: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

public interface LightChunkGetter {
    /** The loaded chunk that holds the light of x, z, or null. */
    @Nullable
    LevelChunk getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();
}
