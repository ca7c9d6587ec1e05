// Stand-in for Forge 1.20.1's net.minecraftforge.registries.RegistryObject (plain host stand-in, not the real class).
package net.minecraftforge.registries;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A reference to a registry entry by id; present once the entry has been registered. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private volatile T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    /**
     * The modid argument is ignored here.
     */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        RegistryObject<U> ro = new RegistryObject<>(name, (ResourceKey) registryKey);
        return ro;
    }

    /** Called by DeferredRegister right after the entry went into its registry. */
    void bind(T registered) {
        this.value = registered;
    }

    /**
     * With nothing bound, this asks the tracked registry by id and keeps any value it finds. Forge
     * fills the value when its registries update, not when the value is read.
     */
    private T lookup() {
        T v = value;
        if (v == null) {
            ForgeRegistry<T> reg = RegistryManager.ACTIVE.getRegistry(registryKey);
            if (reg != null) {
                v = reg.getValue(name);
                if (v != null) value = v;
            }
        }
        return v;
    }

    @Override
    public T get() {
        T v = lookup();
        if (v == null) throw new NullPointerException("Registry Object not present: " + name);
        return v;
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return ResourceKey.create(registryKey, name);
    }

    public Optional<Holder<T>> getHolder() {
        ForgeRegistry<T> reg = RegistryManager.ACTIVE.getRegistry(registryKey);
        if (reg == null) return Optional.empty();
        return reg.vanilla().getHolder(getKey()).map(h -> (Holder<T>) h);
    }

    public T orElseThrow() {
        T v = lookup();
        if (v == null) throw new NoSuchElementException("Registry Object not present: " + name);
        return v;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof RegistryObject<?> o && o.name.equals(name) && o.registryKey.equals(registryKey));
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + registryKey.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject{" + name + "}";
    }
}
