package dev.weltedor.skyfront.detector.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.weltedor.skyfront.detector.network.DetectorChunkPayload;
import dev.weltedor.skyfront.drone.DroneMod;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side detailed terrain around the drone feed camera, kept as 16x16x16 sections of
 * {@link VertexBuffer}s. Meshing runs on a single worker thread against a {@link FeedRegion};
 * the main thread only uploads the finished buffers.
 */
@OnlyIn(Dist.CLIENT)
final class FeedTerrain {
    /**
     * Caps the jobs queued on the single mesher thread; update() stops submitting once IN_FLIGHT
     * reaches this size.
     */
    private static final int MAX_IN_FLIGHT = 6;
    /**
     * Bounds upload work per update() call; finished builds beyond this wait in DONE for a later
     * call.
     */
    private static final int UPLOADS_PER_FRAME = 8;
    private static final int SECTIONS_ABOVE = 1;
    private static final int SECTIONS_BELOW = 1;
    private static final int INITIAL_BUFFER = 64 * 1024;
    /**
     * Concurrent because the mesher thread takes buffers from it while the main thread returns
     * them after uploading.
     */
    private static final ConcurrentLinkedQueue<ByteBufferBuilder> SPARE = new ConcurrentLinkedQueue<>();
    /**
     * The mesher job never touches these maps; it only uses SPARE and DONE, so these stay on the
     * thread that calls update().
     */
    private static final Long2ObjectOpenHashMap<FeedChunk> RECEIVED = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<FeedChunk> COPIED = new Long2ObjectOpenHashMap<>();
    static final Long2ObjectOpenHashMap<Section> SECTIONS = new Long2ObjectOpenHashMap<>();
    private static final LongOpenHashSet DIRTY = new LongOpenHashSet();
    private static final LongOpenHashSet IN_FLIGHT = new LongOpenHashSet();
    private static final Long2LongOpenHashMap REFRESH_AT = new Long2LongOpenHashMap();
    /**
     * Filled by the mesher thread and drained by upload().
     */
    private static final ConcurrentLinkedQueue<Built> DONE = new ConcurrentLinkedQueue<>();

    /* Camera chunk and radius of the last update, used by detailed(). */
    private static int lastX;
    private static int lastZ;
    /**
     * -1 means no update since the last reset, so detailed() answers false for every column.
     */
    private static int lastRadius = -1;
    /* Bumped on reset so finished jobs from before it are discarded. */
    private static int generation;

    /**
     * One section's GPU meshes, with one {@link VertexBuffer} per render type it draws.
     */
    static final class Section {
        final BlockPos origin;
        final Map<RenderType, VertexBuffer> buffers = new IdentityHashMap<>();

        private Section(BlockPos origin) {
            this.origin = origin;
        }

        @Nullable
        VertexBuffer buffer(RenderType type) { return buffers.get(type); }

        private void close() {
            buffers.values().forEach(VertexBuffer::close);
            buffers.clear();
        }
    }

    /**
     * memory holds every buffer the job claimed, including ones that produced no mesh, so all of
     * them return to SPARE.
     */
    private record Built(int generation, long section, Map<RenderType, MeshData> meshes,
                         List<ByteBufferBuilder> memory) {
        void release() {
            meshes.values().forEach(MeshData::close);
            recycle(memory);
        }
    }

    private static void recycle(List<ByteBufferBuilder> buffers) {
        buffers.forEach(FeedTerrain::recycle);
    }

    /** Return a buffer to the spare pool, discarding anything it might still have claimed. */
    static void recycle(ByteBufferBuilder buffer) {
        // Vertices written but never built are built and dropped, and meshes still open on the
        // buffer are invalidated, so the next section starts on an empty buffer.
        ByteBufferBuilder.Result left = buffer.build();
        if (left != null) left.close();
        buffer.discard();
        SPARE.add(buffer);
    }

    /**
     * Hand out a buffer to mesh into - releasing its storage is the caller's job, via {@link
     * #recycle}.
     */
    static ByteBufferBuilder takeBuilder() {
        ByteBufferBuilder buffer = SPARE.poll();
        // Starts small; ByteBufferBuilder grows when a section needs more room.
        if (buffer == null) buffer = new ByteBufferBuilder(INITIAL_BUFFER);
        return buffer;
    }

    private FeedTerrain() { }

    /** A block changed - remesh the sections around it. */
    static void blockChanged(BlockPos pos) {
        if (SECTIONS.isEmpty() && COPIED.isEmpty() && IN_FLIGHT.isEmpty()) return;
        // The shift floors for negatives: block x = -1 gives chunk -1, not 0.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        // Drop the stale copy now; the neighbourhood is refreshed again once the light settles.
        COPIED.remove(ChunkPos.asLong(cx, cz));
        refreshLater(cx, cz);

        // Every section holding the block or one of its neighbours is remeshed.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos near = pos.offset(dx, dy, dz);
                    // A neighbour across a column border drops that column's copy too, so its next
                    // mesh reads fresh blocks.
                    if ((near.getX() >> 4) != cx || (near.getZ() >> 4) != cz)
                        COPIED.remove(ChunkPos.asLong(near.getX() >> 4, near.getZ() >> 4));
                    // Only sections that are meshed or being meshed are marked; others get built
                    // when update() wants them.
                    markDirty(SectionPos.asLong(near.getX() >> 4, near.getY() >> 4, near.getZ() >> 4));
                }
    }

    /**
     * A whole chunk arrived or changed.
     */
    static void chunkChanged(int cx, int cz) {
        invalidate(cx, cz);
        refreshLater(cx, cz);
    }

    /**
     * When the lighting around an edit settles. Long enough that a burst of changes rebuilds
     * once.
     */
    private static final long LIGHT_SETTLE_NANOS = 250_000_000L;

    private static void refreshLater(int cx, int cz) {
        // putIfAbsent keeps the first deadline, so a burst of edits refreshes at most 250 ms after
        // its first edit instead of being pushed back.
        REFRESH_AT.putIfAbsent(ChunkPos.asLong(cx, cz), System.nanoTime() + LIGHT_SETTLE_NANOS);
    }

    private static void refreshDue() {
        if (REFRESH_AT.isEmpty()) return;
        long now = System.nanoTime();
        // Iterates a snapshot because due entries are removed inside the loop.
        for (long position : REFRESH_AT.keySet().toLongArray()) {
            // Compares by difference so the test still holds if nanoTime wraps.
            if (REFRESH_AT.get(position) - now > 0L) continue;
            REFRESH_AT.remove(position);
            int cx = ChunkPos.getX(position);
            int cz = ChunkPos.getZ(position);
            // Lighting crosses chunk borders, so drop the copies of the whole neighbourhood - not just the column.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    COPIED.remove(ChunkPos.asLong(cx + dx, cz + dz));
            invalidate(cx, cz);
        }
    }

    private static void invalidate(int cx, int cz) {
        COPIED.remove(ChunkPos.asLong(cx, cz));
        // Sections in the 3x3 columns around the chunk read its blocks at their edges, so all of
        // them are marked.
        for (long section : SECTIONS.keySet().toLongArray())
            if (Math.abs(SectionPos.x(section) - cx) <= 1 && Math.abs(SectionPos.z(section) - cz) <= 1)
                DIRTY.add(section);
        // A mesh already being built started from the old neighbours - let it finish, then
        // build it again.
        for (long section : IN_FLIGHT.toLongArray())
            if (Math.abs(SectionPos.x(section) - cx) <= 1 && Math.abs(SectionPos.z(section) - cz) <= 1)
                DIRTY.add(section);
    }

    private static void markDirty(long section) {
        if (SECTIONS.containsKey(section) || IN_FLIGHT.contains(section)) DIRTY.add(section);
    }

    /** Whether this column holds real data (own chunk copy or server payload) rather than flat fill. */
    static boolean detailed(long column) {
        int x = ChunkPos.getX(column), z = ChunkPos.getZ(column);
        // Uses the Chebyshev (square ring) distance, the same shape update() meshes.
        if (lastRadius < 0 || Math.max(Math.abs(x - lastX), Math.abs(z - lastZ)) > lastRadius) return false;
        return COPIED.containsKey(column) || RECEIVED.containsKey(column);
    }

    @Nullable
    private static FeedChunk chunk(ClientLevel level, int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        // A chunk the client holds is copied once and the copy reused until it is invalidated;
        // otherwise the data the server sent is used.
        LevelChunk own = level.getChunkSource().getChunk(cx, cz, false);
        // A chunk the client holds wins over server data; once the client drops it, its copy is
        // discarded and RECEIVED is used.
        if (own != null) {
            FeedChunk copy = COPIED.get(key);
            if (copy == null) {
                copy = FeedChunk.copyOf(own, level.getLightEngine());
                COPIED.put(key, copy);
            }
            return copy;
        }
        COPIED.remove(key);
        return RECEIVED.get(key);
    }

    // How many sections below a column's top section meshing reaches at most.
    private static final int COLUMN_SLICE = 10;

    static void update(ClientLevel level, double camX, double camY, double camZ, int radius) {
        upload();
        refreshDue();
        int cx = SectionPos.blockToSectionCoord(camX);
        int cy = SectionPos.blockToSectionCoord(camY);
        int cz = SectionPos.blockToSectionCoord(camZ);
        lastX = cx;
        lastZ = cz;
        lastRadius = radius;

        // Forget chunk data well outside the ring, so it does not pile up as the camera moves.
        int keep = radius + 3;
        RECEIVED.keySet().removeIf(column -> Math.max(
                Math.abs(ChunkPos.getX(column) - cx),
                Math.abs(ChunkPos.getZ(column) - cz)) > keep);
        COPIED.keySet().removeIf(column -> Math.max(
                Math.abs(ChunkPos.getX(column) - cx),
                Math.abs(ChunkPos.getZ(column) - cz)) > keep);

        List<Long> wanted = new ArrayList<>();
        LongOpenHashSet wantedSet = new LongOpenHashSet();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                FeedChunk column = chunk(level, cx + dx, cz + dz);
                if (column == null) continue;
                // Only the surface band is meshed: one section below the surface to one above it,
                // reaching down to the camera if it is lower, but never more than COLUMN_SLICE
                // sections below the top.
                int minimum = SectionPos.blockToSectionCoord(column.surfaceMin) - SECTIONS_BELOW;
                int maximum = SectionPos.blockToSectionCoord(column.surfaceMax) + SECTIONS_ABOVE;
                if (cy < minimum) minimum = cy - SECTIONS_BELOW;
                minimum = Math.max(minimum, maximum - COLUMN_SLICE);
                for (int y = minimum; y <= maximum; y++) {
                    if (!column.hasBlocks(y)) continue;
                    long section = SectionPos.asLong(cx + dx, y, cz + dz);
                    wanted.add(section);
                    wantedSet.add(section);
                }
            }

        // Sections that left the band lose their GPU buffers even when no new job can start this
        // call.
        for (long section : SECTIONS.keySet().toLongArray())
            if (!wantedSet.contains(section)) {
                SECTIONS.remove(section).close();
                DIRTY.remove(section);
            }

        // Nothing new can start, so the sort below is skipped.
        if (IN_FLIGHT.size() >= MAX_IN_FLIGHT) return;
        // Nearest first by squared section distance, so the single worker meshes what is close to
        // the camera before anything else.
        wanted.sort(Comparator.comparingInt(section -> {
            int dx = SectionPos.x(section) - cx;
            int dy = SectionPos.y(section) - cy;
            int dz = SectionPos.z(section) - cz;
            return dx * dx + dy * dy + dz * dz;
        }));
        // Every section is meshed with plains as its biome.
        Holder<Biome> plains = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        for (long section : wanted) {
            if (IN_FLIGHT.size() >= MAX_IN_FLIGHT) break;
            // Skips sections already being built and those meshed and not dirty.
            if (IN_FLIGHT.contains(section) || (SECTIONS.containsKey(section) && !DIRTY.contains(section))) continue;
            int sx = SectionPos.x(section), sz = SectionPos.z(section);
            // Index is dx + 1 + (dz + 1) * 3: (-1, -1) is 0, the section's own column is 4, (1, 1)
            // is 8. Entries are null where no data exists.
            FeedChunk[] around = new FeedChunk[9];
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++)
                    around[dx + 1 + (dz + 1) * 3] = chunk(level, sx + dx, sz + dz);
            // Cleared before submitting, so a change that lands while the job runs marks it dirty
            // again and it is rebuilt after.
            DIRTY.remove(section);
            IN_FLIGHT.add(section);
            FeedRegion region = new FeedRegion(level, sx, sz, around, plains);
            // Captured now; upload() discards the result if reset() ran in between.
            int job = generation;
            // Transparent faces are sorted against this, so it must be where the camera looks from.
            float originX = (float) (camX - SectionPos.sectionToBlockCoord(sx));
            float originY = (float) (camY - SectionPos.sectionToBlockCoord(SectionPos.y(section)));
            float originZ = (float) (camZ - SectionPos.sectionToBlockCoord(sz));
            worker().execute(() -> {
                // A failed mesh still reports back, with no meshes, so the section leaves IN_FLIGHT.
                try {
                    DONE.add(mesh(job, section, region, VertexSorting.byDistance(originX, originY, originZ)));
                } catch (Throwable failure) {
                    DroneMod.LOGGER.warn("Could not mesh detector feed section {}",
                            SectionPos.of(section), failure);
                    DONE.add(new Built(job, section, Map.of(), List.of()));
                }
            });
        }
    }

    private static void upload() {
        for (int uploaded = 0; uploaded < UPLOADS_PER_FRAME; uploaded++) {
            Built built = DONE.poll();
            if (built == null) return;
            // Stale results are released without touching IN_FLIGHT: reset() already cleared it,
            // and the same section may be in flight again for the new generation.
            if (built.generation != generation) {
                built.release();
                continue;
            }
            IN_FLIGHT.remove(built.section);
            // The Section is created on its first finished build, so a build with no meshes still
            // leaves an entry without buffers.
            Section section = SECTIONS.computeIfAbsent(built.section,
                    packed -> new Section(SectionPos.of(packed).origin()));
            // Layers this section no longer draws (an emptied water pool) must not keep
            // rendering their old geometry.
            for (RenderType type : section.buffers.keySet().toArray(new RenderType[0]))
                if (!built.meshes.containsKey(type)) section.buffers.remove(type).close();
            for (Map.Entry<RenderType, MeshData> mesh : built.meshes.entrySet()) {
                VertexBuffer buffer = section.buffers.computeIfAbsent(mesh.getKey(),
                        type -> new VertexBuffer(VertexBuffer.Usage.STATIC));
                buffer.bind();
                // Uploading closes the mesh.
                buffer.upload(mesh.getValue());
            }
            VertexBuffer.unbind();
            // The buffers go back to the pool only after their meshes were handed to the GPU
            // buffers.
            recycle(built.memory);
        }
    }

    private static Built mesh(int job, long packed, FeedRegion region, VertexSorting sorting) {
        Minecraft.getInstance().getBlockRenderer();
        SectionPos section = SectionPos.of(packed);
        BlockPos origin = section.origin();
        // One builder per layer, each on a buffer claimed lazily; if meshing fails, the buffers
        // already claimed go back to the pool.
        Map<RenderType, BufferBuilder> builders = new IdentityHashMap<>();
        Map<RenderType, ByteBufferBuilder> memory = new IdentityHashMap<>();
        try {
            return meshInto(job, packed, region, sorting, origin, builders, memory);
        } catch (RuntimeException failure) {
            // A copy of the buffers is recycled before rethrowing; the worker lambda then reports
            // an empty Built.
            recycle(new ArrayList<>(memory.values()));
            throw failure;
        }
    }

    private static Built meshInto(int job, long packed, FeedRegion region, VertexSorting sorting,
                                   BlockPos origin, Map<RenderType, BufferBuilder> builders,
                                   Map<RenderType, ByteBufferBuilder> memory) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        PoseStack pose = new PoseStack();
        RandomSource random = RandomSource.create();
        // Paired with the call in finally, which runs even when a block fails to mesh.
        ModelBlockRenderer.enableCaching();
        try {
            // Visits all 16 x 16 x 16 = 4096 positions of the section, from origin to origin + 15.
            for (BlockPos pos : BlockPos.betweenClosed(origin, origin.offset(15, 15, 15))) {
                BlockState state = region.getBlockState(pos);
                if (state.isAir()) continue;
                FluidState fluid = state.getFluidState();
                // A block holding a fluid is meshed twice: once for the fluid, and again for its
                // model if it has one.
                if (!fluid.isEmpty()) {
                    RenderType type = ItemBlockRenderTypes.getRenderLayer(fluid);
                    blocks.renderLiquid(pos, region, builder(builders, memory, type), state, fluid);
                }
                if (state.getRenderShape() != RenderShape.MODEL) continue;
                BakedModel model = blocks.getBlockModel(state);
                ModelData data = model.getModelData(region, pos, state, ModelData.EMPTY);
                // Reseeded per block from its state and position, so a rebuild picks the same
                // model variants and textures do not flicker.
                random.setSeed(state.getSeed(pos));
                for (RenderType type : model.getRenderTypes(state, random, data)) {
                    pose.pushPose();
                    pose.translate(SectionPos.sectionRelative(pos.getX()), SectionPos.sectionRelative(pos.getY()),
                            SectionPos.sectionRelative(pos.getZ()));
                    blocks.renderBatched(state, pos, region, pose, builder(builders, memory, type), true, random, data, type);
                    pose.popPose();
                }
            }
        } finally {
            ModelBlockRenderer.clearCache();
        }

        Map<RenderType, MeshData> meshes = new IdentityHashMap<>();
        for (Map.Entry<RenderType, BufferBuilder> entry : builders.entrySet()) {
            MeshData mesh = entry.getValue().build();
            // A builder without a mesh is left out of the meshes, but its buffer stays in memory
            // and is recycled.
            if (mesh == null) continue;
            // Only the translucent layer is sorted; its index buffer goes on the layer's own
            // buffer.
            if (entry.getKey() == RenderType.translucent()) mesh.sortQuads(memory.get(entry.getKey()), sorting);
            meshes.put(entry.getKey(), mesh);
        }
        return new Built(job, packed, meshes, new ArrayList<>(memory.values()));
    }

    /**
     * Fetch (claiming a buffer and starting one if needed) a layer's builder from the section's
     * builder set.
     */
    private static BufferBuilder builder(Map<RenderType, BufferBuilder> builders,
                                         Map<RenderType, ByteBufferBuilder> memory, RenderType type) {
        BufferBuilder builder = builders.get(type);
        if (builder == null) {
            ByteBufferBuilder buffer = takeBuilder();
            memory.put(type, buffer);
            builder = new BufferBuilder(buffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            builders.put(type, builder);
        }
        return builder;
    }

    @Nullable
    private static ExecutorService worker;

    /** The shared mesher thread, created lazily. */
    static ExecutorService worker() {
        if (worker == null)
            worker = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Skyfront detector mesher");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY + 1);
                return thread;
            });
        return worker;
    }

    /**
     * Forget everything: close the {@link Section}s' GPU buffers and bump the generation, so
     * jobs still in flight are thrown away when they finish instead of being drawn.
     */
    static void reset() {
        // Jobs still running keep the old generation and are released by upload() when they
        // arrive.
        generation++;
        lastRadius = -1;
        RECEIVED.clear();
        COPIED.clear();
        SECTIONS.values().forEach(Section::close);
        SECTIONS.clear();
        DIRTY.clear();
        // Cleared so new jobs can start right away instead of waiting for the stale ones.
        IN_FLIGHT.clear();
        REFRESH_AT.clear();
        Built built;
        while ((built = DONE.poll()) != null) built.release();
    }

    /** Whether there are no meshed sections and no chunk data. */
    static boolean isEmpty() {
        return SECTIONS.isEmpty() && RECEIVED.isEmpty() && COPIED.isEmpty();
    }

    /** Store a chunk the server sent for the feed and remesh around it. */
    static void accept(ClientLevel level, DetectorChunkPayload payload) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(payload.x(), payload.z()));
        chunk.replaceWithPacketData(payload.chunk().getReadBuffer(), payload.chunk().getHeightmaps(), output -> { });
        long key = ChunkPos.asLong(payload.x(), payload.z());
        RECEIVED.put(key, FeedChunk.received(chunk, level, payload.light()));
        // Marks the sections around the chunk dirty now and refreshes its neighbourhood again once
        // the light settles.
        chunkChanged(payload.x(), payload.z());
    }
}
