// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess (plain host stand-in, not the real class).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Gives each registry by its key; the server's access reads the registry of registries. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** An access that holds no registry. */
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    };
    RegistryAccess f_243945_ = EMPTY;

    /** The access over BuiltInRegistries (every registry of the stand-in lives there). */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of(BuiltInRegistries.registry(key));
        }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return registryOrThrow(key); }

    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
}
