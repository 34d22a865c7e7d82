package dev.weltedor.skyfront.detector.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.detector.network.DetectorLodPayload;
import dev.weltedor.skyfront.drone.DroneMod;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

// The landscape no detailed chunk covers: one baked mesh of coloured columns
// per region, rebuilt off the render thread as the feed grows round the camera.
@OnlyIn(Dist.CLIENT)
final class FeedFar {
    /**
     * Also sets the width of the detailed mask: 8x8 chunks fill exactly the 64 bits of a long, one
     * bit at lx + lz * 8 per chunk.
     */
    private static final int REGION = 8; // 8x8 chunks per mesh
    /**
     * Cap on jobs handed to the worker but not yet taken off DONE; update() starts no build while
     * inFlight is at the cap.
     */
    private static final int MAX_IN_FLIGHT = 2;
    private static final int CELL = 4; // one column per 4x4 blocks
    private static final int SKIRT = 12; // blocks a side drops where no neighbouring column is known
    /**
     * Each face's colour is scaled by its shade times TONE, so tops keep 0.88, north and south
     * faces 0.704 and east and west faces 0.528 of the tile colour.
     */
    private static final float SHADE_TOP = 1.0F;
    private static final float SHADE_NS = 0.8F;
    private static final float SHADE_EW = 0.6F;
    private static final float TONE = 0.88F;

    /**
     * The mesher reads sixteen entries of each array per chunk, cell c lying at x c % 4 and z c /
     * 4 inside it.
     */
    private record Tile(short[] heights, int[] colours) {}

    /**
     * Vertices in buffer are offsets from origin, which is rx * 128 and rz * 128 blocks at y 0.
     */
    static final class Region {
        final BlockPos origin;
        @Nullable
        VertexBuffer buffer;
        /**
         * Detailed mask of the last finished job; with all bits set and dirty true, a new region
         * is built on its first update().
         */
        private long builtMask = -1L;
        private boolean dirty = true;
        /**
         * True from build() until upload() takes the result, so one region never has two jobs at
         * once.
         */
        private boolean building;

        private Region(int rx, int rz) {
            this.origin = new BlockPos(rx * REGION * 16, 0, rz * REGION * 16);
        }

        private void close() {
            if (this.buffer != null) {
                this.buffer.close();
                this.buffer = null;
            }
        }
    }

    /**
     * memory backs mesh and must be closed by whoever takes the record off DONE; mesh is null when
     * mesh() threw or returned nothing.
     */
    private record Built(int generation, long region, long mask, @Nullable MeshData mesh, ByteBufferBuilder memory) {}

    private static final Long2ObjectOpenHashMap<Tile> TILES = new Long2ObjectOpenHashMap<>();
    static final Long2ObjectOpenHashMap<Region> REGIONS = new Long2ObjectOpenHashMap<>();
    /**
     * Filled by worker threads and drained by upload() or reset(); the mesher itself reads only
     * its snapshot, never the other static fields.
     */
    private static final ConcurrentLinkedQueue<Built> DONE = new ConcurrentLinkedQueue<>();
    private static int inFlight;
    /**
     * Bumped by reset(); each job carries the value it started with, so results from before a
     * reset are freed instead of uploaded.
     */
    private static int generation;

    private FeedFar() {}

    static void reset() {
        generation++;
        TILES.clear();
        REGIONS.values().forEach(Region::close);
        REGIONS.clear();
        // Jobs still running come back with an old generation and are released without touching
        // inFlight, so zeroing it here keeps the count right.
        inFlight = 0;
        Built built;
        while ((built = DONE.poll()) != null) release(built);
    }

    static boolean isEmpty() {
        return TILES.isEmpty() && REGIONS.isEmpty();
    }

    static void accept(List<DetectorLodPayload.Entry> tiles) {
        for (DetectorLodPayload.Entry entry : tiles) {
            // Replaces any earlier tile for the chunk.
            TILES.put(ChunkPos.asLong(entry.x(), entry.z()), new Tile(entry.heights(), entry.colours()));
            // A tile changes the sides of the columns around it: dirty the
            // regions the tile itself and each of its borders lies in.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long key = regionKey(Math.floorDiv(entry.x() + dx, REGION), Math.floorDiv(entry.z() + dz, REGION));
                    Region region = REGIONS.get(key);
                    if (region != null) {
                        region.dirty = true;
                    }
                }
            }
            // A region is created only once a chunk in it has a tile, and starts dirty.
            long key = regionKey(Math.floorDiv(entry.x(), REGION), Math.floorDiv(entry.z(), REGION));
            if (!REGIONS.containsKey(key)) {
                REGIONS.put(key, new Region(Math.floorDiv(entry.x(), REGION), Math.floorDiv(entry.z(), REGION)));
            }
        }
    }

    private static long regionKey(int rx, int rz) {
        return ChunkPos.asLong(rx, rz);
    }

    static void update(double camX, double camZ, int radius, LongPredicate detailed) {
        upload();
        // Floor first so a coordinate such as -0.5 lands in chunk -1, not chunk 0.
        int cx = Math.floorDiv((int) Math.floor(camX), 16);
        int cz = Math.floorDiv((int) Math.floor(camZ), 16);
        // Tiles and regions are kept one region beyond the radius, in the larger of the x and z
        // chunk distances: radius 12 gives keep 20, so a tile 21 chunks away is dropped.
        int keep = radius + REGION;
        TILES.keySet().removeIf(packed -> Math.max(Math.abs(ChunkPos.getX(packed) - cx), Math.abs(ChunkPos.getZ(packed) - cz)) > keep);
        for (long key : REGIONS.keySet().toLongArray()) {
            Region region = REGIONS.get(key);
            int rx = ChunkPos.getX(key);
            int rz = ChunkPos.getZ(key);
            // Distance to the nearest chunk of the region, not its corner.
            int nearX = Mth.clamp(cx, rx * REGION, rx * REGION + REGION - 1);
            int nearZ = Mth.clamp(cz, rz * REGION, rz * REGION + REGION - 1);
            // Example: camera chunk 20 and region 0 give nearX 7, a distance of 13, so with keep
            // 20 the region stays.
            if (Math.max(Math.abs(nearX - cx), Math.abs(nearZ - cz)) > keep) {
                region.close();
                REGIONS.remove(key);
                continue;
            }
            // Busy or capped regions wait for a later update(); the eviction above still applies
            // to them.
            if (region.building || inFlight >= MAX_IN_FLIGHT) continue;
            // A column stands where the terrain's own mesh is not: every chunk
            // the predicate calls detailed is left out of the far ground.
            long mask = 0L;
            // Bit i covers chunk x i % 8, z i / 8 of the region, the same order mesh() and side()
            // read.
            for (int i = 0; i < REGION * REGION; i++) {
                if (detailed.test(ChunkPos.asLong(rx * REGION + i % REGION, rz * REGION + i / REGION))) {
                    mask |= 1L << i;
                }
            }
            // The mask changes when detailed chunks load or unload, so the far ground opens or
            // closes around them.
            if (region.dirty || mask != region.builtMask) {
                build(key, region, rx, rz, mask);
            }
        }
    }

    private static void build(long key, Region region, int rx, int rz, long mask) {
        // The mesher reads only this snapshot, so the worker never touches a
        // shared map that update() can mutate while the mesh is being built.
        Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
        // The snapshot takes a one-chunk ring around the region too, because side() looks at the
        // column just past each edge.
        for (int x = rx * REGION - 1; x <= rx * REGION + REGION; x++) {
            for (int z = rz * REGION - 1; z <= rz * REGION + REGION; z++) {
                Tile tile = TILES.get(ChunkPos.asLong(x, z));
                if (tile != null) tiles.put(ChunkPos.asLong(x, z), tile);
            }
        }
        TextureAtlasSprite white = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("block/snow"));
        // Every vertex gets the centre of this sprite's area in the atlas as its texture
        // coordinate.
        float u = (white.getU0() + white.getU1()) / 2.0F;
        float v = (white.getV0() + white.getV1()) / 2.0F;
        // Cleared before the job starts, so a tile accepted while it runs sets dirty again and
        // leads to another build after upload.
        region.dirty = false;
        region.building = true;
        inFlight++;
        int job = generation;
        FeedTerrain.worker().execute(() -> {
            // Each job owns its memory; it travels in Built and is closed by upload() or
            // release().
            ByteBufferBuilder memory = new ByteBufferBuilder(1 << 16);
            MeshData mesh = null;
            try {
                mesh = mesh(memory, rx, rz, mask, tiles, u, v);
            } catch (Throwable failure) {
                DroneMod.LOGGER.warn("Could not mesh the detector's far ground at region {} {}", rx, rz, failure);
            }
            // Queued even on failure, so upload() still clears building and lowers inFlight.
            DONE.add(new Built(job, key, mask, mesh, memory));
        });
    }

    private static void upload() {
        Built built;
        while ((built = DONE.poll()) != null) {
            // Stale result from before a reset: inFlight was already zeroed, so it is not lowered.
            if (built.generation != generation) {
                release(built);
                continue;
            }
            inFlight = Math.max(0, inFlight - 1);
            Region region = REGIONS.get(built.region);
            // Region evicted while its job ran.
            if (region == null) {
                release(built);
                continue;
            }
            region.building = false;
            // Recorded even for a failed or empty mesh, so update() does not retry the same mask
            // until a new tile dirties the region.
            region.builtMask = built.mask;
            if (built.mesh == null) {
                // No mesh: drop the old buffer too, or the previous ground
                // keeps being drawn.
                region.close();
                built.memory.close();
                continue;
            }
            // Created on first need and reused for later uploads of the same region.
            if (region.buffer == null) {
                region.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            }
            region.buffer.bind();
            region.buffer.upload(built.mesh);
            VertexBuffer.unbind();
            built.memory.close();
        }
    }

    private static void release(Built built) {
        if (built.mesh != null) {
            built.mesh.close();
        }
        built.memory.close();
    }

    @Nullable
    private static MeshData mesh(ByteBufferBuilder memory, int rx, int rz, long mask, Long2ObjectOpenHashMap<Tile> tiles, float u, float v) {
        // Quads in the block vertex format; each quad() call writes four corners.
        BufferBuilder builder = new BufferBuilder(memory, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        int originX = rx * REGION * 16;
        int originZ = rz * REGION * 16;
        // Block light 0, sky light 15 on every face.
        int light = LightTexture.pack(0, 15);
        for (int i = 0; i < REGION * REGION; i++) {
            if ((mask & 1L << i) != 0L) continue; // a chunk is built: it owns its ground
            int chunkX = rx * REGION + i % REGION;
            int chunkZ = rz * REGION + i / REGION;
            Tile tile = tiles.get(ChunkPos.asLong(chunkX, chunkZ));
            if (tile == null) continue;
            for (int c = 0; c < 16; c++) {
                // Column index in 4-block cells across the world: chunk 2 with c 5 gives gx 9, and
                // x0 36 when rx is 0.
                int gx = chunkX * 16 / CELL + c % 4;
                int gz = chunkZ * 16 / CELL + c / 4;
                float top = tile.heights[c];
                int colour = tile.colours[c];
                // Offsets from Region.origin, so every corner lies between 0 and 128 blocks.
                float x0 = gx * CELL - originX;
                float z0 = gz * CELL - originZ;
                float x1 = x0 + CELL;
                float z1 = z0 + CELL;
                quad(builder, colour, SHADE_TOP, u, v, light, 0.0F, 1.0F, 0.0F, x0, top, z0, x0, top, z1, x1, top, z1, x1, top, z0);
                // Each side drops to the lower of the two ground levels it meets.
                float east = side(tiles, mask, rx, rz, gx + 1, gz, top);
                // A side is drawn only toward lower ground; where the neighbour is equal or higher
                // it draws its own side down to this column.
                if (east < top) quad(builder, colour, SHADE_EW, u, v, light, 1.0F, 0.0F, 0.0F, x1, top, z1, x1, east, z1, x1, east, z0, x1, top, z0);
                float west = side(tiles, mask, rx, rz, gx - 1, gz, top);
                if (west < top) quad(builder, colour, SHADE_EW, u, v, light, -1.0F, 0.0F, 0.0F, x0, top, z0, x0, west, z0, x0, west, z1, x0, top, z1);
                float south = side(tiles, mask, rx, rz, gx, gz + 1, top);
                if (south < top) quad(builder, colour, SHADE_NS, u, v, light, 0.0F, 0.0F, 1.0F, x0, top, z1, x0, south, z1, x1, south, z1, x1, top, z1);
                float north = side(tiles, mask, rx, rz, gx, gz - 1, top);
                if (north < top) quad(builder, colour, SHADE_NS, u, v, light, 0.0F, 0.0F, -1.0F, x1, top, z0, x1, north, z0, x0, north, z0, x0, top, z0);
            }
        }
        return builder.build();
    }

    // The top of the column a side is shared with; a missing tile or a
    // detailed chunk gets a short skirt so no sliver opens up at the edge.
    private static float side(Long2ObjectOpenHashMap<Tile> tiles, long mask, int rx, int rz, int gx, int gz, float top) {
        // floorDiv and floorMod keep cells west or north of zero in the right chunk: gx -1 is
        // chunk -1, cell x 3.
        int chunkX = Math.floorDiv(gx, CELL);
        int chunkZ = Math.floorDiv(gz, CELL);
        int lx = chunkX - rx * REGION;
        int lz = chunkZ - rz * REGION;
        // The mask covers only this region, so a detailed chunk in the next region still offers
        // its tile's height.
        boolean inside = lx >= 0 && lx < REGION && lz >= 0 && lz < REGION;
        Tile tile = tiles.get(ChunkPos.asLong(chunkX, chunkZ));
        if (tile == null || (inside && (mask & 1L << lx + lz * REGION) != 0L)) {
            return top - SKIRT;
        }
        int cell = Math.floorMod(gx, CELL) + Math.floorMod(gz, CELL) * 4;
        return tile.heights[cell];
    }

    private static void quad(BufferBuilder builder, int colour, float shade, float u, float v, int light, float nx, float ny, float nz, float... corners) {
        // Example: colour 0x80FF40 on a top face scales by 0.88 to r 113, g 224, b 56, with alpha
        // 255.
        float tone = shade * TONE;
        int r = Math.round((colour >> 16 & 0xFF) * tone);
        int g = Math.round((colour >> 8 & 0xFF) * tone);
        int b = Math.round((colour & 0xFF) * tone);
        // Twelve floats give four corners in the order passed.
        for (int i = 0; i < 12; i += 3) {
            builder.addVertex(corners[i], corners[i + 1], corners[i + 2]).setColor(r, g, b, 255).setUv(u, v).setLight(light).setNormal(nx, ny, nz);
        }
    }
}
