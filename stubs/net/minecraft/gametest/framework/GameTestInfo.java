// Stand-in for Minecraft's GameTestInfo: one run of a game test, its tick count and what it waits for (see README).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private record Trigger(long tick, Runnable task) {}

    private final TestFunction testFunction;
    private final ServerLevel level;
    private final BlockPos structureBlockPos;
    private final List<Trigger> triggers = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successCriteria = new ArrayList<>();
    private long setupTicksLeft;
    private long tickCount;
    private boolean started;
    private boolean done;
    private Throwable error;
    private GameTestAssertException lastCriterionFailure;

    /** A run of the test whose relative position 0,0,0 is {@code structureBlockPos} in {@code level}. */
    public GameTestInfo(TestFunction testFunction, BlockPos structureBlockPos, ServerLevel level) {
        this.testFunction = testFunction;
        this.structureBlockPos = structureBlockPos.immutable();
        this.level = level;
        this.setupTicksLeft = testFunction.setupTicks();
    }

    public TestFunction getTestFunction() {
        return testFunction;
    }

    public String getTestName() {
        return testFunction.testName();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getStructureBlockPos() {
        return structureBlockPos;
    }

    /** Ticks since the test function ran. */
    public long getTick() {
        return tickCount;
    }

    public int getTimeoutTicks() {
        return testFunction.maxTicks();
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasSucceeded() {
        return done && error == null;
    }

    public boolean hasFailed() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    /** Runs the test function now: it sets up the world and says what to check later. */
    public void startExecution() {
        if (started) return;
        started = true;
        try {
            testFunction.run(new GameTestHelper(this));
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /** One server tick of the test: the setup wait, then the due tasks, the per-tick tasks, the success checks, the timeout. */
    public void tick() {
        if (done) return;
        if (!started) {
            if (setupTicksLeft > 0) {
                setupTicksLeft--;
                return;
            }
            startExecution();
            return;
        }
        tickCount++;
        try {
            runDueTriggers();
            for (Runnable task : List.copyOf(eachTick)) {
                if (done) return;
                task.run();
            }
            if (done) return;
            checkSuccessCriteria();
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        if (!done && tickCount > testFunction.maxTicks()) {
            // On timeout the game throws a GameTestTimeoutException; this stub throws a
            // GameTestAssertException instead.
            fail(lastCriterionFailure != null && !successCriteria.isEmpty() ? lastCriterionFailure
                    : new GameTestAssertException("Didn't succeed or fail within " + testFunction.maxTicks() + " ticks"));
        }
    }

    private void runDueTriggers() {
        // Tasks added while running (a delay set from a delayed task) wait for their own tick.
        List<Trigger> due = new ArrayList<>();
        for (Trigger trigger : triggers) {
            if (trigger.tick() <= tickCount) due.add(trigger);
        }
        triggers.removeAll(due);
        for (Trigger trigger : due) {
            if (done) return;
            trigger.task().run();
        }
    }

    private void checkSuccessCriteria() {
        for (Runnable criterion : List.copyOf(successCriteria)) {
            if (done) return;
            try {
                criterion.run();
            } catch (GameTestAssertException notYet) {
                lastCriterionFailure = notYet;
                continue;
            }
            successCriteria.remove(criterion);
            succeed();
        }
    }

    public void setRunAtTickTime(long tick, Runnable task) {
        triggers.add(new Trigger(tick, task));
    }

    public void addEachTick(Runnable task) {
        eachTick.add(task);
    }

    public void addSuccessCriterion(Runnable criterion) {
        successCriteria.add(criterion);
    }

    /**
     * Unlike the game, finishing a run here notifies no test listeners.
     */
    public void succeed() {
        if (!done) {
            done = true;
        }
    }

    public void fail(Throwable cause) {
        if (!done) {
            error = cause;
            done = true;
        }
    }
}
