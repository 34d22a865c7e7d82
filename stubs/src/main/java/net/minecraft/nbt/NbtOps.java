// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtOps: only what Skyfront uses.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

/**
 * Unlike Minecraft's createList, this stub never yields an array tag or wraps mixed types, so a
 * second tag type makes ListTag.add throw.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof CollectionTag<?> c ? DataResult.success(c.stream().map(t -> (Tag) t)) : DataResult.error(() -> "Not a list");
    }
}
