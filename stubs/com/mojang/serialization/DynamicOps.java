// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (plain host stand-in, not the real class).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes one data format (NBT here); maps are keyed by strings in this stand-in. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }
    T createString(String v);
    T createList(Stream<T> values);
    T createMap(Map<String, T> values);
    /** A typed array of ints, where the format has one (else a list). */
    default T createIntList(java.util.stream.IntStream values) { return createList(values.mapToObj(this::createInt)); }
    default T createLongList(java.util.stream.LongStream values) { return createList(values.mapToObj(this::createLong)); }

    DataResult<Number> getNumberValue(T input);
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Map<String, T>> getMap(T input);
    default DataResult<java.util.stream.IntStream> getIntStream(T input) { return getStream(input).flatMap(s -> {
        java.util.List<T> l = s.toList();
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) {
            DataResult<Number> n = getNumberValue(l.get(i));
            // A non-number element fails with "Not a number list", unlike DataFixerUpper, whose
            // message says the elements are not ints (or longs).
            if (n.result().isEmpty()) return DataResult.error(() -> "Not a number list: " + input);
            out[i] = n.result().get().intValue();
        }
        return DataResult.success(java.util.Arrays.stream(out));
    }); }
    default DataResult<java.util.stream.LongStream> getLongStream(T input) { return getStream(input).flatMap(s -> {
        java.util.List<T> l = s.toList();
        long[] out = new long[l.size()];
        for (int i = 0; i < out.length; i++) {
            DataResult<Number> n = getNumberValue(l.get(i));
            if (n.result().isEmpty()) return DataResult.error(() -> "Not a number list: " + input);
            out[i] = n.result().get().longValue();
        }
        return DataResult.success(java.util.Arrays.stream(out));
    }); }
}
