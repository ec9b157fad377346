package com.cybero.world;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A ceiling on how long one server tick may be spent searching the world.
 */
public final class SearchBudget {

    /** Nanoseconds a tick may spend searching. */
    private static final long LIMIT = 40_000_000L;

    /** The tick {@link #since} belongs to; -1 until first asked. */
    private static int tick = -1;
    private static long since;

    private SearchBudget() {}

    /**
     * Whether this tick has exhausted its searching budget.
     *
     * <p>Never true off the server thread, nor on a game test server. The first
     * call in a tick starts the clock.
     */
    public static boolean spent() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only the real server, on its own thread.
        if (server == null || !server.isSameThread() || server instanceof GameTestServer) return false;
        long now = System.nanoTime();
        // The first call in each new tick resets the clock, so the budget covers only the search
        // time spent since that call.
        if (server.getTickCount() != tick) {
            tick = server.getTickCount();
            since = now;
            return false;
        }
        // LIMIT is 40,000,000 ns, which is 40 milliseconds: most of a 50 ms tick.
        return now - since > LIMIT;
    }
}
