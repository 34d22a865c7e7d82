/*
 * Presents a 3x3 block of detector-fed chunks through the block-and-tint getter interface, so code
 * written against a level can read it. Block states, light and biome tint come from the FeedChunk
 * covering a position, with fixed answers for positions outside the 3x3. Shade, the light engine
 * and height limits are delegated to the real client level.
 */
package dev.weltedor.skyfront.detector.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

// A detector-fed 3x3 of chunks viewed as one level, so the world's own
// renderers can mesh the feed. Block entities are never reported; positions
// outside the 3x3 read as air under open sky.
@OnlyIn(Dist.CLIENT)
final class FeedRegion implements BlockAndTintGetter {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final ClientLevel level;
    private final int centreX;
    private final int centreZ;
    private final FeedChunk[] chunks; // row-major 3x3 around the centre
    /**
     * Used for tint when no chunk covers the position or its chunk gives no biome.
     */
    private final Holder<Biome> fallbackBiome;

    FeedRegion(ClientLevel level, int centreX, int centreZ, FeedChunk[] chunks, Holder<Biome> fallbackBiome) {
        this.level = level;
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.chunks = chunks;
        this.fallbackBiome = fallbackBiome;
    }

    @Nullable
    private FeedChunk chunk(BlockPos pos) {
        // >> 4 floors, so block x -1 falls in chunk -1; with centre 10, block x 150 is chunk 9 and
        // dx 0.
        int dx = (pos.getX() >> 4) - this.centreX + 1;
        int dz = (pos.getZ() >> 4) - this.centreZ + 1;
        if (dx < 0 || dx > 2 || dz < 0 || dz > 2) return null;
        // dz picks the row of three and dx the slot in it; index 4 is the centre chunk.
        return this.chunks[dx + dz * 3];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        FeedChunk chunk = chunk(pos);
        return chunk == null ? AIR : chunk.state(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Taken from the block state, so a waterlogged block reports its water.
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        FeedChunk chunk = chunk(pos);
        // Outside the 3x3 reads as full sky light and no block light.
        if (chunk == null) return layer == LightLayer.SKY ? 15 : 0;
        return chunk.light(layer, pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public int getRawBrightness(BlockPos pos, int amount) {
        // Sky light lowered by amount, or block light if brighter: sky 15, amount 11 and block 7
        // give 7.
        return Math.max(getBrightness(LightLayer.SKY, pos) - amount, getBrightness(LightLayer.BLOCK, pos));
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        // Only full sky light counts as open sky.
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        FeedChunk chunk = chunk(pos);
        Holder<Biome> biome = chunk == null ? null : chunk.biome(pos.getX(), pos.getY(), pos.getZ());
        return resolver.getColor((biome == null ? this.fallbackBiome : biome).value(), pos.getX(), pos.getZ());
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return this.level.getShade(direction, shade);
    }

    @Override
    public float getShade(float normalX, float normalY, float normalZ, boolean shade) {
        return this.level.getShade(normalX, normalY, normalZ, shade);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        // The real level's engine, so callers that go through it see the level's light rather than
        // the feed's.
        return this.level.getLightEngine();
    }

    @Override
    public int getHeight() {
        // Vertical range is that of the real level.
        return this.level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return this.level.getMinBuildHeight();
    }
}
