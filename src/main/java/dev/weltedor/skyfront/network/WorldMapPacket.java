/*
 * Sends a square of per-chunk map colours around a centre chunk, plus scan progress, from server
 * to client. fromGrid compresses the int colour grid into a palette of at most 256 colours and one
 * index byte per cell, coarsening colours until the palette fits. toBytes and the buffer
 * constructor move the palette and bytes as they are, and decodeGrid on the client expands them
 * back into colours. Colour 0 always means a chunk not yet scanned and always sits at palette
 * index 0.
 */
package dev.weltedor.skyfront.network;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Сервер → клиент: регион карты вокруг центрального чанка + метаданные
 * сканирования. Одна ячейка сетки — один чанк, цвет {@code 0} = «ещё не
 * сканировано».
 *
 * <p>Цвета передаются палитрой (до 256 цветов) и байтами-индексами в неё.</p>
 */
public class WorldMapPacket implements CustomPacketPayload {
    public static final Type<WorldMapPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("skyfront", "worldmappacket"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMapPacket> STREAM_CODEC =
            StreamCodec.ofMember(WorldMapPacket::toBytes, WorldMapPacket::new);

    private final int centerChunkX;
    private final int centerChunkZ;
    private final int radiusChunks;
    private final boolean scanComplete;
    private final int scanProgress;
    private final int totalChunks;
    /** Палитра: index → цвет. Сами ячейки ниже — байты с индексами. */
    private final int[] palette;
    /** Ячейки сетки, каждый байт — индекс палитры. */
    private final byte[] cells;

    @Override
    public Type<WorldMapPacket> type() { return TYPE; }

    public WorldMapPacket(int centerChunkX, int centerChunkZ, int radiusChunks,
                            boolean scanComplete, int scanProgress, int totalChunks,
                            int[] palette, byte[] cells) {
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = radiusChunks;
        this.scanComplete = scanComplete;
        this.scanProgress = scanProgress;
        this.totalChunks = totalChunks;
        this.palette = palette;
        this.cells = cells;
    }

    /**
     * Маски квантования цветов — для упаковки палитры. Начинаем с маски без
     * потерь и огрубляем цвета, пока палитра не поместится в 256 индексов.
     */
    private static final int[] QUANTIZE_MASKS = {
            0x00FFFFFF, // 24 бита — без потерь
            0x00FEFEFE, // 21
            0x00FCFCFC, // 18
            0x00F8F8F8, // 15
            0x00F0F0F0, // 12
            0x00E0E0E0, // 9
            0x00C0C0C0, // 6
            0x00808080, // 3
    };

    /**
     * Сериализует цвета сетки в палитру + байты-индексы. Подбирается самая
     * точная маска, при которой палитра помещается в 256 цветов.
     */
    public static WorldMapPacket fromGrid(int centerChunkX, int centerChunkZ, int radiusChunks,
                                            boolean scanComplete, int scanProgress, int totalChunks,
                                            int[] grid) {
        // Tries the masks from finest to coarsest and returns on the first one whose distinct
        // colours fit in 256 entries, so images with few colours stay lossless.
        for (int mask : QUANTIZE_MASKS) {
            // The palette and index map are rebuilt for each mask, because a coarser mask merges
            // colours and changes every index.
            Map<Integer, Integer> indexOf = new HashMap<>();
            int[] palette = new int[256];
            // Reserving index 0 for 0 means an unscanned cell never uses up a palette slot.
            indexOf.put(0, 0); // «нет данных» всегда индекс 0
            int paletteSize = 1;
            byte[] cells = new byte[grid.length];
            boolean overflow = false;
            for (int i = 0; i < grid.length; i++) {
                // Masking also drops any alpha bits; a scanned colour that masks down to 0 becomes
                // 1 so it is not shown as unscanned, e.g. 0x000001 under 0xFEFEFE.
                int color = grid[i] == 0 ? 0 : Math.max(1, grid[i] & mask);
                Integer index = indexOf.get(color);
                if (index == null) {
                    // Index 0 is taken, so 255 distinct scanned colours fit; the 256th new colour
                    // stops this mask and moves to the next one.
                    if (paletteSize >= 256) {
                        overflow = true;
                        break;
                    }
                    index = paletteSize;
                    palette[paletteSize++] = color;
                    indexOf.put(color, index);
                }
                // The byte cast keeps the low 8 bits, so index 200 is stored as -56 and decodeGrid
                // undoes it with & 0xFF.
                cells[i] = (byte) (int) index; // индексы 128..255 хранятся как отрицательные байты
            }
            if (overflow) continue;
            // Only the entries in use are sent, so palette.length is the real number of colours.
            int[] trimmed = new int[paletteSize];
            System.arraycopy(palette, 0, trimmed, 0, paletteSize);
            return new WorldMapPacket(centerChunkX, centerChunkZ, radiusChunks,
                    scanComplete, scanProgress, totalChunks, trimmed, cells);
        }
        // Крайний fallback — все ячейки с индексом 0 («нет данных»).
        return new WorldMapPacket(centerChunkX, centerChunkZ, radiusChunks,
                scanComplete, scanProgress, totalChunks, new int[]{0}, new byte[grid.length]);
    }

    public WorldMapPacket(RegistryFriendlyByteBuf buf) {
        this.centerChunkX = buf.readInt();
        this.centerChunkZ = buf.readInt();
        this.radiusChunks = buf.readInt();
        this.scanComplete = buf.readBoolean();
        this.scanProgress = buf.readInt();
        this.totalChunks = buf.readInt();
        // The palette size is read as an unsigned short, which toBytes writes; 256 fits in that
        // range.
        int paletteSize = buf.readShort() & 0xFFFF;
        this.palette = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) this.palette[i] = buf.readInt();
        // The cell count comes from the byte-array length prefix, so the grid size is not sent
        // separately.
        this.cells = buf.readByteArray();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeInt(centerChunkX);
        buf.writeInt(centerChunkZ);
        buf.writeInt(radiusChunks);
        buf.writeBoolean(scanComplete);
        buf.writeInt(scanProgress);
        buf.writeInt(totalChunks);
        buf.writeShort(palette.length);
        for (int color : palette) buf.writeInt(color);
        buf.writeByteArray(cells);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPacketHandler.handleWorldMapPacket(this));
    }

    /** Распаковывает палитру+байты в плоский int[] цветов. */
    public int[] decodeGrid() {
        int[] grid = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // & 0xFF turns a stored -56 back into 200; an index past the palette end gives 0, so
            // the cell is drawn as unscanned instead of failing.
            int index = cells[i] & 0xFF;
            grid[i] = index < palette.length ? palette[index] : 0;
        }
        return grid;
    }

    public int getCenterChunkX() { return centerChunkX; }
    public int getCenterChunkZ() { return centerChunkZ; }
    public int getRadiusChunks() { return radiusChunks; }
    public boolean isScanComplete() { return scanComplete; }
    public int getScanProgress() { return scanProgress; }
    public int getTotalChunks() { return totalChunks; }
}
