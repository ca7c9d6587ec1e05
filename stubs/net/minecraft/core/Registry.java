// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (plain host stand-in, not the real class).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry: maps ids (and keys) to objects and back, in registration order. */
public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = new ResourceLocation("minecraft", "root");

    ResourceKey<? extends Registry<T>> key();
    default ResourceKey<? extends Registry<T>> m_123023_() { return key(); }

    ResourceLocation getKey(T value);
    default ResourceLocation m_7981_(T value) { return getKey(value); }
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    default int m_7447_(T value) { return getId(value); }
    T byId(int id);
    default T m_200957_(int id) {
        T value = byId(id);
        if (value == null) throw new IllegalStateException("No value with id " + id);
        return value;
    }

    T get(ResourceLocation id);
    default T m_7745_(ResourceLocation id) { return get(id); }
    T get(ResourceKey<T> key);
    default T m_6246_(ResourceKey<T> key) { return get(key); }
    /**
     * Because get falls back to defaultKey, this is never empty in a defaulted registry.
     * Minecraft's defaulted registry returns empty for an unknown id here.
     */
    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> m_6612_(ResourceLocation id) { return getOptional(id); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    /** The registered value of the key, or an exception. */
    default T getOrThrow(ResourceKey<T> key) {
        T v = get(key);
        if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return v;
    }
    default T m_123013_(ResourceKey<T> key) { return getOrThrow(key); }
    default HolderLookup.RegistryLookup<T> m_255303_() { return asLookup(); }
    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
        };
    }
    boolean containsKey(ResourceLocation id);
    default boolean m_7804_(ResourceLocation id) { return containsKey(id); }
    boolean containsKey(ResourceKey<T> key);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Stream<T> stream();
    int size();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    default Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) { return getHolder(key); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return getHolderOrThrow(key); }
    Holder<T> wrapAsHolder(T value);
    default Holder<T> m_263177_(T value) { return wrapAsHolder(value); }

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
    default Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) { return getTag(tag); }
    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);

    /** Reads and writes an entry by its id. */
    default Codec<T> byNameCodec() {
        // An unknown id is an error even in a defaulted registry, where Minecraft's decode gives
        // the default entry. There is also no numeric-id compressed form.
        return ResourceLocation.CODEC.comapFlatMap(id -> containsKey(id) ? DataResult.success(get(id))
                : DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + id), this::getKey);
    }
    /** Reads and writes the holder of an entry by its id. */
    default Codec<Holder<T>> holderByNameCodec() {
        // Encoding a Direct holder throws NoSuchElementException here. Minecraft returns an error
        // result for an unregistered holder.
        return ResourceLocation.CODEC.comapFlatMap(id -> getHolder(ResourceKey.create(key(), id)).<DataResult<Holder<T>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + id)), h -> h.unwrapKey().orElseThrow().location());
    }


    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }
}
