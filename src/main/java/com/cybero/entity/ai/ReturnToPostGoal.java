/*
 * Walks a mob back toward the centre of its restriction area whenever it is outside that area.
 * canUse first asks for a path to the centre; if there is none, or it cannot reach, it falls back
 * to a random spot up to 16 blocks out horizontally and 7 vertically, biased toward the centre
 * with an angle limit of pi/2. When neither gives a path, the next 20 calls are skipped. Otherwise
 * start hands the stored path to navigation, and the goal runs until navigation reports it is
 * done.
 */
package com.cybero.entity.ai;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class ReturnToPostGoal extends Goal {

    private final PathfinderMob mob;
    private final double speed;
    @Nullable
    private Path path;
    private int delay;

    public ReturnToPostGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.mob.isWithinRestriction()) return false;
        if (this.delay > 0) {
            --this.delay;
            return false;
        }
        BlockPos post = this.mob.getRestrictCenter();
        // An accuracy of 1 lets the path end within a block of the centre.
        this.path = this.mob.getNavigation().createPath(post, 1);
        if (this.path == null || !this.path.canReach()) {
            Vec3 toward = DefaultRandomPos.getPosTowards(this.mob, 16, 7,
                    Vec3.atBottomCenterOf(post), Math.PI / 2);
            this.path = toward == null ? null : this.mob.getNavigation().createPath(
                    toward.x, toward.y, toward.z, 0);
        }
        if (this.path == null)
            this.delay = 20;
        return this.path != null;
    }

    @Override
    public boolean canContinueToUse() {
        return !this.mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        this.mob.getNavigation().moveTo(this.path, this.speed);
    }

    @Override
    public void stop() {
        this.path = null;
    }
}
