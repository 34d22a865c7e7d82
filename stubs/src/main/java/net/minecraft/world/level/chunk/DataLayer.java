// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.DataLayer: only what Skyfront uses.
package net.minecraft.world.level.chunk;

/** One section's light: 4096 nibbles, or none at all (reads as the default value). */
public class DataLayer {
    public static final int SIZE = 2048;
    protected byte[] data;
    private final int defaultValue;

    public DataLayer() {
        this(0);
    }

    public DataLayer(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DataLayer(byte[] data) {
        this.data = data;
        this.defaultValue = 0;
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
    }

    public int get(int x, int y, int z) {
        return get(getIndex(x, y, z));
    }

    public void set(int x, int y, int z, int value) {
        set(getIndex(x, y, z), value);
    }

    private static int getIndex(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    private int get(int index) {
        if (data == null) return defaultValue;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    private void set(int index, int value) {
        byte[] bytes = getData();
        int shift = (index & 1) << 2;
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) java.util.Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone());
    }

    public boolean isEmpty() {
        return data == null;
    }
}
