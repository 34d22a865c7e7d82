package dev.weltedor.skyfront.detector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * A compact elevation raster of the world for the detector's horizon view.
 *
 * <p>One tile is one chunk. The server reads each tile's heightmap and topmost block for sixteen
 * samples. Chunks that are not loaded are read from disk rather than generated, so the detector
 * never forces world generation.
 */
public final class FeedLod {

    /** A 4 x 4 grid of samples per tile. */
    public static final int CELLS = 4;
    /** Blocks represented by one sample's side. */
    public static final int CELL_BLOCKS = 4;
    /** Samples per tile. */
    public static final int CELL_COUNT = CELLS * CELLS;

    /** Tiles remembered per level. */
    private static final int CACHE_SIZE = 40000;
    /** How long a loaded tile is trusted before it is sampled again, so new builds appear. */
    private static final long LOADED_TTL = 60_000;
    /** Tiles read from disk at once. */
    private static final int MAX_READS = 12;

    /**
     * One chunk's sample grid.
     *
     * @param heights Y of the surface at each sample
     * @param colours packed 0xRRGGBB of the block on each sample
     * @param sampled when it was read
     * @param fromDisk whether it was read from disk rather than sampled from a loaded chunk
     */
    public record Tile(short[] heights, int[] colours, long sampled, boolean fromDisk) {}

    /** An empty tile, for chunks that are missing or not fully generated. */
    public static final Tile NONE = new Tile(new short[0], new int[0], 0L, true);

    /**
     * One access-ordered cache per level. The outer map is guarded by its own monitor, and each
     * inner map by the inner map's monitor.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Tile>> CACHES = new HashMap<>();
    /**
     * Chunk keys, mixed with the level by key(), whose disk read is still pending, so each tile is
     * requested only once at a time.
     */
    private static final Set<Long> READING = ConcurrentHashMap.newKeySet();
    /**
     * Pending disk reads, held to MAX_READS.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /** Bumped when every tile is forgotten; reads started before it are stale and dropped. */
    private static volatile int generation;

    /** Forgets every tile. */
    public static void clear() {
        // The generation moves before the caches empty, so a read finishing during the clear is
        // already seen as stale.
        generation++;
        synchronized (CACHES) {
            CACHES.clear();
        }
        // A stale read returns before its finally block and keeps its slot, so the pending set and
        // count are reset here.
        READING.clear();
        IN_FLIGHT.set(0);
    }

    private FeedLod() {}

    private static Map<Long, Tile> cache(ServerLevel level) {
        synchronized (CACHES) {
            // Access order makes this least-recently-used: past CACHE_SIZE entries the least
            // recently touched tile is dropped. Even get() reorders entries, so every access holds
            // the map's lock.
            return CACHES.computeIfAbsent(level.dimension(), dim ->
                    new LinkedHashMap<Long, Tile>(4096, 0.75f, true) {
                        @Override protected boolean removeEldestEntry(Map.Entry<Long, Tile> eldest) {
                            return size() > CACHE_SIZE;
                        }
                    });
        }
    }

    /** The tile for a chunk, or {@code null} while it is still being read from disk. */
    @Nullable public static Tile get(ServerLevel level, int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        Map<Long, Tile> cache = cache(level);
        Tile cached;
        synchronized (cache) {
            cached = cache.get(key);
        }

        LevelChunk loaded = level.getChunkSource().getChunkNow(cx, cz);
        if (loaded != null) {
            // A disk tile, NONE included since it is marked fromDisk, is replaced as soon as the
            // chunk is loaded. A sampled tile is redone once it is 60,000 ms old.
            if (cached == null || cached.fromDisk || System.currentTimeMillis() - cached.sampled >= LOADED_TTL) {
                Tile tile = sample(level, loaded);
                synchronized (cache) {
                    cache.put(key, tile);
                }
                return tile;
            }
            return cached;
        }
        // A chunk that is not loaded keeps its cached tile until eviction or clear(); its age is
        // not checked.
        if (cached != null) return cached;

        // null means ask again later: either MAX_READS reads are pending or this tile's is.
        if (IN_FLIGHT.get() >= MAX_READS || !READING.add(key(level, key))) return null;

        IN_FLIGHT.incrementAndGet();
        // Taken here so the completion below needs only these values, not the level.
        int minY = level.getMinBuildHeight();
        int heightBits = Mth.ceillog2(level.getHeight() + 1);
        // Captured to tell whether clear() ran before the read completed.
        int gen = generation;
        level.getChunkSource().chunkMap.read(new ChunkPos(cx, cz))
                .whenCompleteAsync((optTag, error) -> {
                    if (gen != generation) return; // every tile was forgotten in the meantime
                    Tile tile = NONE;
                    try {
                        if (error == null && optTag.isPresent()) {
                            tile = parse(optTag.get(), minY, heightBits);
                        }
                    } catch (RuntimeException e) {
                        // a malformed chunk is simply treated as empty
                    } finally {
                        synchronized (cache) {
                            // an empty tile is cached too, or an ungenerated area is reread forever
                            cache.put(key, tile);
                        }
                        READING.remove(key(level, key));
                        IN_FLIGHT.decrementAndGet();
                    }
                }, Util.backgroundExecutor());
        return null;
    }

    /**
     * READING is shared by all levels, so the level's id is mixed into the chunk key.
     */
    private static long key(ServerLevel level, long chunkKey) {
        return chunkKey * 31 + level.dimension().location().hashCode();
    }

    /** Samples a chunk that is loaded: cheap, and already the truth for its own area. */
    private static Tile sample(ServerLevel level, LevelChunk chunk) {
        short[] heights = new short[CELL_COUNT];
        int[] colours = new int[CELL_COUNT];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();

        for (int cz = 0; cz < CELLS; cz++) {
            for (int cx = 0; cx < CELLS; cx++) {
                // Samples sit at cell centres: local 2, 6, 10 and 14 along each axis.
                int lx = cx * CELL_BLOCKS + CELL_BLOCKS / 2;
                int lz = cz * CELL_BLOCKS + CELL_BLOCKS / 2;
                // getHeight gives the top block's Y; the tile holds the Y just above it, as the
                // heightmap parse() reads does, so the colour is read one block lower.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) + 1;
                // Samples are stored row by row with x fastest: index = cx + cz * 4.
                heights[cx + cz * CELLS] = (short) y;
                cursor.set(baseX + lx, y - 1, baseZ + lz);
                colours[cx + cz * CELLS] = colourOf(chunk.getBlockState(cursor), level, cursor);
            }
        }
        return new Tile(heights, colours, System.currentTimeMillis(), false);
    }

    /**
     * Reads the same values straight out of a chunk's NBT, so a chunk that is not loaded can be
     * sampled without loading it. This runs off the main thread.
     */
    private static Tile parse(CompoundTag tag, int minY, int heightBits) {
        // only a fully generated chunk has a good heightmap; mid-generation data would draw cliffs
        if (!"minecraft:full".equals(tag.getString("Status"))) return NONE;

        CompoundTag heightmaps = tag.getCompound("Heightmaps");
        long[] surface = heightmaps.getLongArray("WORLD_SURFACE");
        if (surface.length == 0) return NONE;

        short[] heights = new short[CELL_COUNT];
        int[] colours = new int[CELL_COUNT];
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);

        for (int cz = 0; cz < CELLS; cz++) {
            for (int cx = 0; cx < CELLS; cx++) {
                int lx = cx * CELL_BLOCKS + CELL_BLOCKS / 2;
                int lz = cz * CELL_BLOCKS + CELL_BLOCKS / 2;
                // Heightmap entries run x first within each row of z. Sample (cx 1, cz 2) is lx 6,
                // lz 10, so index 166.
                int heightIndex = lz * 16 + lx;
                // Stored heights are offsets from the level's minimum Y.
                int y = minY + readPacked(surface, heightBits, heightIndex);

                heights[cx + cz * CELLS] = (short) y;
                // A stored 0 marks a column with no blocks, and it reads as air instead of looking
                // below the world.
                String block = readPacked(surface, heightBits, heightIndex) <= 0
                        ? "minecraft:air" : blockAt(sections, lx, y - 1, lz);
                Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(block));
                // Only the block's default state is known here and no world is at hand, so the
                // colour can differ from a loaded sample of the same block.
                colours[cx + cz * CELLS] = colourOf(b.defaultBlockState(), EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            }
        }
        // Marked as from disk so that loading the chunk replaces it.
        return new Tile(heights, colours, System.currentTimeMillis(), true);
    }

    private static int colourOf(BlockState state, BlockGetter level, BlockPos pos) {
        MapColor map = state.getMapColor(level, pos);
        // blocks without a map colour fall back to a neutral grey
        return map == MapColor.NONE ? 0x7F7F7F : map.col;
    }

    /** Reads one value out of a Minecraft packed long array, which never spans a long boundary. */
    private static int readPacked(long[] data, int bits, int index) {
        // Values never straddle two longs, so spare high bits go unused. With 9 bits, 7 values fit
        // per long, and index 20 sits in long 2 at shift 54.
        int perLong = 64 / bits;
        int long_ = index / perLong;
        // An index past the array reads as 0: an empty column for heights, palette entry 0 for
        // blocks.
        if (long_ >= data.length) return 0;
        int shift = (index % perLong) * bits;
        return (int) ((data[long_] >>> shift) & ((1L << bits) - 1));
    }

    /** The block id at a position, from a chunk's section palettes. */
    private static String blockAt(ListTag sections, int x, int y, int z) {
        // Floor division puts negative Y in the right section: y -1 is section -1, not 0.
        int sectionY = Math.floorDiv(y, 16);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompound(i);
            if (section.getByte("Y") != sectionY) continue;

            CompoundTag states = section.getCompound("block_states");
            ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);
            if (palette.isEmpty()) return "minecraft:air";
            // A single-entry palette stores no data array, so every block in the section is that
            // entry.
            if (palette.size() == 1 || !states.contains("data")) {
                return palette.getCompound(0).getString("Name");
            }

            long[] data = states.getLongArray("data");
            // Entries take at least 4 bits, however small the palette.
            int bits = Math.max(4, Mth.ceillog2(palette.size()));
            // The index is y, then z, then x, four bits each. (x 6, y -1, z 10) gives 15 * 256 +
            // 10 * 16 + 6 = 4006.
            int index = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
            int paletteIndex = readPacked(data, bits, index);
            // A palette index past the end reads as air.
            return paletteIndex < palette.size()
                    ? palette.getCompound(paletteIndex).getString("Name") : "minecraft:air";
        }
        // A section absent from the list is taken as all air.
        return "minecraft:air";
    }
}
