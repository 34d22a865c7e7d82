// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.lighting.LevelLightEngine: only what Skyfront uses.
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Light read from the loaded chunks, without a propagation queue: sky light is full above the
 * topmost motion-blocking block of a column and dark below it; block light falls off by one per
 * block (taxicab) from each emitting block, through anything. Unloaded columns read as open sky.
 */
public class LevelLightEngine {
    public static final int LIGHT_SECTION_PADDING = 1;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final LightChunkGetter chunks;
    private final LayerLightEventListener sky;
    private final LayerLightEventListener block;

    public LevelLightEngine(LightChunkGetter lightChunkGetter, boolean blockLight, boolean skyLight) {
        this.chunks = lightChunkGetter;
        this.levelHeightAccessor = lightChunkGetter.getLevel();
        this.sky = new Layer(true, skyLight);
        this.block = new Layer(false, blockLight);
    }

    public LayerLightEventListener getLayerListener(LightLayer type) {
        return type == LightLayer.BLOCK ? block : sky;
    }

    public int getRawBrightness(BlockPos pos, int amount) {
        return Math.max(sky.getLightValue(pos) - amount, block.getLightValue(pos));
    }

    public int getLightSectionCount() {
        return levelHeightAccessor.getSectionsCount() + 2 * LIGHT_SECTION_PADDING;
    }

    public int getMinLightSection() {
        return levelHeightAccessor.getMinSection() - LIGHT_SECTION_PADDING;
    }

    private final class Layer implements LayerLightEventListener {
        private final boolean isSky;
        private final boolean enabled;

        Layer(boolean isSky, boolean enabled) {
            this.isSky = isSky;
            this.enabled = enabled;
        }

        @Override
        public int getLightValue(BlockPos pos) {
            if (!enabled) return 0;
            // Chunks are looked up on every read and no light is stored, so block changes show at
            // once, whereas the real engine reads stored light that changes only after its queued
            // updates run.
            LevelChunk chunk = chunks.getChunkForLighting(pos.getX() >> 4, pos.getZ() >> 4);
            if (isSky) return chunk == null || pos.getY() > chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
            return blockLight(pos.getX(), pos.getY(), pos.getZ());
        }

        private int blockLight(int x, int y, int z) {
            int best = 0;
            for (int[] source : sources(x >> 4, z >> 4)) {
                best = Math.max(best, source[3] - Math.abs(source[0] - x) - Math.abs(source[1] - y) - Math.abs(source[2] - z));
            }
            return best;
        }

        /** Emitting blocks of the 3x3 chunks around cx, cz, as {x, y, z, emission}. */
        private List<int[]> sources(int cx, int cz) {
            List<int[]> found = new ArrayList<>();
            for (int x = cx - 1; x <= cx + 1; x++) {
                for (int z = cz - 1; z <= cz + 1; z++) {
                    LevelChunk chunk = chunks.getChunkForLighting(x, z);
                    if (chunk != null) chunk.findBlockLightSources((pos, state) -> found.add(new int[]{pos.getX(), pos.getY(), pos.getZ(), state.getLightEmission()}));
                }
            }
            return found;
        }

        /**
         * Builds a new layer on each call, so writing to it changes no later read, unlike the real
         * engine, which returns the layer it stores.
         */
        @Nullable
        @Override
        public DataLayer getDataLayerData(SectionPos pos) {
            LevelChunk chunk = chunks.getChunkForLighting(pos.x(), pos.z());
            if (chunk == null || !enabled) return null;
            if (!isSky && sources(pos.x(), pos.z()).isEmpty()) return new DataLayer();
            DataLayer layer = new DataLayer();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int top = isSky ? chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) : 0;
                    for (int y = 0; y < 16; y++) {
                        int value = isSky ? (pos.minBlockY() + y > top ? 15 : 0)
                                : blockLight(pos.minBlockX() + x, pos.minBlockY() + y, pos.minBlockZ() + z);
                        if (value != 0) layer.set(x, y, z, value);
                    }
                }
            }
            return layer;
        }
    }
}
