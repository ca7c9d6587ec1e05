// Stand-in for ModLauncher's TransformingClassLoader: loads the game's and the mod's classes with their bytes passed through Mixin.
package net.minecraft.server.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Child-first for the game's and the mod's packages (tests included), whose class bytes go through Mixin's transformer
 * ({@link HostMixinService}); parent-first for the rest (the JDK, Mixin, MixinExtras, ASM, the libraries) and for this
 * package. The start relaunches itself in one ({@link #launch}); tests get it as the system class loader
 * ({@code -Djava.system.class.loader}), so that they see the same classes as the game.
 */
public final class TransformingClassLoader extends ClassLoader {
    private static final String[] TRANSFORMED = {"net.minecraft.", "com.mojang.", "net.minecraftforge.", "software.bernie.",
            "cpw.", "net.caffeinemc.", "com.zigythebird.", "com.veltera.overgrownvegetation."};

    static {
        registerAsParallelCapable();
    }

    /** The loader the game runs in (Mixin's service asks it for classes and class bytes). */
    static volatile TransformingClassLoader current;

    public TransformingClassLoader(ClassLoader parent) {
        super("transforming", parent);
        current = this;
    }

    /** Runs {@code mainClass.main(args)} inside a new loader, as ModLauncher starts the game. */
    public static void launch(String mainClass, String[] args) throws Exception {
        TransformingClassLoader loader = new TransformingClassLoader(TransformingClassLoader.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    static boolean transforms(String name) {
        if (name.startsWith(TransformingClassLoader.class.getPackageName() + ".")) return false;
        for (String prefix : TRANSFORMED) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transforms(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = HostMixinService.transform(name, original(name));
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class file as it is on the class path, or null. */
    byte[] original(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}
