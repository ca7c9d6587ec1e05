package com.veltera.overgrownvegetation.port.component;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge {@code DataComponentType<T>} の 1.20.1 向け代替。
 * {@link #builder()} で生成し、登録時に {@link #bind(ResourceLocation)} で ID を束ねる。
 *
 * <p>このポートでは <b>常に {@link #codec} が必須</b>（{@code persistent(codec)} を呼ばずに
 * {@code build()} すると例外）。{@code networkSynchronized} のようなパケット経由の同期は
 * サポートせず、NBT の永続化だけを担う。読み書きは {@link OvItemData} を使う。
 */
public final class DataComponentType<T> {

    /**
     * NeoForge 側と同じメソッド面を持つ {@code Builder<T>}。実際に保持するのは codec だけ。
     */
    public static final class Builder<T> {
        @Nullable
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> c) {
            this.codec = c;
            return this;
        }

        /**
         * The argument is discarded, so components are stored in item NBT only.
         */
        public Builder<T> networkSynchronized(Object ignoredCodec) {
            // 1.20.1 ではパケット経由の DataComponent 同期が存在しないので無視する。
            return this;
        }

        /** エンコード結果キャッシュは不要。no-op。 */
        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() {
            // Without a codec, OvItemData could neither read nor write the value, so build fails
            // here instead of at first use.
            if (codec == null) {
                throw new IllegalStateException("1.20.1 port: data components must be persistent (stored in item NBT)");
            }
            return new DataComponentType<>(codec);
        }
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * build() never passes null here, and OvItemData dereferences this field without a null check.
     */
    @Nullable
    final Codec<T> codec;
    /**
     * {@link #bind(ResourceLocation)} で代入される。bind 前に {@link #key()} が呼ばれると
     * {@link IllegalStateException}。
     */
    @Nullable
    private volatile ResourceLocation id;
    @Nullable
    private volatile String key;

    private DataComponentType(@Nullable Codec<T> codec) {
        this.codec = codec;
    }

    /** 登録時に ID を束ねる。別の ID での再 bind は例外。 */
    public void bind(ResourceLocation id) {
        // Binding the same id again is allowed and leaves the state unchanged. Only a different id
        // is rejected.
        if (this.id != null && !this.id.equals(id)) {
            throw new IllegalStateException(
                    "component bound twice: " + this.id + " / " + id);
        }
        // The key is written last, so once key() succeeds, id() is already set. Both fields are
        // volatile, so other threads see the binding.
        this.id = id;
        this.key = id.toString();
    }

    @Nullable
    public ResourceLocation id() {
        return id;
    }

    /**
     * All NBT access goes through this method, so any read or write before bind throws.
     */
    String key() {
        String k = key;
        if (k == null) {
            throw new IllegalStateException("data component used before registration");
        }
        return k;
    }

    @Nullable
    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return "DataComponentType{" + id + "}";
    }
}
