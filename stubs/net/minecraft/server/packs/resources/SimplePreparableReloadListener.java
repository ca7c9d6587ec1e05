// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.SimplePreparableReloadListener (plain host stand-in, not the real class).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

/** Prepares a value in the background, then applies it on the game thread. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);
    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public final CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                                ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(manager, prepareProfiler), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, applyProfiler), gameExecutor);
    }
}
