// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener with one step (see README).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                           ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                           Executor backgroundExecutor, Executor gameExecutor) {
        // The profilers are ignored here, while Minecraft records this call under the reload
        // profiler.
        return barrier.wait(Unit.INSTANCE).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }

    void onResourceManagerReload(ResourceManager manager);
}
