// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SynchedEntityData: only what Skyfront uses.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;

public class SynchedEntityData {
    private static final int MAX_ID_VALUE = 254;
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** Ids follow the class hierarchy: one past the highest id of the class or its nearest registered superclass. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = clazz; c != Object.class && c != null; ) {
                c = c.getSuperclass();
                if (ID_REGISTRY.containsKey(c)) { parent = ID_REGISTRY.get(c) + 1; break; }
            }
            id = parent;
        }
        if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < itemsById.length ? itemsById[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + key.id() + " is not defined for " + entity.getClass().getName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).getValue(); }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            entity.onSyncedDataUpdated(key);
            item.setDirty(true);
            isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    /** The dirty values (copied), clearing the dirty marks; null when nothing changed. */
    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> list = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.isDirty()) {
                item.setDirty(false);
                list.add(item.value());
            }
        }
        return list;
    }

    /** The values that differ from their defaults (copied), as sent when an entity is paired; null when none. */
    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> list = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (list == null) list = new ArrayList<>();
                list.add(item.value());
            }
        }
        return list;
    }

    public void assignValues(List<DataValue<?>> entries) {
        for (DataValue<?> entry : entries) {
            DataItem<?> item = itemsById[entry.id];
            assignValue(item, entry);
            entity.onSyncedDataUpdated(item.getAccessor());
        }
        entity.onSyncedDataUpdated(entries);
    }

    @SuppressWarnings("unchecked")
    private <T> void assignValue(DataItem<T> target, DataValue<?> entry) {
        if (!Objects.equals(entry.serializer, target.accessor.serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + target.accessor.id() + " on entity " + entity);
        }
        target.setValue(target.accessor.serializer().copy((T) entry.value));
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public void setValue(T value) { this.value = value; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
        public void setDirty(boolean dirty) { this.dirty = dirty; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }
        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    /**
     * Unlike the game's DataValue, this record has no methods to write to or read from a network
     * buffer.
     */
    public static record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> dataAccessor, T value) {
            EntityDataSerializer<T> serializer = dataAccessor.serializer();
            return new DataValue<>(dataAccessor.id(), serializer, serializer.copy(value));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] itemsById;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            this.itemsById = new DataItem<?>[MAX_ID_VALUE + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            // The game's builder also throws for a serializer it has not registered; this one does
            // not check.
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        /**
         * Trailing undefined ids are trimmed here without error; the game's builder sizes its
         * array by the class's registered ids and throws for any undefined one.
         */
        public SynchedEntityData build() {
            int size = itemsById.length;
            while (size > 0 && itemsById[size - 1] == null) size--;
            for (int i = 0; i < size; i++) {
                if (itemsById[i] == null) throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
            }
            return new SynchedEntityData(entity, java.util.Arrays.copyOf(itemsById, size));
        }
    }
}
