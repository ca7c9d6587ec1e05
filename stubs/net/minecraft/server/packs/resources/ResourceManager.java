// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (plain host stand-in, not the real class).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/** Finds and lists resources; the stand-in reads them from the class path (assets/ or data/). */
public interface ResourceManager extends ResourceProvider {
    /** The resources under the directory whose ids pass the filter, by id. */
    Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);

    /** A manager over the class path entries (directories and jars) of this process. */
    static ResourceManager fromClassPath(PackType type) {
        // This stub's ResourceManager declares only listResources and the inherited getResource,
        // while Minecraft's also declares getNamespaces, getResourceStack, listResourceStacks and
        // listPacks; callers of those will not compile against it.
        String root = type.getDirectory() + "/";
        return new ResourceManager() {
            @Override public Optional<Resource> getResource(ResourceLocation id) {
                String path = root + id.getNamespace() + "/" + id.getPath();
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) cl = ResourceManager.class.getClassLoader();
                if (cl.getResource(path) == null) return Optional.empty();
                ClassLoader loader = cl;
                return Optional.of(new Resource("classpath", () -> {
                    InputStream in = loader.getResourceAsStream(path);
                    if (in == null) throw new java.io.FileNotFoundException(path);
                    return in;
                }));
            }

            @Override public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> out = new TreeMap<>();
                for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                    File f = new File(entry);
                    try {
                        if (f.isDirectory()) {
                            File[] spaces = new File(f, root).listFiles();
                            if (spaces == null) continue;
                            for (File ns : spaces) {
                                Path dir = ns.toPath().resolve(directory);
                                if (!Files.isDirectory(dir)) continue;
                                try (Stream<Path> files = Files.walk(dir)) {
                                    files.filter(Files::isRegularFile).forEach(p -> {
                                        String rel = ns.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                                        ResourceLocation id = ResourceLocation.tryParse(ns.getName() + ":" + rel);
                                        if (id != null && filter.test(id)) out.put(id, new Resource(entry, () -> Files.newInputStream(p)));
                                    });
                                }
                            }
                        } else if (f.isFile() && f.getName().endsWith(".jar")) {
                            try (ZipFile zip = new ZipFile(f)) {
                                Enumeration<? extends ZipEntry> en = zip.entries();
                                while (en.hasMoreElements()) {
                                    ZipEntry z = en.nextElement();
                                    String name = z.getName();
                                    if (z.isDirectory() || !name.startsWith(root)) continue;
                                    String rest = name.substring(root.length());
                                    int slash = rest.indexOf('/');
                                    if (slash < 0 || !rest.startsWith(directory + "/", slash + 1)) continue;
                                    ResourceLocation id = ResourceLocation.tryParse(rest.substring(0, slash) + ":" + rest.substring(slash + 1));
                                    if (id != null && filter.test(id)) {
                                        out.put(id, new Resource(entry, () -> {
                                            ZipFile zf = new ZipFile(f);
                                            InputStream in = zf.getInputStream(zf.getEntry(name));
                                            return new java.io.FilterInputStream(in) {
                                                @Override public void close() throws IOException { super.close(); zf.close(); }
                                            };
                                        }));
                                    }
                                }
                            }
                        }
                    } catch (IOException ignored) {
                        // an unreadable class path entry gives no resources
                    }
                }
                return out;
            }
        };
    }
}
