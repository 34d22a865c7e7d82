// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.CustomData: only what Skyfront uses.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import io.netty.buffer.ByteBuf;

/** An immutable compound tag on a stack: readers get copies, writers make a new one. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /** The tag itself in NBT (the stand-in's compound tags convert to NBT only). */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData input) {
            return ops instanceof NbtOps ? DataResult.success((T) input.tag.copy()) : DataResult.error(() -> "Custom data encodes to NBT only");
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(new CustomData(tag.copy())) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = StreamCodec.of(
            (buf, data) -> new FriendlyByteBuf(buf).writeNbt(data.tag), buf -> new CustomData(new FriendlyByteBuf(buf).readNbt()));
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public boolean contains(String key) { return tag.contains(key); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public CompoundTag copyTag() { return tag.copy(); }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    @Override
    public boolean equals(Object other) { return other == this || other instanceof CustomData data && tag.equals(data.tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
