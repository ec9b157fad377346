package com.cybero.entity.ai;

import com.cybero.entity.village.GuardEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.phys.Vec3;

/**
 * The alarm: a guard in a fight whose home is a bell within range walks over
 * and rings it.
 */
public class GuardRingBellGoal extends Goal {

    /** How far a guard walks to ring the home bell. */
    private static final double BELL_RANGE = 20.0;
    /** Close enough to reach out and strike it. */
    private static final double RING_REACH = 2.5;
    /** Give up after this long ringing nothing. */
    private static final int GIVE_UP_TICKS = 160;
    /** Ticks before the same bell is rung again. */
    private static final long BELL_COOLDOWN = 20 * 60;
    /** Gives up after this many failed paths, so an unreachable bell is not retried over and over. */
    private static final int MAX_PATH_FAILURES = 3;
    /** Kept for the server's lifetime. */
    private static final Map<GlobalPos, Long> LAST_RUNG = new HashMap<>();

    private final GuardEntity guard;
    @Nullable private BlockPos bell;
    private int ticks;
    /**
     * Only path failures while on the ground count, so a jump or fall does not use up tries.
     */
    private int pathFailures;
    private boolean done;

    public GuardRingBellGoal(GuardEntity guard) {
        this.guard = guard;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        BlockPos home = guard.getHome();
        if (guard.getTarget() == null || home == null) return false;
        // The home must still be a bell; a broken bell stops the alarm before it starts.
        if (!(guard.level().getBlockState(home).getBlock() instanceof BellBlock)) return false;
        if (guard.distanceToSqr(Vec3.atCenterOf(home)) > BELL_RANGE * BELL_RANGE) return false;
        // Keyed by dimension and position so bells at the same coordinates in different dimensions
        // keep separate cooldowns.
        Long last = LAST_RUNG.get(GlobalPos.of(guard.level().dimension(), home));
        // With a cooldown of 1200 ticks, one minute of game time must pass before the same bell
        // rings again.
        return last == null || guard.level().getGameTime() - last > BELL_COOLDOWN;
    }

    @Override
    public void start() {
        bell = guard.getHome();
        ticks = 0;
        pathFailures = 0;
        done = false;
        // Marked as rung on start, not on the strike, so other guards do not all walk to the same
        // bell at once.
        LAST_RUNG.put(GlobalPos.of(guard.level().dimension(), bell), guard.level().getGameTime());
        walkToBell();
    }

    private void walkToBell() {
        if (!guard.getNavigation().moveTo(bell.getX() + 0.5, bell.getY(),
                bell.getZ() + 0.5, 0.75)
                && guard.onGround()
                && ++pathFailures >= MAX_PATH_FAILURES) {
            done = true;
        }
    }

    @Override
    public boolean canContinueToUse() {
        // Ends on a ring, three path failures, 160 ticks, or the bell being removed.
        return bell != null && !done && ticks < GIVE_UP_TICKS
                && guard.level().getBlockState(bell).getBlock() instanceof BellBlock;
    }

    @Override
    public void tick() {
        ticks++;
        Vec3 center = Vec3.atCenterOf(bell);
        guard.getLookControl().setLookAt(center);
        if (guard.getEyePosition().distanceToSqr(center) < RING_REACH * RING_REACH) {
            if (guard.level().getBlockState(bell).getBlock() instanceof BellBlock bellBlock
                    && bellBlock.attemptToRing(guard, guard.level(), bell, null)) {
                guard.swing(InteractionHand.MAIN_HAND);
            }
            // Done after one strike whether or not the bell actually rang, so it never stands
            // striking.
            done = true;
        } else if (guard.getNavigation().isDone() && ticks % 10 == 0) {
            walkToBell();
        }
    }

    @Override
    public void stop() {
        guard.getNavigation().stop();
        // Cleared so a later start reads the home afresh.
        bell = null;
    }
}
