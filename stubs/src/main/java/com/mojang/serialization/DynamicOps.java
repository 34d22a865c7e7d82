// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: only what Skyfront uses.
package com.mojang.serialization;

import java.util.stream.Stream;

/** How values of a format T (e.g. NBT tags) are made and read. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric(value ? (byte) 1 : (byte) 0);
    }

    T createString(String value);

    T createList(Stream<T> input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);
}
