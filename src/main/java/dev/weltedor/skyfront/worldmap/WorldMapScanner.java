package dev.weltedor.skyfront.worldmap;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds chunk colours for WorldMapData by reading region file headers and raw chunk NBT off the
 * server thread.
 */
public class WorldMapScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger("Skyfront-WorldMap");
    private static WorldMapScanner instance;

    /**
     * With one thread, scans run one after another. A daemon thread does not keep the JVM alive at
     * shutdown.
     */
    private final ExecutorService scanExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Skyfront-MapScanner");
                t.setDaemon(true);
                return t;
            });

    private final AtomicBoolean isScanning = new AtomicBoolean(false);
    /** Bumped by stopScan, so a stopped scan still running is told apart from the one started after it. */
    private final AtomicInteger generation = new AtomicInteger(0);
    private final AtomicInteger progress = new AtomicInteger(0);
    private volatile int totalChunks = 0;

    private WorldMapScanner() {}

    public static WorldMapScanner getInstance() {
        if (instance == null) {
            instance = new WorldMapScanner();
        }
        return instance;
    }

    public void startScan(ServerLevel level) {
        // Only the caller that flips false to true starts a scan; concurrent calls log and return.
        if (!isScanning.compareAndSet(false, true)) {
            LOGGER.info("[Skyfront] Map scan already in progress");
            return;
        }

        // Saved data and level bounds are fetched on the calling thread before the async work.
        WorldMapData mapData = WorldMapData.get(level);
        final int minY = level.getMinBuildHeight();
        // This is the bits per heightmap entry: a height of 384 gives ceillog2(385) = 9 bits.
        final int heightBits = Mth.ceillog2(level.getHeight() + 1);
        final int scan = generation.get();

        CompletableFuture.runAsync(() -> {
            try {
                List<ChunkPos> existingChunks = findExistingChunks(level);
                List<ChunkPos> newChunks = new ArrayList<>();
                for (ChunkPos pos : existingChunks) {
                    // Chunks already marked scanned, colourless ones included, are skipped, so a
                    // rescan reads only chunks new on disk.
                    if (!mapData.isChunkScanned(pos.x, pos.z)) {
                        newChunks.add(pos);
                    }
                }

                totalChunks = newChunks.size();
                progress.set(0);

                LOGGER.info("[Skyfront] World map: {} chunks on disk, {} new to scan ({} colors cached)",
                        existingChunks.size(), newChunks.size(), mapData.getColorCount());

                // Issue a batch of async NBT reads, then parse them on this scan thread
                // while the IO workers fetch the next batch - disk IO overlaps CPU work
                // instead of running one chunk at a time.
                final int batchSize = 128;
                for (int i = 0; i < newChunks.size(); i += batchSize) {
                    // Cancellation is checked once per batch, so up to 128 chunks still finish
                    // after stopScan. A cancelled scan never sets scanComplete.
                    if (!isScanning.get() || generation.get() != scan) {
                        LOGGER.info("[Skyfront] Map scan cancelled");
                        return;
                    }
                    int end = Math.min(i + batchSize, newChunks.size());
                    List<ChunkPos> batch = newChunks.subList(i, end);

                    List<CompletableFuture<Optional<CompoundTag>>> reads = new ArrayList<>(batch.size());
                    for (ChunkPos pos : batch) {
                        // All reads in the batch are issued before any result is awaited.
                        reads.add(level.getChunkSource().chunkMap.read(pos));
                    }

                    for (int k = 0; k < batch.size(); k++) {
                        ChunkPos pos = batch.get(k);
                        int color = 0;
                        try {
                            // On a timeout, a failed read or an empty result the colour stays 0,
                            // and the chunk is still marked scanned.
                            Optional<CompoundTag> tag = reads.get(k).get(30, TimeUnit.SECONDS);
                            if (tag.isPresent()) {
                                color = parseChunkColor(tag.get(), minY, heightBits);
                            }
                        } catch (Exception e) {
                            // unreadable chunk - recorded with colour 0
                        }
                        mapData.putChunkColor(pos.x, pos.z, color);
                    }

                    int done = progress.addAndGet(batch.size());
                    // A full batch adds 128, so this logs once every 64 batches: at done = 8192
                    // the remainder is 0 and it logs; at 8320 the remainder is 128 and it does
                    // not.
                    if (done % (batchSize * 64) < batchSize) {
                        LOGGER.info("[Skyfront] Map scan progress: {}/{} chunks ({}%)",
                                done, totalChunks, totalChunks == 0 ? 100 : done * 100 / totalChunks);
                    }
                }

                mapData.setScanComplete(true);
                LOGGER.info("[Skyfront] Map scan complete! {} chunk colors in the map", mapData.getColorCount());

            } catch (Exception e) {
                LOGGER.error("[Skyfront] Error during map scan", e);
            } finally {
                // This clears on completion, error and cancellation alike, so a new scan can
                // always start afterwards; a stopped scan leaves the flag to the scan after it.
                if (generation.get() == scan) isScanning.set(false);
            }
        }, scanExecutor);
    }

    private List<ChunkPos> findExistingChunks(ServerLevel level) {
        List<ChunkPos> chunks = new ArrayList<>();

        Path worldPath = level.getServer().getWorldPath(LevelResource.ROOT);
        // Only the region folder under the world root is listed; other dimensions keep their
        // chunks elsewhere.
        File regionDir = worldPath.resolve("region").toFile();

        if (!regionDir.exists() || !regionDir.isDirectory()) {
            LOGGER.warn("[Skyfront] Region directory not found: {}", regionDir);
            return chunks;
        }

        // Only the world root's region folder is scanned.
        File[] regionFiles = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
        if (regionFiles == null) {
            return chunks;
        }

        for (File regionFile : regionFiles) {
            String fileName = regionFile.getName();
            // "r.-1.2.mca" becomes "-1.2" and splits to ["-1", "2"]; names with another part count
            // are skipped silently.
            String[] parts = fileName.replace("r.", "").replace(".mca", "").split("\\.");
            if (parts.length == 2) {
                try {
                    int regionX = Integer.parseInt(parts[0]);
                    int regionZ = Integer.parseInt(parts[1]);
                    chunks.addAll(getChunksInRegion(regionFile, regionX, regionZ));
                } catch (NumberFormatException e) {
                    LOGGER.warn("[Skyfront] Invalid region file name: {}", fileName);
                }
            }
        }

        return chunks;
    }

    /** Read the 1024-entry header: a non-zero location entry = the chunk exists. */
    private List<ChunkPos> getChunksInRegion(File regionFile, int regionX, int regionZ) {
        List<ChunkPos> chunks = new ArrayList<>();

        try (RandomAccessFile raf = new RandomAccessFile(regionFile, "r")) {
            for (int z = 0; z < 32; z++) {
                for (int x = 0; x < 32; x++) {
                    // The header holds 1024 four-byte location entries indexed x + z * 32; 0 means
                    // the chunk was never saved. Region -1 with local x 31 gives chunk x -1.
                    raf.seek(4L * (x + z * 32));
                    if (raf.readInt() != 0) {
                        chunks.add(new ChunkPos(regionX * 32 + x, regionZ * 32 + z));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[Skyfront] Error reading region file: {}", regionFile.getName());
        }

        return chunks;
    }

    /**
     * The chunk's colour from its WORLD_SURFACE heightmap and the block at the top of
     * the centre column. Works on the raw NBT returned by {@code ChunkMap.read}: palette
     * entries are bare block names ("minecraft:grass_block").
     */
    private int parseChunkColor(CompoundTag tag, int minY, int heightBits) {
        // Only chunks with status "minecraft:full" are read; other chunks yield colour 0.
        if (!"minecraft:full".equals(tag.getString("Status"))) {
            return 0; // partial chunk (no heightmap yet)
        }
        long[] surface = tag.getCompound("Heightmaps").getLongArray("WORLD_SURFACE");
        if (surface.length == 0) {
            return 0;
        }
        // stored value = top block y - minY + 1, packed per column at z * 16 + x (bits per value)
        int value = readPacked(surface, heightBits, (8 * 16) + 8);
        // A value of 0 would give minY - 1, which is why it is rejected just below.
        int topY = minY + value - 1;
        if (value <= 0) {
            return 0; // all air
        }
        return colorFor(findBlockAt(tag, 8, topY, 8), topY);
    }

    /** Packed bit-array read: values never span two longs (same layout as vanilla). */
    private static int readPacked(long[] data, int bits, int index) {
        // Values never cross a long: at 9 bits, 7 values use 63 bits and the top bit is unused.
        int perLong = 64 / bits;
        int word = index / perLong;
        // If the array is too short the result is 0, which callers treat as no colour.
        if (word >= data.length) return 0;
        int shift = (index % perLong) * bits;
        return (int) ((data[word] >>> shift) & ((1L << bits) - 1L));
    }

    private static String findBlockAt(CompoundTag chunk, int x, int y, int z) {
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        // floorDiv maps y = -1 to section -1, where plain division would give 0.
        int wantedY = Math.floorDiv(y, 16);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompound(i);
            if (section.getByte("Y") != wantedY) {
                continue;
            }
            CompoundTag blockStates = section.getCompound("block_states");
            ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
            if (palette.isEmpty()) {
                return "minecraft:air";
            }
            // A section with a single palette entry has no data array; the whole section is that
            // block.
            if (palette.size() == 1 || !blockStates.contains("data")) {
                return palette.getCompound(0).getString("Name");
            }
            long[] data = blockStates.getLongArray("data");
            // Block-state data uses at least 4 bits per entry; the index is y << 8 | z << 4 | x
            // within the section.
            int bits = Math.max(4, Mth.ceillog2(palette.size()));
            int index = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            int entry = readPacked(data, bits, index);
            if (entry >= palette.size()) {
                return "minecraft:air";
            }
            return palette.getCompound(entry).getString("Name");
        }
        return "minecraft:air"; // section missing = treated as air
    }

    /** Map colour: block base colour shaded by a stepped elevation factor, as RGB. */
    private static int colorFor(String blockName, int y) {
        // Only the "minecraft:" prefix is stripped; other namespaced names keep it and fall
        // through to the substring checks or grey.
        String name = blockName.startsWith("minecraft:") ? blockName.substring(10) : blockName;
        int base = baseColor(name);
        if (base == 0) {
            return 0;
        }
        // This uses the same tests baseColor applies first, so every block coloured as water or
        // ice gets the fixed 1.15 shade.
        boolean water = name.contains("water") || name.endsWith("ice");
        float shade;
        if (water) {
            shade = 1.15F; // a touch lighter = it reads as water/ice, never as land
        } else {
            // 8 steps, +0..+30%: the relief stays readable without becoming a headache
            float rel = Mth.clamp((y - 40) / 140.0F, 0.0F, 1.0F);
            shade = 1.0F + 0.30F * (Math.round(rel * 7.0F) / 7.0F);
        }
        // Each channel is clamped after shading: ice blue 245 * 1.15 = 281 becomes 255.
        int r = Math.min(255, (int) (((base >> 16) & 255) * shade));
        int g = Math.min(255, (int) (((base >> 8) & 255) * shade));
        int b = Math.min(255, (int) ((base & 255) * shade));
        int color = (r << 16) | (g << 8) | b;
        // 0 means "no colour", so pure black becomes a non-zero near-black instead
        return color == 0 ? 0x010101 : color;
    }

    /**
     * The first match wins, so order matters. "mossy_cobblestone" hits moss before the stone
     * family, and sandstone, deepslate, blackstone and end_stone are caught before the generic
     * "stone" test.
     */
    private static int baseColor(String name) {
        if (name.equals("air") || name.equals("cave_air") || name.equals("void_air")) {
            return 0; // air: no colour
        }
        // water / ice / lava
        if (name.contains("water")) return 0x5C93E0;
        if (name.endsWith("ice")) return 0xB8D8F5;
        if (name.equals("lava")) return 0xFF8A2E;
        // snow
        if (name.equals("snow") || name.equals("snow_block") || name.equals("powder_snow")) return 0xFAFAFF;
        // living ground
        if (name.equals("grass_block")) return 0x9AD16A;
        if (name.endsWith("_leaves") || name.equals("mangrove_roots")) return 0x6FAE49;
        // wood
        if (name.endsWith("_log") || name.endsWith("_wood") || name.endsWith("_stem") || name.endsWith("_planks")) {
            return 0xA8814F;
        }
        // sandstones
        if (name.contains("sandstone")) return 0xEADCA2;
        if (name.equals("sand")) return 0xF2E9B4;
        if (name.equals("red_sand")) return 0xDD8447;
        if (name.equals("gravel")) return 0xAFAFAF;
        if (name.equals("clay")) return 0xC2CBD9;
        // earth
        if (name.contains("deepslate")) return 0x8C8C8C;
        if (name.equals("dirt") || name.equals("coarse_dirt") || name.equals("rooted_dirt")
                || name.equals("dirt_path") || name.equals("farmland")) return 0xB68A5E;
        if (name.equals("podzol") || name.equals("mud") || name.equals("muddy_mangrove_roots")) return 0x8A6E55;
        if (name.equals("mycelium")) return 0xA894A8;
        if (name.contains("moss")) return 0x8ABF63;
        // terracotta / weird stone
        if (name.contains("terracotta")) return 0xDB8B63;
        if (name.contains("basalt") || name.equals("blackstone")) return 0x76767E;
        if (name.equals("obsidian") || name.equals("crying_obsidian")) return 0x4A4A66;
        if (name.contains("netherrack") || name.contains("nether")) return 0xB44A4A;
        if (name.contains("end_stone")) return 0xF0F0B4;
        // the endless stone family -> light stone
        if (name.contains("stone") || name.contains("andesite") || name.contains("diorite")
                || name.contains("granite") || name.contains("tuff") || name.contains("calcite")
                || name.contains("cobble")) {
            return 0xB4B4B4;
        }
        // plants, fungi, produce
        if (name.contains("grass") || name.contains("fern") || name.contains("bush")) return 0x9AD16A;
        if (name.contains("flower") || name.contains("tulip") || name.contains("orchid")) return 0xB0CE73;
        if (name.contains("mushroom") || name.contains("fungus")) return 0xC49E8A;
        if (name.contains("bamboo")) return 0x8ABF4E;
        if (name.contains("cactus")) return 0x77B052;
        if (name.contains("pumpkin") || name.contains("melon")) return 0xC4B04E;
        if (name.contains("coral")) return 0xE68ACE;
        if (name.contains("kelp") || name.contains("seagrass") || name.contains("lily")) return 0x529E77;
        // any other block: neutral grey
        return 0xA0A0A0;
    }

    public void stopScan() {
        // This only clears the flag and bumps the generation; the scan loop notices at its next
        // batch, even when a new scan has set the flag again by then.
        generation.incrementAndGet();
        isScanning.set(false);
    }

    public boolean isScanning() {
        return isScanning.get();
    }

    public int getProgress() {
        return progress.get();
    }

    public int getTotalChunks() {
        return totalChunks;
    }
}
