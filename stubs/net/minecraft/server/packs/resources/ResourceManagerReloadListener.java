// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener (plain host stand-in, not the real class).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

/** A listener that reloads in one step on the game thread. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
    default void m_6213_(ResourceManager manager) { onResourceManagerReload(manager); }

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                           ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return barrier.wait(null).thenRunAsync(() -> m_6213_(manager), gameExecutor);
    }
}
