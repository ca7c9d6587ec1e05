// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PackResources (plain host stand-in, not the real class).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    /** Opens the file of the id for the type, or null when the pack has none. */
    InputStream getResource(PackType type, ResourceLocation id) throws IOException;
    String packId();
    @Override void close();
}
