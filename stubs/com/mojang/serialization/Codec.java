// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (plain host stand-in, not the real class).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Turns a value into a DynamicOps value and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec from an encoder and a decoder function. */
    interface Enc<A> { <T> DataResult<T> encode(DynamicOps<T> ops, A input); }
    interface Dec<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }
    static <A> Codec<A> of(Enc<A> enc, Dec<A> dec, String name) {
        return new Codec<A>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return enc.encode(ops, input); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return dec.decode(ops, input); }
            @Override public String toString() { return name; }
        };
    }

    Codec<Boolean> BOOL = of(new Enc<Boolean>() { public <T> DataResult<T> encode(DynamicOps<T> o, Boolean v) { return DataResult.success(o.createBoolean(v)); } },
            new Dec<Boolean>() { public <T> DataResult<Boolean> decode(DynamicOps<T> o, T v) { return o.getBooleanValue(v); } }, "Bool");
    Codec<Byte> BYTE = of(new Enc<Byte>() { public <T> DataResult<T> encode(DynamicOps<T> o, Byte v) { return DataResult.success(o.createByte(v)); } },
            new Dec<Byte>() { public <T> DataResult<Byte> decode(DynamicOps<T> o, T v) { return o.getNumberValue(v).map(Number::byteValue); } }, "Byte");
    Codec<Short> SHORT = of(new Enc<Short>() { public <T> DataResult<T> encode(DynamicOps<T> o, Short v) { return DataResult.success(o.createShort(v)); } },
            new Dec<Short>() { public <T> DataResult<Short> decode(DynamicOps<T> o, T v) { return o.getNumberValue(v).map(Number::shortValue); } }, "Short");
    Codec<Integer> INT = of(new Enc<Integer>() { public <T> DataResult<T> encode(DynamicOps<T> o, Integer v) { return DataResult.success(o.createInt(v)); } },
            new Dec<Integer>() { public <T> DataResult<Integer> decode(DynamicOps<T> o, T v) { return o.getNumberValue(v).map(Number::intValue); } }, "Int");
    Codec<Long> LONG = of(new Enc<Long>() { public <T> DataResult<T> encode(DynamicOps<T> o, Long v) { return DataResult.success(o.createLong(v)); } },
            new Dec<Long>() { public <T> DataResult<Long> decode(DynamicOps<T> o, T v) { return o.getNumberValue(v).map(Number::longValue); } }, "Long");
    Codec<Float> FLOAT = of(new Enc<Float>() { public <T> DataResult<T> encode(DynamicOps<T> o, Float v) { return DataResult.success(o.createFloat(v)); } },
            new Dec<Float>() { public <T> DataResult<Float> decode(DynamicOps<T> o, T v) { return o.getNumberValue(v).map(Number::floatValue); } }, "Float");
    Codec<Double> DOUBLE = of(new Enc<Double>() { public <T> DataResult<T> encode(DynamicOps<T> o, Double v) { return DataResult.success(o.createDouble(v)); } },
            new Dec<Double>() { public <T> DataResult<Double> decode(DynamicOps<T> o, T v) { return o.getNumberValue(v).map(Number::doubleValue); } }, "Double");
    Codec<String> STRING = of(new Enc<String>() { public <T> DataResult<T> encode(DynamicOps<T> o, String v) { return DataResult.success(o.createString(v)); } },
            new Dec<String>() { public <T> DataResult<String> decode(DynamicOps<T> o, T v) { return o.getStringValue(v); } }, "String");
    Codec<IntStream> INT_STREAM = of(new Enc<IntStream>() { public <T> DataResult<T> encode(DynamicOps<T> o, IntStream v) { return DataResult.success(o.createIntList(v)); } },
            new Dec<IntStream>() { public <T> DataResult<IntStream> decode(DynamicOps<T> o, T v) { return o.getIntStream(v); } }, "IntStream");
    Codec<LongStream> LONG_STREAM = of(new Enc<LongStream>() { public <T> DataResult<T> encode(DynamicOps<T> o, LongStream v) { return DataResult.success(o.createLongList(v)); } },
            new Dec<LongStream>() { public <T> DataResult<LongStream> decode(DynamicOps<T> o, T v) { return o.getLongStream(v); } }, "LongStream");

    /** A codec that writes nothing and always reads the value. */
    static <A> Codec<A> unit(java.util.function.Supplier<A> value) {
        return of(new Enc<A>() { public <T> DataResult<T> encode(DynamicOps<T> o, A v) { return DataResult.success(o.createMap(new LinkedHashMap<>())); } },
                new Dec<A>() { public <T> DataResult<A> decode(DynamicOps<T> o, T v) { return DataResult.success(value.get()); } }, "Unit");
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Enc<List<A>>() {
            public <T> DataResult<T> encode(DynamicOps<T> o, List<A> v) {
                List<T> out = new ArrayList<>();
                for (A a : v) {
                    DataResult<T> r = self.encodeStart(o, a);
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("?"));
                    out.add(r.result().orElse(o.empty()));
                }
                return DataResult.success(o.createList(out.stream()));
            }
        }, new Dec<List<A>>() {
            public <T> DataResult<List<A>> decode(DynamicOps<T> o, T v) {
                // The first element that fails stops the read with an error and no partial list,
                // and encoding likewise stops at the first failing element; DataFixerUpper's list
                // codec goes on, joins the messages and keeps the good elements as a partial
                // result.
                return o.getStream(v).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : s.toList()) {
                        DataResult<A> r = self.parse(o, t);
                        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("?"));
                        out.add(r.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        }, "List[" + this + "]");
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of(new Enc<S>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(DynamicOps<T> o, S v) { return ((DataResult<A>) from.apply(v)).flatMap(a -> self.encodeStart(o, a)); }
        }, new Dec<S>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decode(DynamicOps<T> o, T v) { return self.parse(o, v).flatMap(a -> (DataResult<S>) to.apply(a)); }
        }, this + "[flatXmapped]");
    }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    /**
     * Returns this codec unchanged, since this stub keeps no lifecycle; DataFixerUpper's stable()
     * gives a codec marked with the stable lifecycle.
     */
    default Codec<A> stable() { return this; }

    /**
     * A codec of values of many kinds: this codec reads the kind from the "type" field, and the kind's codec reads the
     * whole map (its own fields beside "type").
     */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        Codec<A> self = this;
        return of(new Enc<E>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(DynamicOps<T> o, E v) {
                A kind = type.apply(v);
                if (kind == null || codec.apply(kind) == null) return DataResult.error(() -> "No codec for " + v);
                // The element codec's output must be a map here, so an element codec that is not a
                // map codec gives an error; DataFixerUpper's dispatch nests such a value under a
                // "value" key next to "type".
                return ((Codec<E>) codec.apply(kind)).encodeStart(o, v).flatMap(o::getMap).flatMap(m -> self.encodeStart(o, kind).map(t -> {
                    Map<String, T> out = new LinkedHashMap<>();
                    out.put("type", t);
                    out.putAll(m);
                    return o.createMap(out);
                }));
            }
        }, new Dec<E>() {
            public <T> DataResult<E> decode(DynamicOps<T> o, T v) {
                // The kind's codec is always handed the whole map, "type" included; DataFixerUpper
                // hands a non-map element codec the "value" entry instead.
                return o.getMap(v).flatMap(m -> m.containsKey("type") ? self.parse(o, m.get("type")) : DataResult.<A>error(() -> "No key type in " + m.keySet()))
                        .flatMap(kind -> codec.apply(kind) == null ? DataResult.<E>error(() -> "Unknown type " + kind)
                                : codec.apply(kind).parse(o, v).<E>map(e -> e));
            }
        }, "Dispatch[" + this + "]");
    }

    /** A map with keys written as strings by the key codec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(new Enc<Map<K, V>>() {
            public <T> DataResult<T> encode(DynamicOps<T> o, Map<K, V> m) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : m.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(o, e.getKey());
                    DataResult<String> ks = k.flatMap(o::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(o, e.getValue());
                    if (ks.isError() || v.isError()) return DataResult.error(() -> "Cannot encode map entry " + e);
                    out.put(ks.result().get(), v.result().orElse(o.empty()));
                }
                return DataResult.success(o.createMap(out));
            }
        }, new Dec<Map<K, V>>() {
            public <T> DataResult<Map<K, V>> decode(DynamicOps<T> o, T input) {
                // The first bad entry ends the read with an error and no partial map;
                // DataFixerUpper's map codec keeps the good entries as a partial result and joins
                // the messages.
                return o.getMap(input).flatMap(m -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : m.entrySet()) {
                        DataResult<K> k = keyCodec.parse(o, o.createString(e.getKey()));
                        DataResult<V> v = valueCodec.parse(o, e.getValue());
                        if (k.isError() || v.isError()) return DataResult.error(() -> "Cannot decode map entry " + e.getKey());
                        out.put(k.result().get(), v.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        }, "UnboundedMap[" + keyCodec + " -> " + valueCodec + "]");
    }
}
