/*
 * Describes one kind of attachment: how to make its default, an optional codec for saving, a
 * predicate that decides whether a value is saved, and whether it outlives a player's death.
 * Instances come from Builder, and only after bind gives one an id can stores save it or find it
 * again by key on load. The static id table is shared by all instances.
 */
package com.veltera.overgrownvegetation.port.attachment;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge の AttachmentType のポート版。
 *
 * 既定値の生成元、保存用 codec、保存するかの判定、死亡時に写すかを持つ。
 */
public final class AttachmentType<T> {
    /**
     * Filled by bind and read by AttachmentStore when loading, to turn a saved key back into a
     * type.
     */
    private static final Map<ResourceLocation, AttachmentType<?>> BY_ID = new ConcurrentHashMap<>();

    final Supplier<T> defaultValue;
    @Nullable
    final Codec<T> codec;
    final Predicate<? super T> shouldSerialize;
    final boolean copyOnDeath;

    /** bind 前に参照すると null。 */
    @Nullable private volatile net.minecraft.resources.ResourceLocation id;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultSupplier) {
        return new Builder<>(defaultSupplier);
    }

    public static <T> Builder<T> serializable(Supplier<T> defaultSupplier, Codec<T> codec) {
        return new Builder<>(defaultSupplier).serialize(codec);
    }

    /**
     * 型に ID を結び付ける。同じ ID での再バインドだけは許す。
     */
    public void bind(net.minecraft.resources.ResourceLocation id) {
        // Rebinding to the same id passes; binding to a different one throws before anything
        // changes.
        if (this.id != null && !this.id.equals(id)) {
            throw new IllegalStateException("attachment type bound twice: " + this.id + " / " + id);
        }
        this.id = id;
        AttachmentType<?> clash = BY_ID.putIfAbsent(id, this);
        // For example, if type A is bound to an id and then type B is bound to that same id,
        // putIfAbsent returns A and B's bind throws.
        if (clash != null && clash != this) {
            throw new IllegalStateException("duplicate attachment id " + id);
        }
    }

    @Nullable
    public net.minecraft.resources.ResourceLocation id() {
        return id;
    }

    @Nullable
    static AttachmentType<?> byId(net.minecraft.resources.ResourceLocation id) {
        return BY_ID.get(id);
    }

    boolean isSerializable() {
        // Both are needed to save: the codec to encode the value and the id as the compound key.
        return codec != null && id != null;
    }

    @Override
    public String toString() {
        return "AttachmentType{" + id + "}";
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        @Nullable private Codec<T> codec;
        /**
         * By default every value is saved.
         */
        private Predicate<? super T> shouldSerialize = value -> true;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, value -> true);
        }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> copyOnDeath() {
            // Order rule: serialize must be called before copyOnDeath, or this throws.
            if (codec == null) {
                throw new IllegalStateException("copyOnDeath needs serialize() first (same rule as NeoForge)");
            }
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            // The type takes the builder's field values at this moment; later builder calls do not
            // reach it.
            return new AttachmentType<>(this);
        }
    }
}
