// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.PalettedContainer: only what Skyfront uses.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A cube of values (16³ block states or 4³ biomes) stored as a palette and one short index per
 * cell; a container holding a single value keeps no index array. Ids on the wire come from the
 * id functions given at creation, as the real container's IdMap.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final ToIntFunction<T> idOf;
    private final IntFunction<T> byId;
    private final PalettedContainer.Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    private final Map<T, Integer> indexOf = new IdentityHashMap<>();
    private short[] cells;

    public PalettedContainer(ToIntFunction<T> idOf, IntFunction<T> byId, T value, PalettedContainer.Strategy strategy) {
        this.idOf = idOf;
        this.byId = byId;
        this.strategy = strategy;
        add(value);
    }

    private int add(T value) {
        Integer index = indexOf.get(value);
        if (index != null) return index;
        palette.add(value);
        indexOf.put(value, palette.size() - 1);
        return palette.size() - 1;
    }

    @Override
    public T get(int x, int y, int z) {
        return cells == null ? palette.get(0) : palette.get(cells[strategy.getIndex(x, y, z)]);
    }

    /**
     * Takes no lock and runs no threading check, unlike the game's getAndSet, which acquires the
     * container before writing.
     */
    public T getAndSet(int x, int y, int z, T value) {
        int cell = strategy.getIndex(x, y, z);
        T old = cells == null ? palette.get(0) : palette.get(cells[cell]);
        if (old == value) return old;
        int index = add(value);
        if (cells == null) cells = new short[strategy.size()];
        cells[cell] = (short) index;
        return old;
    }

    @Override
    public void getAll(Consumer<T> consumer) {
        if (cells == null) {
            for (int i = 0; i < strategy.size(); i++) consumer.accept(palette.get(0));
        } else {
            for (short cell : cells) consumer.accept(palette.get(cell));
        }
    }

    public PalettedContainer<T> copy() {
        PalettedContainer<T> copy = new PalettedContainer<>(idOf, byId, palette.get(0), strategy);
        for (int i = 1; i < palette.size(); i++) copy.add(palette.get(i));
        copy.cells = cells == null ? null : cells.clone();
        return copy;
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(idOf, byId, palette.get(0), strategy);
    }

    /**
     * This layout (palette ids, a flag, then one short per cell) can only be parsed by read below;
     * the game sends a bits-per-entry byte, the palette and a packed long array instead.
     */
    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(palette.size());
        for (T value : palette) buffer.writeVarInt(idOf.applyAsInt(value));
        buffer.writeBoolean(cells != null);
        if (cells != null) for (short cell : cells) buffer.writeShort(cell);
    }

    public void read(FriendlyByteBuf buffer) {
        palette.clear();
        indexOf.clear();
        int size = buffer.readVarInt();
        for (int i = 0; i < size; i++) {
            T value = byId.apply(buffer.readVarInt());
            palette.add(value);
            indexOf.putIfAbsent(value, i);
        }
        cells = buffer.readBoolean() ? new short[strategy.size()] : null;
        if (cells != null) for (int i = 0; i < cells.length; i++) cells[i] = buffer.readShort();
    }

    public abstract static class Strategy {
        public static final PalettedContainer.Strategy SECTION_STATES = new PalettedContainer.Strategy(4) {};
        public static final PalettedContainer.Strategy SECTION_BIOMES = new PalettedContainer.Strategy(2) {};
        private final int sizeBits;

        Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        public int size() {
            return 1 << sizeBits * 3;
        }

        public int getIndex(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }
    }
}
