// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.Heightmap: only what Skyfront uses.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Per column, the first free height above the topmost block matching the type's test, packed as
 * the real one: (height - minY) in ceil(log2(height + 1)) bits, values never spanning two longs.
 */
public class Heightmap {
    private final long[] data;
    private final int bits;
    private final Predicate<BlockState> isOpaque;
    private final ChunkAccess chunk;

    public Heightmap(ChunkAccess chunk, Heightmap.Types type) {
        this.isOpaque = type.isOpaque();
        this.chunk = chunk;
        this.bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
        this.data = new long[(256 + 64 / bits - 1) / (64 / bits)];
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Heightmap.Types> types) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bottom = chunk.getMinBuildHeight();
        for (Heightmap.Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int y = chunk.getMaxBuildHeight() - 1;
                    while (y >= bottom) {
                        if (chunk.getSection(chunk.getSectionIndex(y)).hasOnlyAir()) {
                            y = (y >> 4 << 4) - 1;
                            continue;
                        }
                        cursor.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
                        if (map.isOpaque.test(chunk.getBlockState(cursor))) break;
                        y--;
                    }
                    map.setHeight(x, z, Math.max(y, bottom - 1) + 1);
                }
            }
        }
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int j = y - 1; j >= chunk.getMinBuildHeight(); j--) {
                cursor.set(chunk.getPos().getMinBlockX() + x, j, chunk.getPos().getMinBlockZ() + z);
                if (isOpaque.test(chunk.getBlockState(cursor))) {
                    setHeight(x, z, j + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return get(x + z * 16) + chunk.getMinBuildHeight();
    }

    private void setHeight(int x, int z, int height) {
        int index = x + z * 16, per = 64 / bits, shift = index % per * bits;
        long mask = (1L << bits) - 1L;
        data[index / per] = data[index / per] & ~(mask << shift) | ((long) (height - chunk.getMinBuildHeight()) & mask) << shift;
    }

    private int get(int index) {
        int per = 64 / bits;
        return (int) (data[index / per] >>> index % per * bits & (1L << bits) - 1L);
    }

    public void setRawData(ChunkAccess chunk, Heightmap.Types type, long[] raw) {
        // On a length mismatch this recomputes the type from the blocks without logging, where the
        // game also logs a warning.
        if (raw.length == data.length) System.arraycopy(raw, 0, data, 0, raw.length);
        else primeHeightmaps(chunk, Set.of(type));
    }

    public long[] getRawData() {
        return data;
    }

    public static enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", false, state -> !state.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", true, state -> !state.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", false, BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", false, BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", true, state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Unlike the game, this test does not exclude leaf blocks, so here it matches
         * MOTION_BLOCKING.
         */
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", false, state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final String serializationKey;
        private final boolean sendToClient;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, boolean sendToClient, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.sendToClient = sendToClient;
            this.isOpaque = isOpaque;
        }

        public String getSerializationKey() {
            return serializationKey;
        }

        public boolean sendToClient() {
            return sendToClient;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
