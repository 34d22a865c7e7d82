/*
 * Persists, per level, RGB colours keyed by packed chunk position, the set of chunks already
 * scanned and a flag for a finished scan. The scanner thread writes through putChunkColor and
 * setScanComplete while other threads may read, so both collections are concurrent and every
 * mutator calls setDirty so the level storage writes the data out. Saved state goes through save
 * and load as NBT arrays stamped with PALETTE_VERSION.
 */
package dev.weltedor.skyfront.worldmap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class WorldMapData extends SavedData {

    private static final String DATA_NAME = "skyfront_world_map";
    // Saves written with a different palette version are discarded on load.
    private static final int PALETTE_VERSION = 2;

    /**
     * Only non-zero colours are stored, so a missing key reads as 0 in collectSquare.
     */
    private final Map<Long, Integer> chunkColors = new ConcurrentHashMap<>();
    /**
     * Also holds chunks that got colour 0, so the scanner does not read unreadable or colourless
     * chunks again.
     */
    private final Set<Long> scannedChunks = ConcurrentHashMap.newKeySet();
    private volatile boolean scanComplete = false;

    public static WorldMapData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldMapData data = new WorldMapData();
        // A tag without this key reads as 0 and is discarded as well.
        if (tag.getInt("paletteVersion") != PALETTE_VERSION) {
            return data; // a different palette version gives different colours - rebuild from zero
        }
        long[] keys = tag.getLongArray("colorKeys");
        int[] values = tag.getIntArray("colorValues");
        // Keys and values are parallel arrays; if their lengths differ, only the pairs up to the
        // shorter length are kept.
        for (int i = 0; i < keys.length && i < values.length; i++) {
            data.chunkColors.put(keys[i], values[i]);
        }
        long[] scanned = tag.getLongArray("scanned");
        for (long key : scanned) {
            data.scannedChunks.add(key);
        }
        data.scanComplete = tag.getBoolean("scanComplete");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        long[] keys = new long[chunkColors.size()];
        int[] values = new int[chunkColors.size()];
        int i = 0;
        for (Map.Entry<Long, Integer> entry : chunkColors.entrySet()) {
            // The arrays are sized before iterating, so entries the scan thread adds in the
            // meantime are dropped instead of overflowing.
            if (i >= keys.length) break;
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }
        tag.putLongArray("colorKeys", keys);
        tag.putIntArray("colorValues", values);

        long[] scanned = new long[scannedChunks.size()];
        int j = 0;
        for (Long pos : scannedChunks) {
            if (j >= scanned.length) break;
            scanned[j++] = pos;
        }
        tag.putLongArray("scanned", scanned);
        tag.putBoolean("scanComplete", scanComplete);
        tag.putInt("paletteVersion", PALETTE_VERSION);
        return tag;
    }

    public static WorldMapData get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        SavedData.Factory<WorldMapData> factory =
                new SavedData.Factory<>(WorldMapData::new, WorldMapData::load, null);
        // Returns the instance the storage caches, or on first use loads the saved data or creates
        // an empty instance.
        return storage.computeIfAbsent(factory, DATA_NAME);
    }

    public void putChunkColor(int chunkX, int chunkZ, int color) {
        // color 0 = unknown: mark the chunk as scanned but store no colour for it.
        if (color != 0) {
            chunkColors.put(packChunkPos(chunkX, chunkZ), color);
        }
        scannedChunks.add(packChunkPos(chunkX, chunkZ));
        setDirty();
    }

    public boolean isChunkScanned(int chunkX, int chunkZ) {
        return scannedChunks.contains(packChunkPos(chunkX, chunkZ));
    }

    /** RGB colours for a (2r+1)^2 chunk square, row-major, z outer. 0 = no colour known. */
    public int[] collectSquare(int centerChunkX, int centerChunkZ, int radiusChunks) {
        // Example: radius 1 gives side 3 and 9 cells; the offset dx=-1, dz=-1 lands at index 0 and
        // the centre at index 4.
        int side = radiusChunks * 2 + 1;
        int[] colors = new int[side * side];
        for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                Integer color = chunkColors.get(packChunkPos(centerChunkX + dx, centerChunkZ + dz));
                if (color != null) {
                    colors[(dz + radiusChunks) * side + (dx + radiusChunks)] = color;
                }
            }
        }
        return colors;
    }

    public boolean isScanComplete() {
        return scanComplete;
    }

    public void setScanComplete(boolean complete) {
        this.scanComplete = complete;
        setDirty();
    }

    public int getColorCount() {
        return chunkColors.size();
    }

    /**
     * Resets everything, so the next scan treats every chunk on disk as new.
     */
    public void clear() {
        chunkColors.clear();
        scannedChunks.clear();
        scanComplete = false;
        setDirty();
    }

    /**
     * x fills the low 32 bits and z the high 32; masking keeps a negative x from sign-filling the
     * z half, for example x=-1, z=2 gives 0x00000002FFFFFFFF.
     */
    public static long packChunkPos(int chunkX, int chunkZ) {
        return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
    }
}
