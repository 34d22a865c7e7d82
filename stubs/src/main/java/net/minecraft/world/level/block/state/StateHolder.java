// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.StateHolder: only what Skyfront uses.
package net.minecraft.world.level.block.state;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Reference2ObjectArrayMap<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> siblings;

    protected StateHolder(O owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /**
     * A second call just swaps the map; Minecraft's holder throws IllegalStateException.
     */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) {
        this.siblings = all;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return (S) this;
        Map<Property<?>, Comparable<?>> wanted = new java.util.HashMap<>(values);
        wanted.put(property, value);
        S state = siblings.get(wanted);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return state;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(((Property) e.getKey()).getName(e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
