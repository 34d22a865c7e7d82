// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: only what Skyfront uses.
package com.mojang.serialization;

import java.util.stream.Stream;

/** How values of a format T (e.g. NBT tags) are made and read. */
public interface DynamicOps<T> {
    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric(value ? (byte) 1 : (byte) 0);
    }

    T createList(Stream<T> input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<Stream<T>> getStream(T input);
}
