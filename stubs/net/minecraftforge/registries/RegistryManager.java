// Stand-in for Forge 1.20.1's net.minecraftforge.registries.RegistryManager (plain host stand-in, not the real class).
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** The registries known to the loader, by key (every registry a RegisterEvent was posted for). */
public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceKey<?>, ForgeRegistry<?>> registries = new ConcurrentHashMap<>();

    void track(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        registries.computeIfAbsent(key, k -> new ForgeRegistry<>(registry));
    }

    @SuppressWarnings("unchecked")
    public <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) registries.get(key);
    }
}
