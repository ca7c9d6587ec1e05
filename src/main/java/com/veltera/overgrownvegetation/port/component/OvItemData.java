/*
 * Stores typed values in an ItemStack's NBT tag, one entry per bound DataComponentType, encoding
 * and decoding with that type's codec through NbtOps. Every write goes through set, which decodes
 * the previous value first so it can be returned; remove and a null set both end in removeKey.
 * Each Supplier overload only resolves the supplier and delegates. Using a type before bind throws
 * from key().
 */
package com.veltera.overgrownvegetation.port.component;

import com.veltera.overgrownvegetation.port.PortConst;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * {@link DataComponentType} の storage を実体化する static helper 群。
 * ItemStack の NBT タグにキーを生やして値を保存する。
 *
 * <p>{@code ItemStack.get(DataComponentType)} / {@code set(...)} 相当。
 * 注意点:
 * <ul>
 *   <li>{@link NbtOps} で encode/decode するので、codec はすべて NBT 互換であること。
 *   <li>{@link #get} は未設定なら {@code null}。「取れなければ既定値」は {@link #getOrDefault}。
 *   <li>Item data のキーは {@link DataComponentType#key()}（登録 ID の文字列）を用いる。
 * </ul>
 */
public final class OvItemData {

    private OvItemData() {
    }

    @Nullable
    public static <T> T get(ItemStack stack, Supplier<DataComponentType<T>> supplier) {
        return get(stack, supplier.get());
    }

    /** キーが無いまたは decode に失敗したら {@code null}。 */
    @Nullable
    public static <T> T get(ItemStack stack, DataComponentType<T> key) {
        // A stack with no tag, or no entry under the key, reads as null without decoding.
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        Tag element = tag.m_128423_(key.key());
        if (element == null) return null;
        // On a decode error the message is logged as a warning and a partial result is returned if
        // the codec produced one, else null; the stored entry itself is left in the tag.
        return key.codec.parse(NbtOps.f_128958_, element)
                .resultOrPartial(err -> PortConst.LOGGER.warn(
                        "item data {} を読めない: {}", key.id(), err))
                .orElse(null);
    }

    public static <T> T getOrDefault(ItemStack stack,
                                      Supplier<DataComponentType<T>> supplier,
                                      T fallback) {
        T v = get(stack, supplier.get());
        return v != null ? v : fallback;
    }

    public static <T> T getOrDefault(ItemStack stack,
                                      DataComponentType<T> key,
                                      T fallback) {
        // Falls back both when the entry is missing and when it fails to decode.
        T v = get(stack, key);
        return v != null ? v : fallback;
    }

    public static boolean has(ItemStack stack, Supplier<? extends DataComponentType<?>> supplier) {
        return has(stack, supplier.get());
    }

    public static boolean has(ItemStack stack, DataComponentType<?> key) {
        CompoundTag tag = stack.m_41783_();
        // Only checks that the key is present, so an entry that fails to decode still counts here
        // even though get returns null for it.
        return tag != null && tag.m_128441_(key.key());
    }

    /** 返り値は上書きされる前の値。 */
    @Nullable
    public static <T> T set(ItemStack stack,
                             Supplier<DataComponentType<T>> supplier,
                             @Nullable T value) {
        return set(stack, supplier.get(), value);
    }

    /** {@code value == null} は「remove」として動く。 */
    @Nullable
    public static <T> T set(ItemStack stack,
                             DataComponentType<T> key,
                             @Nullable T value) {
        // The previous value is decoded before writing, so every set pays one decode even when the
        // caller ignores the result.
        T prev = get(stack, key);
        if (value == null) {
            removeKey(stack, key);
            return prev;
        }
        // If encoding fails outright, nothing is written and the old entry stays, but prev is
        // returned regardless; a partial encode result is written.
        key.codec.encodeStart(NbtOps.f_128958_, value)
                .resultOrPartial(err -> PortConst.LOGGER.error(
                        "item data {} を書けない: {}", key.id(), err))
                .ifPresent(el -> stack.m_41784_().m_128365_(key.key(), el));
        return prev;
    }

    @Nullable
    public static <T> T remove(ItemStack stack,
                                Supplier<DataComponentType<T>> supplier) {
        return remove(stack, supplier.get());
    }

    /** 返り値は削除前の値。 */
    @Nullable
    public static <T> T remove(ItemStack stack, DataComponentType<T> key) {
        T prev = get(stack, key);
        removeKey(stack, key);
        return prev;
    }

    /**
     * 現在値（未設定なら {@code fallback}）を {@code updater} で加工して保存し、その値を返す。
     * {@code updater} が {@code null} を返したらキーを remove する。
     */
    public static <T> T update(ItemStack stack,
                                Supplier<DataComponentType<T>> supplier,
                                T fallback,
                                UnaryOperator<T> updater) {
        DataComponentType<T> key = supplier.get();
        // Example: with fallback 0 and updater x -> x + 1, a stack without the entry stores and
        // returns 1, and the next call stores and returns 2.
        T cur = getOrDefault(stack, key, fallback);
        // A null from the updater removes the entry, and null is returned.
        T next = updater.apply(cur);
        set(stack, key, next);
        return next;
    }

    private static void removeKey(ItemStack stack, DataComponentType<?> key) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        // After the key is deleted, the whole tag is dropped from the stack when m_128456_ on it
        // is true.
        tag.m_128473_(key.key());
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}
