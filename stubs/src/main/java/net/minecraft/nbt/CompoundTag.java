// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag: only what Skyfront uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

/** A map from names to tags. Getters answer 0, "", false or an empty tag for missing or mistyped keys. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public CompoundTag() {
        this(new HashMap<>());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            output.writeByte(e.getValue().getId());
            if (e.getValue().getId() != TAG_END) {
                output.writeUTF(e.getKey());
                e.getValue().write(output);
            }
        }
        output.writeByte(TAG_END);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Nullable
    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public UUID getUUID(String key) {
        // A key that holds some other tag type fails here with a ClassCastException, whereas
        // Minecraft throws IllegalArgumentException naming the type it found; a missing key gives
        // a NullPointerException in both.
        int[] a = ((IntArrayTag) get(key)).getAsIntArray();
        if (a.length != 4) throw new IllegalArgumentException("Could not read UUID. Expected int-array of length 4, got " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public boolean hasUUID(String key) {
        Tag tag = get(key);
        return tag != null && tag.getId() == TAG_INT_ARRAY && ((IntArrayTag) tag).getAsIntArray().length == 4;
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int tagType) {
        int type = getTagType(key);
        return type == tagType || tagType == TAG_ANY_NUMERIC && type >= TAG_BYTE && type <= TAG_DOUBLE;
    }

    @Nullable
    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsByte();
    }

    public short getShort(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsShort();
    }

    public int getInt(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsInt();
    }

    public float getFloat(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0.0F : n.getAsFloat();
    }

    public double getDouble(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0.0 : n.getAsDouble();
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int tagType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == tagType)) return list;
        return new ListTag();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public void remove(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(tags.keySet())) {
            if (sb.length() > 1) sb.append(',');
            boolean plain = key.matches("[A-Za-z0-9._+-]+");
            sb.append(plain ? key : StringTag.valueOf(key).toString()).append(':').append(tags.get(key));
        }
        return sb.append('}').toString();
    }
}
