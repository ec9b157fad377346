// Stand-in for Minecraft's IntegratedServer: the single-player server, run in the client's process and thread (see README).
package net.minecraft.client.server;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(LevelSettings settings, long seed) {
        super(settings, seed);
    }

    /** The stand-in's server runs on the calling thread between ticks, so submitted work runs now. */
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Runs at once; Minecraft's queues it for the server thread.
     */
    public void execute(Runnable task) {
        task.run();
    }
}
