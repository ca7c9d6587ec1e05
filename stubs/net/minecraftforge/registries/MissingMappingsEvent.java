// Stand-in for Forge 1.20.1's net.minecraftforge.registries.MissingMappingsEvent (plain host stand-in, not the real class).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus when a save names registry entries that are not registered. */
public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registryKey, List<Mapping<?>> mappings) {
        this.registryKey = registryKey;
        this.mappings = mappings;
    }

    /** The missing entries of the given registry whose id is in the given namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.equals(key)) return out;
        for (Mapping<?> m : mappings) {
            if (m.getKey().getNamespace().equals(namespace)) out.add((Mapping<T>) m);
        }
        return out;
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private T target;

        public Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /** Points the missing id at an existing entry. */
        public void remap(T target) {
            this.target = target;
        }

        public T getTarget() {
            return target;
        }
    }
}
