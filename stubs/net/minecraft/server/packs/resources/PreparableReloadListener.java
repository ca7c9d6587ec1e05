// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener (plain host stand-in, not the real class).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

/** A listener that prepares data off-thread and applies it after the barrier. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                   ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }

    /** Waits until every listener has prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T prepared);
    }
}
