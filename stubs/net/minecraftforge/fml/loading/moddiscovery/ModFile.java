// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.moddiscovery.ModFile (plain host stand-in, not the real class).
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

/** A mod file (a jar or a classes folder, seen as a folder tree). */
public class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    /** The path of a resource inside the mod file, given by its path elements. */
    public Path findResource(String... path) {
        Path p = root;
        for (String part : path) p = p.resolve(part);
        return p;
    }
}
