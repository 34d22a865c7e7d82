// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.ChunkSource: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource implements AutoCloseable {
    /** The full chunk at x, z; with {@code load} false, null unless it is loaded. */
    @Nullable
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, false) != null;
    }

    public abstract LevelLightEngine getLightEngine();

    @Override
    public void close() {
    }
}
