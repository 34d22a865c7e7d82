// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.EnumProperty: only what Skyfront uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        if (values.isEmpty()) throw new IllegalArgumentException("Trying to make empty EnumProperty '" + name + "'");
        this.values = List.copyOf(values);
    }

    @Override
    public Collection<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        // Lower-cased constant name; Minecraft uses the enum's serialized name, which can differ.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
