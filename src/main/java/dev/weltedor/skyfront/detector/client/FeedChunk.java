package dev.weltedor.skyfront.detector.client;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The part of one chunk the feed needs: block states, biomes and sky and block
 * light, kept per section. Sections holding only air store no states.
 */
@OnlyIn(Dist.CLIENT)
final class FeedChunk {

	private static final BlockState AIR = Blocks.AIR.defaultBlockState();

	final int x;
	final int z;
	private final int minSection;
	/**
	 * A null entry means the section held only air; reads there return AIR.
	 */
	private final PalettedContainer<BlockState>[] states;
	private final PalettedContainerRO<Holder<Biome>>[] biomes;
	/**
	 * Light sections have their own base and count from the light engine, which need not match the
	 * block sections.
	 */
	private final int minLightSection;
	private final @Nullable DataLayer[] sky;
	private final @Nullable DataLayer[] block;
	/** The surface's height range over the chunk, from a sparse sample of
	 *  {@code WORLD_SURFACE}. */
	final int surfaceMin;
	final int surfaceMax;

	private FeedChunk(LevelChunk chunk, int minLightSection, int lightSectionCount) {
		this.x = chunk.getPos().x;
		this.z = chunk.getPos().z;
		this.minSection = chunk.getMinSection();
		LevelChunkSection[] s = chunk.getSections();
		this.states = new PalettedContainer[s.length];
		this.biomes = new PalettedContainerRO[s.length];
		this.minLightSection = minLightSection;
		this.sky = new DataLayer[lightSectionCount];
		this.block = new DataLayer[lightSectionCount];
		// Sample every third column in each direction.
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
		// Columns 0, 3, ... 15 on each axis make 36 samples, edges included. A peak between
		// samples can lie outside surfaceMin..surfaceMax.
		for (int lx = 0; lx < 16; lx += 3) for (int lz = 0; lz < 16; lz += 3) {
			int sy = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
			lo = Math.min(lo, sy);
			hi = Math.max(hi, sy);
		}
		surfaceMin = lo;
		surfaceMax = hi;
	}

	/**
	 * A copy of a loaded chunk: its block states and the light layers held by
	 * the light engine are copied, the biome containers are shared.
	 */
	static FeedChunk copyOf(LevelChunk chunk, LevelLightEngine light) {
		FeedChunk fc = new FeedChunk(chunk, light.getMinLightSection(), light.getLightSectionCount());
		LevelChunkSection[] src = chunk.getSections();
		for (int i = 0; i < src.length; i++) {
			// States are copied, so later edits to the live chunk don't reach the feed.
			if (!src[i].hasOnlyAir()) fc.states[i] = src[i].getStates().copy();
			fc.biomes[i] = src[i].getBiomes();
		}
		for (int i = 0; i < fc.sky.length; i++) {
			SectionPos pos = SectionPos.of(chunk.getPos().x, fc.minLightSection + i, chunk.getPos().z);
			var sl = light.getLayerListener(LightLayer.SKY).getDataLayerData(pos);
			var bl = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(pos);
			// A null layer means the engine holds no data for that section.
			fc.sky[i] = sl == null ? null : sl.copy();
			fc.block[i] = bl == null ? null : bl.copy();
		}
		return fc;
	}

	/** Built from a received chunk, with light taken from the light packet
	 *  data; block states and biomes are shared with the chunk, not copied. */
	static FeedChunk received(LevelChunk chunk, ClientLevel level, ClientboundLightUpdatePacketData light) {
		LevelLightEngine engine = level.getLightEngine();
		FeedChunk fc = new FeedChunk(chunk, engine.getMinLightSection(), engine.getLightSectionCount());
		LevelChunkSection[] src = chunk.getSections();
		for (int i = 0; i < src.length; i++) {
			// Shared, so later changes to the chunk's states show through.
			if (!src[i].hasOnlyAir()) fc.states[i] = src[i].getStates();
			fc.biomes[i] = src[i].getBiomes();
		}
		fill(fc.sky, light.getSkyYMask(), light.getEmptySkyYMask(), light.getSkyUpdates());
		fill(fc.block, light.getBlockYMask(), light.getEmptyBlockYMask(), light.getBlockUpdates());
		return fc;
	}

	private static void fill(@Nullable DataLayer[] into, BitSet mask, BitSet empty, List<byte[]> nibbles) {
		Iterator<byte[]> it = nibbles.iterator();
		for (int i = 0; i < into.length; i++) {
			// The nibble list holds only masked sections, taken in ascending order. If it runs
			// short, the empty mask decides. Cloning keeps the packet's array unshared.
			if (mask.get(i) && it.hasNext()) into[i] = new DataLayer(it.next().clone());
			else if (empty.get(i)) into[i] = new DataLayer();
		}
	}

	/** Whether this section holds any blocks. */
	boolean hasBlocks(int sectionY) {
		int i = sectionY - minSection;
		return i >= 0 && i < states.length && states[i] != null;
	}

	BlockState state(int bx, int by, int bz) {
		// The shift floors for negative heights: y -1 is section -1. The & 15 maps -1 to local 15.
		int i = (by >> 4) - minSection;
		if (i < 0 || i >= states.length) return AIR;
		PalettedContainer<BlockState> section = states[i];
		return section == null ? AIR : section.get(bx & 15, by & 15, bz & 15);
	}

	/**
	 * Biomes are stored per 4x4x4 cell; heights outside the column are clamped
	 * to its bottom or top section.
	 */
	@Nullable Holder<Biome> biome(int bx, int by, int bz) {
		// Clamping means a height past either end reads the end section's biomes.
		int i = Math.max(0, Math.min(biomes.length - 1, (by >> 4) - minSection));
		PalettedContainerRO<Holder<Biome>> c = biomes[i];
		// Each index is 0..3, e.g. bx -1 gives 15 >> 2 = 3.
		return c == null ? null : c.get((bx & 15) >> 2, (by & 15) >> 2, (bz & 15) >> 2);
	}

	/**
	 * The stored light at a block. Below the light sections it is dark, above
	 * them sky light is full; a missing sky layer takes the bottom of the next
	 * layer up, or full sky if there is none.
	 */
	int light(LightLayer type, int bx, int by, int bz) {
		DataLayer[] layers = type == LightLayer.SKY ? sky : block;
		int i = (by >> 4) - minLightSection;
		if (i < 0) return 0;
		if (i >= layers.length) return type == LightLayer.SKY ? 15 : 0;
		DataLayer here = layers[i];
		if (here != null) return here.get(bx & 15, by & 15, bz & 15);
		// A missing block-light layer reads as dark.
		if (type == LightLayer.BLOCK) return 0;
		for (int j = i + 1; j < layers.length; j++)
			if (layers[j] != null) return layers[j].get(bx & 15, 0, bz & 15);
		return 15; // open sky from there up
	}
}
