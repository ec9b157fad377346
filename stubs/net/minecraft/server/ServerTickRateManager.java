// Stand-in for Minecraft's ServerTickRateManager: tick rate, freezing and sprinting of the server (see README).
package net.minecraft.server;

public class ServerTickRateManager {
    private final MinecraftServer server;
    private float tickrate = 20.0F;
    private boolean frozen;
    private long remainingSprintTicks;
    private long scheduledCurrentSprintTicks;
    private int frozenTicksToRun;

    public ServerTickRateManager(MinecraftServer server) {
        this.server = server;
    }

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float rate) {
        this.tickrate = Math.max(rate, 1.0F);
    }

    public long nanosecondsPerTick() {
        return (long) (1.0E9 / tickrate);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        // No client is told, unlike the game, which sends the new state to every player.
        this.frozen = frozen;
    }

    public boolean stepGameIfPaused(int ticks) {
        if (!frozen) {
            return false;
        }
        frozenTicksToRun = ticks;
        return true;
    }

    /** Whether the levels run this tick: not frozen, or frozen with steps left. */
    public boolean runsNormally() {
        return !frozen || frozenTicksToRun > 0;
    }

    public boolean isSprinting() {
        return scheduledCurrentSprintTicks > 0L;
    }

    /** Starts a sprint of the given ticks; true when a sprint was already running (it is replaced). */
    public boolean requestGameToSprint(int ticks) {
        boolean wasSprinting = remainingSprintTicks > 0L;
        remainingSprintTicks = ticks;
        scheduledCurrentSprintTicks = ticks;
        return wasSprinting;
    }

    /** Ends a running sprint; true when one was running. */
    public boolean stopSprinting() {
        if (remainingSprintTicks > 0L) {
            remainingSprintTicks = 0L;
            scheduledCurrentSprintTicks = 0L;
            return true;
        }
        return false;
    }

    /** Counts one server tick (the stand-in runs ticks as fast as it is asked to, sprint or not). */
    public void tick() {
        if (frozen && frozenTicksToRun > 0) {
            frozenTicksToRun--;
        }
        if (remainingSprintTicks > 0L && --remainingSprintTicks == 0L) {
            scheduledCurrentSprintTicks = 0L;
        }
    }

    public MinecraftServer getServer() {
        return server;
    }
}
