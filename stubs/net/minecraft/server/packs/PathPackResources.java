// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PathPackResources (plain host stand-in, not the real class).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;

/** A pack read from a directory. */
public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;
    private final boolean isBuiltin;

    public PathPackResources(String name, Path root, boolean isBuiltin) {
        this.name = name;
        this.root = root;
        this.isBuiltin = isBuiltin;
    }

    @Override public InputStream getResource(PackType type, ResourceLocation id) throws IOException {
        Path p = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        // This stub returns an open stream or null, whereas the real class returns an IoSupplier
        // that opens the stream later.
        return Files.isRegularFile(p) ? Files.newInputStream(p) : null;
    }
    @Override public String packId() { return name; }
    @Override public void close() { }
}
