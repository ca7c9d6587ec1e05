// Stand-in for Forge 1.20.1's net.minecraftforge.registries.ForgeRegistry (plain host stand-in, not the real class).
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a registry: here a thin view over the vanilla registry it was made for. */
public class ForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    public V getValue(ResourceLocation key) {
        return registry.get(key);
    }

    public boolean containsKey(ResourceLocation key) {
        return registry.containsKey(key);
    }

    Registry<V> vanilla() {
        return registry;
    }
}
