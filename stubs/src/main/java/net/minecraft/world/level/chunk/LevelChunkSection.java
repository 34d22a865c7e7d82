// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunkSection: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Wire ids of the biome holders seen in this process (the real game uses the biome registry). */
    private static final List<Holder<Biome>> BIOMES = new ArrayList<>();
    private static final Map<Holder<Biome>, Integer> BIOME_IDS = new IdentityHashMap<>();
    private short nonEmptyBlockCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    /** An empty (all air) section of the given biome. */
    public LevelChunkSection(Holder<Biome> biome) {
        this(new PalettedContainer<>(Block::getId, Block::stateById, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES),
                new PalettedContainer<>(LevelChunkSection::biomeId, LevelChunkSection::biomeById, biome, PalettedContainer.Strategy.SECTION_BIOMES));
    }

    private static synchronized int biomeId(Holder<Biome> biome) {
        return BIOME_IDS.computeIfAbsent(biome, b -> {
            BIOMES.add(b);
            return BIOMES.size() - 1;
        });
    }

    private static synchronized Holder<Biome> biomeById(int id) {
        return BIOMES.get(id);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * useLocks is ignored; when it is true, the game's section locks its block-state container for
     * the write.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    /**
     * Only non-air states are counted; the game's recount also tracks randomly ticking blocks and
     * fluids, which this section does not keep.
     */
    public void recalcBlockCounts() {
        int[] count = {0};
        states.getAll(state -> {
            if (!state.isAir()) count[0]++;
        });
        nonEmptyBlockCount = (short) count[0];
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public void read(FriendlyByteBuf buffer) {
        nonEmptyBlockCount = buffer.readShort();
        states.read(buffer);
        PalettedContainer<Holder<Biome>> read = biomes.recreate();
        read.read(buffer);
        biomes = read;
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeShort(nonEmptyBlockCount);
        states.write(buffer);
        biomes.write(buffer);
    }
}
