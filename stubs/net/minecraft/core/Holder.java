// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder (plain host stand-in, not the real class).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A reference to a value, registered (Reference, with key and tags) or plain (Direct). */
public interface Holder<T> {
    T value();
    default T m_203334_() { return value(); }
    boolean isBound();
    boolean is(ResourceLocation id);
    default boolean m_203373_(ResourceLocation id) { return is(id); }
    boolean is(ResourceKey<T> key);
    default boolean m_203565_(ResourceKey<T> key) { return is(key); }
    boolean is(TagKey<T> tag);
    default boolean m_203656_(TagKey<T> tag) { return is(tag); }
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();
    default Optional<ResourceKey<T>> m_203543_() { return unwrapKey(); }

    /** The id this holder is registered under, or "[unregistered]". */
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }
    static <T> Holder<T> m_205709_(T value) { return direct(value); }

    /** A plain value without registry key. */
    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public boolean is(ResourceLocation id) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A registered value with its key; tags are looked up in its registry. */
    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public boolean isBound() { return value != null; }
        @Override public boolean is(ResourceLocation id) { return key.location().equals(id); }
        @Override public boolean is(ResourceKey<T> k) { return key == k; }
        /**
         * Each call reads the owning registry's current tag contents, so a later bindTag shows at
         * once. Minecraft instead answers from the tag set bound to the holder itself.
         */
        @Override public boolean is(TagKey<T> tag) {
            return owner.getTag(tag).map(set -> set.contains(this)).orElse(false);
        }
        @Override public Stream<TagKey<T>> tags() { return owner.tagsOf(this); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
