// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.ChunkAccess: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkAccess implements BlockGetter {
}
