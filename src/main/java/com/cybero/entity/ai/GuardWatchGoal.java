package com.cybero.entity.ai;

import com.cybero.entity.village.GuardEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Holds a sentry on its post, turned to its watch, ready to spot trouble.
 */
public class GuardWatchGoal extends Goal {

    /** Plods, never jogs. */
    private static final double SPEED = 0.6;

    private final GuardEntity guard;
    private int repath;

    public GuardWatchGoal(GuardEntity guard) {
        this.guard = guard;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Only a sentry with both a post and a watch direction, and no target, holds its post.
        return guard.getWatch() != null && guard.getHome() != null && guard.getTarget() == null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Per-tick updates keep the steering and facing steady instead of jittering between goal
        // updates.
        return true;
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void tick() {
        BlockPos post = guard.getHome();
        Direction watch = guard.getWatch();
        // Rechecked since the post or watch can be cleared while the goal runs.
        if (post == null || watch == null) return;

        double x = post.getX() + 0.5;
        double z = post.getZ() + 0.5;
        double dx = x - guard.getX(), dz = z - guard.getZ();
        // Squared horizontal distance from the block centre; 0.4 blocks is 0.16.
        double off = dx * dx + dz * dz;

        // Off the post: get back onto it.
        if (off > 0.4 * 0.4 || Math.abs(post.getY() - guard.getY()) > 1.2) {
            // Close by and level: steer straight onto the post instead of
            // pathing.
            if (off < 1.5 * 1.5
                    && Math.abs(post.getY() - guard.getY()) < 0.6) {
                // Near and level, the path is dropped and the move control steers straight in, so
                // it does not overshoot around the block.
                guard.getNavigation().stop();
                guard.getMoveControl().setWantedPosition(x, guard.getY(), z, 0.42);
            } else if (--repath <= 0 || guard.getNavigation().isDone()) {
                // Repaths at most once every 20 ticks unless navigation has already finished.
                repath = 20;
                guard.getNavigation().moveTo(x, post.getY(), z, SPEED);
            }
            return;
        }

        // Hold the post: stand still and face the watch, instead of circling
        // the block.
        guard.getNavigation().stop();
        float yaw = watch.toYRot();
        guard.setYRot(yaw);
        guard.yBodyRot = yaw;
        // Looks 8 blocks along the watch at eye height, so the head stays level.
        guard.getLookControl().setLookAt(x + watch.getStepX() * 8,
                guard.getEyeY(), z + watch.getStepZ() * 8);
    }
}
