/*
 * Provides StreamCodec constants for primitive values and common game types, a factory for
 * registry-backed codecs, and list and map combinators. Codecs typed on ByteBuf reach the
 * FriendlyByteBuf read and write methods through f, even when handed a plain Netty buffer. The
 * item, ingredient, component and registry codecs need a RegistryFriendlyByteBuf, which
 * registryFriendly can build from a plain FriendlyByteBuf. Bytes must be read back with the same
 * codecs, in the same order, as they were written.
 */
package com.veltera.overgrownvegetation.port.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * {@code ByteBufCodecs} のミラー —— StreamCodec のプリミティブと
 * レジストリ対応の codec ({@code registry(key)})。
 */
public final class ByteBufCodecs {

    private ByteBufCodecs() {
    }

    /** so the codecs work on either buf flavour. */
    private static FriendlyByteBuf f(ByteBuf buf) {
        // An existing FriendlyByteBuf is reused. Any other buffer is wrapped in a new
        // FriendlyByteBuf on each call, and the wrapper reads and writes the buffer it wraps.
        return buf instanceof FriendlyByteBuf fb ? fb : new FriendlyByteBuf(buf);
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL =
        StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    public static final StreamCodec<ByteBuf, Byte> BYTE =
        StreamCodec.of((buf, value) -> buf.writeByte(value), ByteBuf::readByte);

    public static final StreamCodec<ByteBuf, Short> SHORT =
        StreamCodec.of((buf, value) -> buf.writeShort(value), ByteBuf::readShort);

    public static final StreamCodec<ByteBuf, Integer> INT =
        StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

    /** VarInt。buf が FriendlyByteBuf でなくても動く。 */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
        StreamCodec.of((buf, value) -> f(buf).m_130130_(value), buf -> f(buf).m_130242_());

    public static final StreamCodec<ByteBuf, Long> LONG =
        StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);

    /** VarLong。 */
    public static final StreamCodec<ByteBuf, Long> VAR_LONG =
        StreamCodec.of((buf, value) -> f(buf).m_130103_(value), buf -> f(buf).m_130258_());

    public static final StreamCodec<ByteBuf, Float> FLOAT =
        StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);

    public static final StreamCodec<ByteBuf, Double> DOUBLE =
        StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 =
        StreamCodec.of((buf, value) -> f(buf).m_130070_(value), buf -> f(buf).m_130277_());

    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG =
        StreamCodec.of((buf, tag) -> f(buf).m_130079_(tag), buf -> f(buf).m_130260_());

    public static final StreamCodec<ByteBuf, ResourceLocation> RESOURCE_LOCATION =
        StreamCodec.of((buf, loc) -> f(buf).m_130085_(loc), buf -> f(buf).m_130281_());

    /** Encode/decode a {@link BlockPos}. */
    public static final StreamCodec<ByteBuf, BlockPos> BLOCK_POS =
        StreamCodec.of((buf, pos) -> f(buf).m_130064_(pos), buf -> f(buf).m_130135_());

    public static final StreamCodec<ByteBuf, GlobalPos> GLOBAL_POS =
        StreamCodec.of((buf, pos) -> f(buf).m_236814_(pos), buf -> f(buf).m_236872_());

    /** {@code ItemStack.OPTIONAL_STREAM_CODEC}: any stack, the empty one included. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_ITEM_STACK =
        StreamCodec.of((buf, stack) -> buf.m_130055_(stack), buf -> buf.m_130267_());

    /** {@code ItemStack.STREAM_CODEC}: as OPTIONAL_ITEM_STACK, but an empty stack is refused both ways. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> ITEM_STACK =
        StreamCodec.of((buf, stack) -> OPTIONAL_ITEM_STACK.encode(buf, nonEmpty(stack)),
            buf -> nonEmpty(OPTIONAL_ITEM_STACK.decode(buf)));

    /** {@code Ingredient.CONTENTS_STREAM_CODEC}: the ingredient as Forge writes it. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> INGREDIENT =
        StreamCodec.of((buf, ingredient) -> ingredient.m_43923_(buf), Ingredient::m_43940_);

    /** {@code ComponentSerialization.STREAM_CODEC}: a chat component. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> COMPONENT =
        StreamCodec.of((buf, component) -> buf.m_130083_(component), buf -> buf.m_130238_());

    /**
     * Returns the stack unchanged or throws IllegalArgumentException. ITEM_STACK uses it on both
     * sides. An empty stack fails before anything is written, and a decoded empty stack fails only
     * after its bytes have been read.
     */
    private static ItemStack nonEmpty(ItemStack stack) {
        if (stack.m_41619_()) {
            throw new IllegalArgumentException("Empty ItemStack not allowed");
        }
        return stack;
    }

    /**
     * A plain FriendlyByteBuf (as a Forge 1.20.1 RecipeSerializer gets it) as a
     * RegistryFriendlyByteBuf. The wrapper has no registry access: a codec that asks for it fails.
     */
    public static RegistryFriendlyByteBuf registryFriendly(FriendlyByteBuf buf) {
        // An existing RegistryFriendlyByteBuf is reused. Otherwise the wrapper's supplier throws
        // only when a codec actually calls it, so codecs that never request registry access run
        // normally.
        return buf instanceof RegistryFriendlyByteBuf rb ? rb : new RegistryFriendlyByteBuf(buf, () -> {
            throw new IllegalStateException("no registry access on a plain FriendlyByteBuf");
        });
    }

    /**
     * {@code key} のレジストリの値を数値 id で読み書きする codec。
     * 組み込みレジストリに無ければ buf の registryAccess から引く。
     */
    @SuppressWarnings("unchecked")
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(
        ResourceKey<? extends Registry<T>> key) {
        // The cast is unchecked: the registry found under key's location is assumed to hold T. The
        // lookup runs once, when registry(key) is called. If it yields null, reg resolves the
        // registry from each buffer instead.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.f_257047_
            .m_7745_(key.m_135782_());
        // Values travel as a VarInt id from m_7447_ and come back through m_200957_. Both ends
        // must resolve registries with the same id assignment, or a decoded id names a different
        // entry.
        return StreamCodec.of(
            (buf, value) -> buf.m_130130_(reg(registry, buf, key).m_7447_(value)),
            buf -> reg(registry, buf, key).m_200957_(buf.m_130242_()));
    }

    /** 要素数 (VarInt) に続けて各要素を書くリスト codec を作る。 */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        // Returns an operation that lifts an element codec to a list codec. Example: [a, b] is
        // written as VarInt 2, then a, then b. The decoder reads 2 and calls the element decoder
        // twice.
        return codec -> StreamCodec.of((buf, list) -> {
            f(buf).m_130130_(list.size());
            for (V value : list) {
                codec.encode(buf, value);
            }
        }, buf -> {
            // The count sizes the ArrayList up front. An empty list is just VarInt 0 and decodes
            // to an empty ArrayList. A negative count makes the ArrayList constructor throw
            // IllegalArgumentException.
            int size = f(buf).m_130242_();
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(codec.decode(buf));
            }
            return list;
        });
    }

    /**
     * 要素数 (VarInt) に続けてキーと値を交互に書くマップ codec。
     * 読むときは {@code factory} に要素数を渡してマップを作る。
     * <p>The value type is plain {@code Map}, whatever map the factory makes.</p>
     */
    public static <B extends ByteBuf, K, V> StreamCodec<B, Map<K, V>> map(
        IntFunction<? extends Map<K, V>> factory,
        StreamCodec<? super B, K> keyCodec,
        StreamCodec<? super B, V> valueCodec) {
        // Entries are written in the map's own iteration order. The decoder does not depend on
        // that order.
        return StreamCodec.of((buf, map) -> {
            f(buf).m_130130_(map.size());
            map.forEach((key, value) -> {
                keyCodec.encode(buf, key);
                valueCodec.encode(buf, value);
            });
        }, buf -> {
            int size = f(buf).m_130242_();
            // The factory receives the entry count. If a key decodes equal to an earlier one, put
            // replaces it, leaving fewer entries than the count.
            Map<K, V> map = factory.apply(size);
            for (int i = 0; i < size; i++) {
                K key = keyCodec.decode(buf);
                map.put(key, valueCodec.decode(buf));
            }
            return map;
        });
    }

    private static <T> Registry<T> reg(Registry<T> fallback,
                                       RegistryFriendlyByteBuf buf,
                                       ResourceKey<? extends Registry<T>> key) {
        // The registry resolved when the codec was created is preferred. Only when that is null is
        // buf.registryAccess() used, and for a buffer made by registryFriendly that throws
        // IllegalStateException.
        return fallback != null ? fallback : buf.registryAccess().m_175515_(key);
    }
}
