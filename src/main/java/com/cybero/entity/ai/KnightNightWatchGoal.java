/*
 * Keeps a knight with a night post standing guard there while it is night and it has no target.
 * Each tick it measures the distance to the post's block centre, paths there from afar, steers the
 * last steps directly, then stops and turns to the watch direction.
 */
package com.cybero.entity.ai;

import com.cybero.entity.village.AbstractKnight;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Night vigil. At night a knight with a night post and no target walks back to the post and stands
 * guard there, facing its watch direction.
 */
public class KnightNightWatchGoal extends Goal {
    private static final double SPEED = 0.6D;

    private final AbstractKnight knight;
    /**
     * Countdown of ticks until the path to the post is recomputed; start() zeroes it so the first
     * tick paths at once.
     */
    private int repath;

    public KnightNightWatchGoal(AbstractKnight knight) {
        this.knight = knight;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return this.knight.getNightPost() != null && this.knight.level().isNight()
                && this.knight.getTarget() == null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.repath = 0;
    }

    @Override
    public void stop() {
        this.knight.getNavigation().stop();
    }

    @Override
    public void tick() {
        BlockPos post = this.knight.getNightPost();
        if (post == null) {
            return;
        }
        double tx = post.getX() + 0.5D;
        double tz = post.getZ() + 0.5D;
        double dist = (tx - this.knight.getX()) * (tx - this.knight.getX())
                + (tz - this.knight.getZ()) * (tz - this.knight.getZ());

        // dist is squared, so the knight counts as on the post within 0.4 blocks horizontally and
        // 1.2 blocks vertically.
        if (dist > 0.4D * 0.4D || Math.abs(post.getY() - this.knight.getY()) > 1.2D) {
            // Not at the post yet: walk there.
            if (dist < 2.25D && Math.abs(post.getY() - this.knight.getY()) < 0.6D) {
                // Within 1.5 blocks (2.25 squared) and nearly level, pathing is dropped and the
                // move control walks straight to the centre at 0.42.
                this.knight.getNavigation().stop();
                this.knight.getMoveControl().setWantedPosition(tx, this.knight.getY(), tz, 0.42D);
            } else if (--this.repath <= 0 || this.knight.getNavigation().isDone()) {
                // Repaths every 20 ticks, or sooner once navigation reports it is done.
                this.repath = 20;
                this.knight.getNavigation().moveTo(tx, post.getY(), tz, SPEED);
            }
            return;
        }

        // On the post: stand fast and face the watch direction.
        this.knight.getNavigation().stop();
        Direction watch = this.knight.getNightWatch();
        // Yaw is forced only while the look control has nothing to look at.
        if (watch != null && !this.knight.getLookControl().isLookingAtTarget()) {
            float yaw = watch.toYRot();
            this.knight.setYRot(yaw);
            this.knight.setYBodyRot(yaw);
        }
    }
}
