/*
 * Holds one client-wide copy of the latest world-map square. update replaces all of it at once and
 * bumps the version. Readers check hasData first, then compare getVersion with the version they
 * last drew to decide whether to read the centre, radius and colour grid again.
 */
package dev.weltedor.skyfront.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only. The last world-map square the server sent: one colour per chunk around a centre
 * chunk, for TerrainMapView.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientWorldMapData {

    private static final ClientWorldMapData INSTANCE = new ClientWorldMapData();

    private int centerChunkX;
    private int centerChunkZ;
    private int radiusChunks;
    /** Row-major [z * side + x], side = 2 * radius + 1; 0xRRGGBB, 0 = no colour (transparent). */
    private int[] colors = new int[0];
    /**
     * False until the first update; before that the centre and radius are 0 and the grid is empty.
     */
    private boolean hasData;
    /**
     * Counts updates, so a view can tell that its texture is stale. It starts at 0 and wraps back
     * to 0, so it is never -1, the value TerrainMapView uses for "nothing built".
     */
    private int version;

    private ClientWorldMapData() {
    }

    public static ClientWorldMapData getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the square with the one just received. The grid already holds the chunk colours
     * (WorldMapPacket.decodeGrid), in the layout of WorldMapData.collectSquare. The scan state
     * (complete, progress, total) is passed along by the packet, and nothing on the client shows
     * it.
     */
    public void update(int cx, int cz, int radiusChunks, int[] grid, boolean complete, int progress, int total) {
        this.centerChunkX = cx;
        this.centerChunkZ = cz;
        this.radiusChunks = radiusChunks;
        // The received array is kept as it is, not copied, and getColors hands out that same
        // array.
        this.colors = grid;
        this.hasData = true;
        this.version = version == Integer.MAX_VALUE ? 0 : version + 1;
    }

    public boolean hasData() {
        return hasData;
    }

    public int getVersion() {
        return version;
    }

    public int getRadiusChunks() {
        return radiusChunks;
    }

    public int getCenterChunkX() {
        return centerChunkX;
    }

    public int getCenterChunkZ() {
        return centerChunkZ;
    }

    public int[] getColors() {
        return colors;
    }
}
