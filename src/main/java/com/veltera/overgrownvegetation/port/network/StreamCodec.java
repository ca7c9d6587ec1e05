/*
 * Builds codecs that pair an encoder and a decoder for one value type, each factory returning an
 * anonymous StreamCodec made by of. The composites write fields through getters in a fixed order
 * and read them back in that order into a constructor, so a value round-trips only when both sides
 * use the same composite. map and apply derive new codecs by wrapping an existing one, and cast
 * reuses the same object under a narrower buffer type.
 */
package com.veltera.overgrownvegetation.port.network;

import java.util.function.Function;

/**
 * {@code StreamCodec} のミラー —— 1 つの型をバッファへ書き、同じ順で読み戻す
 * {@link StreamEncoder} と {@link StreamDecoder} の組。
 *
 * @param <B> The buffer type, such as a {@link net.minecraft.network.FriendlyByteBuf}.
 * @param <V> The type of the encoded value.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {

    /** encoder と decoder から codec を組む。 */
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        // The anonymous codec keeps both functions and only forwards to them.
        return new StreamCodec<>() {
            @Override
            public V decode(B input) {
                return decoder.decode(input);
            }

            @Override
            public void encode(B output, V value) {
                encoder.encode(output, value);
            }
        };
    }

    /**
     * The value writes itself ({@code value.write(buf)}), so the arguments of the member encoder
     * come in the other order.
     */
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        // The lambda takes (buf, value) as StreamEncoder expects and calls the member encoder as
        // (value, buf).
        return of((buf, value) -> encoder.encode(value, buf), decoder);
    }

    /**
     * 何も書かず、読むと常に {@code instance} を返す codec。
     * ほかの値を書こうとすると例外。
     */
    static <B, V> StreamCodec<B, V> unit(V instance) {
        // Encoding writes no bytes, so decoding reads none and returns the same instance every
        // time; both sides must already agree on the one value.
        return of((buf, value) -> {
            // The check uses equals, so an equal but distinct object encodes without error.
            if (!instance.equals(value)) {
                throw new IllegalStateException("unit codec of " + instance + " can't encode " + value);
            }
        }, buf -> instance);
    }

    /**
     * Writes each field in argument order through its getter, and reads them back in the same
     * order into the constructor.
     */
    static <B, C, T1> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
        Function<T1, C> constructor) {
        // With one field the codec adds no bytes of its own; the output is exactly codec1's.
        return of((buf, value) -> codec1.encode(buf, getter1.apply(value)),
            buf -> constructor.apply(codec1.decode(buf)));
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
        StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
        StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
        Function3<T1, T2, T3, C> constructor) {
        // Fields go to the buffer in argument order, codec1 first; reordering the arguments
        // changes the layout on the wire.
        return of((buf, value) -> {
            codec1.encode(buf, getter1.apply(value));
            codec2.encode(buf, getter2.apply(value));
            codec3.encode(buf, getter3.apply(value));
        }, buf -> {
            // Each value is read into a local before the constructor runs, so reads follow the
            // same order as the writes.
            T1 v1 = codec1.decode(buf);
            T2 v2 = codec2.decode(buf);
            T3 v3 = codec3.decode(buf);
            return constructor.apply(v1, v2, v3);
        });
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
        StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
        StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
        StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
        Function4<T1, T2, T3, T4, C> constructor) {
        // Same layout rule as the three-field form, with the fourth field written last.
        return of((buf, value) -> {
            codec1.encode(buf, getter1.apply(value));
            codec2.encode(buf, getter2.apply(value));
            codec3.encode(buf, getter3.apply(value));
            codec4.encode(buf, getter4.apply(value));
        }, buf -> {
            T1 v1 = codec1.decode(buf);
            T2 v2 = codec2.decode(buf);
            T3 v3 = codec3.decode(buf);
            T4 v4 = codec4.decode(buf);
            return constructor.apply(v1, v2, v3, v4);
        });
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
        StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
        StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
        StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
        StreamCodec<? super B, T5> codec5, Function<C, T5> getter5,
        Function5<T1, T2, T3, T4, T5, C> constructor) {
        return of((buf, value) -> {
            codec1.encode(buf, getter1.apply(value));
            codec2.encode(buf, getter2.apply(value));
            codec3.encode(buf, getter3.apply(value));
            codec4.encode(buf, getter4.apply(value));
            codec5.encode(buf, getter5.apply(value));
        }, buf -> {
            T1 v1 = codec1.decode(buf);
            T2 v2 = codec2.decode(buf);
            T3 v3 = codec3.decode(buf);
            T4 v4 = codec4.decode(buf);
            T5 v5 = codec5.decode(buf);
            return constructor.apply(v1, v2, v3, v4, v5);
        });
    }

    /** 同じ codec を、より具体的なバッファ型で使うための無検査キャスト。 */
    @SuppressWarnings("unchecked")
    default <S extends B> StreamCodec<S, V> cast() {
        // The cast is unchecked and does nothing at run time; it holds because a codec that
        // accepts any B also accepts any S that is a B.
        return (StreamCodec<S, V>) this;
    }

    /**
     * 値の型を変換する。{@code to} は読んだ後、{@code from} は書く前に掛かる。
     */
    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        // For example, mapping an Integer codec with to = i -> i != 0 and from = b -> b ? 1 : 0
        // writes true as 1 and reads 1 back as true.
        return of((buf, value) -> encode(buf, from.apply(value)), buf -> to.apply(decode(buf)));
    }

    /** {@code operation} をこの codec に掛ける（例: {@code ByteBufCodecs.list()}）。 */
    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) {
        // The operation receives this codec and its result is returned unchanged.
        return operation.apply(this);
    }

    /** codec から codec を作る変換。 */
    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    /** 3 引数のコンストラクタ。 */
    @FunctionalInterface
    interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }
}
