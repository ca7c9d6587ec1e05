// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry (plain host stand-in, not the real class).
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** The in-memory registry: ids, keys, numeric ids, holders and tag contents. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    /** The id an unknown id falls back to (air for blocks and items), or null for none. */
    private ResourceLocation defaultKey;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Makes this a defaulted registry: a lookup of an unknown id answers the entry of defaultKey. */
    public MappedRegistry<T> defaultingTo(ResourceLocation defaultKey) { this.defaultKey = defaultKey; return this; }
    /**
     * The lifecycle is dropped, unlike Minecraft, which keeps it for the registry.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, com.mojang.serialization.Lifecycle lifecycle) { this(key); }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) { return register(entryKey, value); }

    /**
     * There is no frozen check. Registering the same value under a second id silently repoints
     * byValue and toId and puts the value in byId twice, while Minecraft refuses writes to a
     * frozen registry and logs a duplicate value.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> ref = byLocation.get(entryKey.location());
        if (ref != null) throw new IllegalStateException("Duplicate registration of " + entryKey);
        ref = new Holder.Reference<>(this, entryKey, value);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(value);
        return ref;
    }

    /** Sets the contents of a tag from registered values. */
    public void bindTag(TagKey<T> tag, Collection<T> values) {
        List<Holder<T>> holders = new ArrayList<>();
        for (T v : values) holders.add(wrapAsHolder(v));
        getOrCreateTag(tag).bind(holders);
    }

    /** Sets the contents of each given tag (used when tags are loaded). */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> contents) {
        for (Map.Entry<TagKey<T>, List<Holder<T>>> e : contents.entrySet()) getOrCreateTag(e.getKey()).bind(e.getValue());
    }

    /** The tags that hold the given value. */
    Stream<TagKey<T>> tagsOf(Holder<T> holder) {
        List<TagKey<T>> out = new ArrayList<>();
        for (Map.Entry<TagKey<T>, HolderSet.Named<T>> e : tags.entrySet()) {
            if (e.getValue().contains(holder)) out.add(e.getKey());
        }
        return out.stream();
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * An unregistered value gives null even after defaultingTo, and getId and byId give -1 and
     * null. Minecraft's defaulted registry answers with the default id, the default's numeric id
     * and the default value.
     */
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }
    @Override public int getId(T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        if (ref == null && defaultKey != null) ref = byLocation.get(defaultKey);
        return ref == null ? null : ref.value();
    }
    @Override public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> key) { return byLocation.containsKey(key.location()); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byLocation.values()) out.add(new AbstractMap.SimpleImmutableEntry<>(ref.key(), ref.value()));
        return out;
    }
    @Override public Stream<T> stream() { return byId.stream(); }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(byId).iterator(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return Optional.ofNullable(byLocation.get(key.location())); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
