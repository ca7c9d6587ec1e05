// Stand-in for Forge 1.20.1's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber (plain host stand-in, not the real class).
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Finds the classes of a mod file marked @Mod.EventBusSubscriber (reading the class files, without
 * loading the others) and registers each on its bus, when it is for this mod and this distribution.
 */
public class AutomaticEventSubscriber {
    private static final String ANNOTATION = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private record Found(String className, String modid, Mod.EventBusSubscriber.Bus bus, List<Dist> dists) {
    }

    /** Registers the subscriber classes found under root (a classes folder or a jar) for the mod id. */
    public static void inject(String modId, Path root, ClassLoader loader) {
        inject(modId, root, loader, dists -> dists.contains(FMLEnvironment.dist));
    }

    /** Registers those of them whose distributions pass the test (a client's host adds its own side's). */
    public static void inject(String modId, Path root, ClassLoader loader, Predicate<List<Dist>> sides) {
        // Forge's inject takes the mod container and its scan data; this stub reads the class
        // files under root itself with ASM.
        List<Found> found = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                scan(root, found);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Map.of())) {
                    scan(jar.getPath("/"), found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("scanning " + root, e);
        }
        for (Found f : found) {
            // An explicit empty modid counts as this mod here; in Forge only an absent modid falls
            // back to the mod's id.
            String owner = f.modid().isEmpty() ? modId : f.modid();
            if (!owner.equals(modId) || !sides.test(f.dists())) continue;
            try {
                f.bus().bus().get().register(Class.forName(f.className(), true, loader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("subscriber class not found: " + f.className(), e);
            }
        }
    }

    private static void scan(Path root, List<Found> found) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(p)) {
                    read(new ClassReader(in), found);
                }
            }
        }
    }

    private static void read(ClassReader reader, List<Found> found) {
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!ANNOTATION.equals(descriptor)) return null;
                String className = reader.getClassName().replace('/', '.');
                String[] modid = { "" };
                Mod.EventBusSubscriber.Bus[] bus = { Mod.EventBusSubscriber.Bus.FORGE };
                List<Dist> dists = new ArrayList<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("modid".equals(name)) modid[0] = (String) value;
                    }

                    @Override
                    public void visitEnum(String name, String descriptor, String value) {
                        if ("bus".equals(name)) bus[0] = Mod.EventBusSubscriber.Bus.valueOf(value);
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!"value".equals(name)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String d, String value) {
                                dists.add(Dist.valueOf(value));
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        // An explicit empty value array here means every distribution; Forge keeps
                        // the empty list, so such a class is never registered there.
                        found.add(new Found(className, modid[0], bus[0], dists.isEmpty() ? List.of(Dist.values()) : List.copyOf(dists)));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
