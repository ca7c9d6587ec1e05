// Stand-in for Minecraft 1.20.1's net.minecraft.Util (plain host stand-in, not the real class).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Time and worker pools. */
public final class Util {
    /**
     * This stub caps the pool at seven fixed daemon threads, unlike Minecraft, which builds a
     * fork-join pool of processors minus one under a much higher limit.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), daemon("Worker-Main-"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker-"));

    private Util() {}

    private static java.util.concurrent.ThreadFactory daemon(String prefix) {
        java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static long m_137550_() { return getMillis(); }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static ExecutorService m_183992_() { return backgroundExecutor(); }
    public static ExecutorService ioPool() { return IO; }
    public static ExecutorService m_183991_() { return ioPool(); }
}
