// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider (plain host stand-in, not the real class).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds resources by id. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);
    default Optional<Resource> m_213713_(ResourceLocation id) { return getResource(id); }
    default java.io.InputStream open(ResourceLocation id) throws java.io.IOException { return getResourceOrThrow(id).open(); }
    default java.io.InputStream m_215595_(ResourceLocation id) throws java.io.IOException { return open(id); }
    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
