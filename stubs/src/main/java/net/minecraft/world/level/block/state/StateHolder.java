// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.StateHolder: only what Skyfront uses.
package net.minecraft.world.level.block.state;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Reference2ObjectArrayMap<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> siblings;

    protected StateHolder(O owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) {
        this.siblings = all;
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        java.util.List<T> possible = java.util.List.copyOf(property.getPossibleValues());
        int i = possible.indexOf(getValue(property));
        return setValue(property, possible.get((i + 1) % possible.size()));
    }

    public Collection<Property<?>> getProperties() {
        return Collections.unmodifiableCollection(values.keySet());
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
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

    public Map<Property<?>, Comparable<?>> getValues() {
        return Collections.unmodifiableMap(values);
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
