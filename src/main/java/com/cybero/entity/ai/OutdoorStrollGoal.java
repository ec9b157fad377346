package com.cybero.entity.ai;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Random stroll that only picks points which can see the sky, lie near the anchor's height,
 * and can be reached by the mob's navigation.
 */
public class OutdoorStrollGoal extends WaterAvoidingRandomStrollGoal {
    /** Candidate positions tried per call. */
    private static final int TRIES = 10;

    /** How far above (or below) the anchor a stroll point may lie. */
    private static final double MAX_RISE = 2.5D;

    public OutdoorStrollGoal(final PathfinderMob mob, final double speed) {
        super(mob, speed);
    }

    @Nullable
    @Override
    protected Vec3 getPosition() {
        // Each try asks the parent for a fresh random point; after 10 rejections the goal gets no
        // position and does not start this time.
        for (int i = 0; i < TRIES; i++) {
            final Vec3 pos = super.getPosition();
            // If the parent finds nothing, retrying is pointless, so give up at once.
            if (pos == null)
                return null;

            // Stay near the elevation of the restriction centre, or of the mob itself.
            final double level = this.mob.hasRestriction() ? this.mob.getRestrictCenter().getY() : this.mob.getY();

            if (Math.abs(pos.y - level) > MAX_RISE)
                continue;

            if (!this.mob.level().canSeeSky(BlockPos.containing(pos)))
                continue;

            // Only accept points the navigation can actually reach.
            final Path path = this.mob.getNavigation().createPath(BlockPos.containing(pos), 0);

            if (path == null || !path.canReach())
                continue;

            return pos;
        }

        return null;
    }
}
