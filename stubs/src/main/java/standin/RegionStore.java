// Host infrastructure (no real host class): a level's saved chunks in the game's region files, as
// ChunkSerializer, IOWorker and RegionFile keep them, in their plainest form.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * {@code r.<x>.<z>.mca} holds 32x32 chunks: a 4 KiB table of locations (sector offset << 8 | sector
 * count, 0 = never saved), a 4 KiB table of timestamps, then each chunk in whole 4 KiB sectors as a
 * length, a compression id (3: none, as the game reads too) and the binary NBT.
 */
public final class RegionStore {
    private static final int SECTOR = 4096;
    private static final int SECTION_CELLS = 16 * 16 * 16;
    private final Path directory;

    public RegionStore(Path directory) {
        this.directory = directory;
    }

    /** What ChunkSerializer writes of a full chunk that the stand-in keeps: status, block states by section, heightmaps. */
    public static CompoundTag serialize(ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("yPos", chunk.getMinSection());
        tag.putInt("zPos", chunk.getPos().z);
        tag.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.getSections().length; i++) {
            LevelChunkSection section = chunk.getSection(i);
            List<BlockState> palette = new ArrayList<>();
            int[] cells = new int[SECTION_CELLS];
            for (int index = 0; index < SECTION_CELLS; index++) {
                BlockState state = section.getBlockState(index & 15, index >> 8, index >> 4 & 15);
                int entry = palette.indexOf(state);
                if (entry < 0) palette.add(state);
                cells[index] = entry < 0 ? palette.size() - 1 : entry;
            }
            // Block names only: nothing reads the block properties back.
            ListTag names = new ListTag();
            for (BlockState state : palette) {
                CompoundTag name = new CompoundTag();
                name.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                names.add(name);
            }
            CompoundTag states = new CompoundTag();
            states.put("palette", names);
            if (palette.size() > 1) states.putLongArray("data", pack(cells, Math.max(4, Mth.ceillog2(palette.size()))));
            CompoundTag entry = new CompoundTag();
            entry.putByte("Y", (byte) chunk.getSectionYFromSectionIndex(i));
            entry.put("block_states", states);
            sections.add(entry);
        }
        tag.put("sections", sections);
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> map : chunk.getHeightmaps()) {
            heightmaps.putLongArray(map.getKey().getSerializationKey(), map.getValue().getRawData());
        }
        tag.put("Heightmaps", heightmaps);
        return tag;
    }

    /** The game's packed layout: {@code bits} per value, as many values per long as fit whole. */
    private static long[] pack(int[] values, int bits) {
        int perLong = 64 / bits;
        long[] data = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) data[i / perLong] |= (long) values[i] << (i % perLong * bits);
        return data;
    }

    /** Writes the chunk into its region file: in place when it fits its old sectors, else at the end. */
    public synchronized void write(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.write(tag, new DataOutputStream(bytes));
        Files.createDirectories(directory);
        try (RandomAccessFile file = new RandomAccessFile(file(pos).toFile(), "rw")) {
            // Each chunk has a 5-byte header, the length int and the compression byte, so 10,000
            // bytes of NBT take 10,005 bytes and fill 3 sectors.
            int sectors = (bytes.size() + 5 + SECTOR - 1) / SECTOR;
            int old = file.length() < 2 * SECTOR ? 0 : location(file, pos);
            // A chunk that outgrows its sectors is written at the file's end and its old sectors
            // stay unused, whereas the game's RegionFile tracks and reuses freed sectors.
            int sector = old != 0 && (old & 255) >= sectors ? old >>> 8 : Math.max(2, (int) ((file.length() + SECTOR - 1) / SECTOR));
            file.setLength(Math.max(file.length(), (long) (sector + sectors) * SECTOR));
            file.seek((long) sector * SECTOR);
            file.writeInt(bytes.size() + 1);
            file.writeByte(3);
            file.write(bytes.toByteArray());
            int entry = 4 * ((pos.x & 31) + (pos.z & 31) * 32);
            file.seek(entry);
            file.writeInt(sector << 8 | sectors);
            file.seek(SECTOR + entry);
            file.writeInt((int) (System.currentTimeMillis() / 1000L));
        }
    }

    /** The chunk's saved NBT, or empty when it was never saved. */
    public synchronized Optional<CompoundTag> read(ChunkPos pos) throws IOException {
        Path path = file(pos);
        if (!Files.exists(path)) return Optional.empty();
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            int location = location(file, pos);
            if (location == 0) return Optional.empty();
            file.seek((long) (location >>> 8) * SECTOR);
            byte[] data = new byte[file.readInt() - 1];
            // Only uncompressed chunks are read here; the game also reads GZip and zlib chunks,
            // ids 1 and 2.
            if (file.readByte() != 3) throw new IOException("Unsupported compression in " + path);
            file.readFully(data);
            return Optional.of(NbtIo.read(new DataInputStream(new ByteArrayInputStream(data))));
        }
    }

    private static int location(RandomAccessFile file, ChunkPos pos) throws IOException {
        file.seek(4L * ((pos.x & 31) + (pos.z & 31) * 32));
        return file.readInt();
    }

    private Path file(ChunkPos pos) {
        return directory.resolve("r." + (pos.x >> 5) + "." + (pos.z >> 5) + ".mca");
    }
}
