// Stand-in for NeoForge's IPayloadContext: what a payload handler may do with the received payload (see README).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the work on the receiving side's main thread; in the one-process stand-in that is now. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();
}
