// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.StateDefinition: only what Skyfront uses.
package net.minecraft.world.level.block.state;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    protected StateDefinition(Function<O, S> defaultState, O owner, StateDefinition.Factory<O, S> factory,
                              Map<String, Property<?>> propertiesByName) {
        this.owner = owner;
        // Properties keep insertion order, which fixes the state order and any(); Minecraft sorts
        // them by name. defaultState is never read; Minecraft builds the state codec from it.
        this.propertiesByName = Map.copyOf(propertiesByName);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, new Reference2ObjectArrayMap<>(combo));
            byValues.put(new HashMap<>(combo), state);
            all.add(state);
        }
        for (S state : all) state.populateNeighbours(byValues);
        this.states = List.copyOf(all);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public interface Factory<O, S> {
        S create(O owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public StateDefinition.Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only duplicates are rejected; Minecraft also rejects bad names and properties
                // with fewer than two values.
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has duplicate property: " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, StateDefinition.Factory<O, S> factory) {
            return new StateDefinition<>(defaultState, owner, factory, properties);
        }
    }
}
