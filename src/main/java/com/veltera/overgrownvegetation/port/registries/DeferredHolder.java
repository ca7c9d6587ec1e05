package com.veltera.overgrownvegetation.port.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * Reference to a registry object, similar to {@link net.minecraft.core.Holder}. Backed either by a
 * Forge {@link RegistryObject} (from {@link DeferredRegister}) or by a local supplier that is
 * evaluated lazily, once.
 *
 * @param <R> the registry type
 * @param <T> the game object type
 * @see DeferredRegister
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    /**
     * The only identity of a holder; equals and hashCode use nothing else.
     */
    protected final ResourceKey<R> key;
    /** Forge-backed holder (registered through DeferredRegister), else {@code null}. */
    @Nullable private final RegistryObject<T> forge;
    /** Local lazy supplier, used when there is no Forge registry. */
    @Nullable private final Supplier<? extends T> local;
    /**
     * Cache for the local supplier's result. Null means it has not been produced yet.
     */
    @Nullable private volatile T localValue;

    /**
     * Exactly one of forge and local is non-null; the two constructors set one and clear the
     * other.
     */
    protected DeferredHolder(ResourceKey<R> key, RegistryObject<T> forge) {
        this.key = key;
        this.forge = forge;
        this.local = null;
    }

    protected DeferredHolder(ResourceKey<R> key, Supplier<? extends T> local) {
        this.key = key;
        this.forge = null;
        this.local = local;
    }

    /** Creates a Forge-backed {@link DeferredHolder} for an already-known key. */
    public static <R, T extends R> DeferredHolder<R, T> create(
            ResourceKey<? extends Registry<R>> registryKey, ResourceLocation key) {
        // The RegistryObject takes the key's namespace as its mod id.
        return new DeferredHolder<>(ResourceKey.m_135785_(registryKey, key),
                RegistryObject.create(key, registryKey, key.m_135827_()));
    }

    @Override
    public T get() {
        // Forge-backed holders never cache locally; every call goes to the RegistryObject.
        if (this.forge != null) {
            return this.forge.get();
        }
        // The lock is taken only while the value is still missing; later reads skip it.
        T v = this.localValue;
        if (v == null) {
            synchronized (this) {
                v = this.localValue;
                if (v == null) {
                    // A null result throws, naming the key. The cache stays empty, so the next get
                    // runs the supplier again. The same happens if the supplier itself throws.
                    v = Objects.requireNonNull(this.local.get(), () -> "null from " + this.key);
                    this.localValue = v;
                }
            }
        }
        return v;
    }

    public T value() {
        return get();
    }

    public ResourceLocation getId() {
        return this.key.m_135782_();
    }

    public ResourceKey<R> getKey() {
        return this.key;
    }

    public String getRegisteredName() {
        return this.key.m_135782_().toString();
    }

    public boolean isBound() {
        // Local holders always report bound, even before their supplier has run.
        return this.forge == null ? true : this.forge.isPresent();
    }

    /**
     * Returns the registry delegate.
     *
     * <p>On Forge this is the {@link RegistryObject}'s holder. Locally-created holders wrap the
     * {@link #get()} value directly via {@link Holder#m_205709_(Object)}.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Holder<R> getDelegate() {
        if (this.forge == null) {
            // Forces get(), and each call wraps the value in a new direct holder.
            return Holder.m_205709_(get());
        }
        // Throws IllegalStateException while the Forge entry has no holder yet.
        return (Holder) this.forge.getHolder().orElseThrow(() -> new IllegalStateException("not bound: " + this.key));
    }

    public boolean is(ResourceLocation key) {
        return this.key.m_135782_().equals(key);
    }

    public boolean is(ResourceKey<R> key) {
        return this.key.equals(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return getDelegate().is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return getDelegate().tags();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(this.key);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the key only, so holders of different subclasses with the same key are
        // equal.
        return this == obj || (obj instanceof DeferredHolder<?, ?> holder && holder.key.equals(this.key));
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + this.key + "}";
    }
}
