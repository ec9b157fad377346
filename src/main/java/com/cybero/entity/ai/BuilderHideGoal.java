/*
 * While the builder is alarmed, canUse finds the closest home point of interest within 32 blocks
 * on the server, whether occupied or not. tick then walks the builder there, re-pathing every 40
 * ticks. The found position stays readable through bed() until stop clears it.
 */
package com.cybero.entity.ai;

import com.cybero.entity.village.BuilderEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * When the village is alarmed, the builders down tools and go to the nearest home point of interest.
 */
public class BuilderHideGoal extends Goal {

    private static final double SPEED = 0.7;
    private static final int SEARCH = 32;

    private final BuilderEntity builder;
    @Nullable
    private BlockPos bed;
    private int repath;

    public BuilderHideGoal(BuilderEntity builder) {
        this.builder = builder;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The point-of-interest lookup needs a server level; anywhere else the goal is never used.
        if (!builder.isAlarmed() || !(builder.level() instanceof ServerLevel level)) {
            return false;
        }
        this.bed = level.getPoiManager().findClosest(type -> type.is(PoiTypes.HOME), builder.blockPosition(),
                SEARCH, PoiManager.Occupancy.ANY).orElse(null);
        return bed != null;
    }

    @Override
    public boolean canContinueToUse() {
        return bed != null && builder.isAlarmed();
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void tick() {
        // Squared distance to the block center, compared with 2.5 squared, which is 6.25; within
        // that the builder stands still.
        if (builder.distanceToSqr(bed.getCenter()) > 2.5 * 2.5) {
            // start sets repath to 0, so the first tick paths at once.
            if (--repath <= 0) {
                builder.getNavigation().moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, SPEED);
                repath = 40;
            }
        } else {
            builder.getNavigation().stop();
        }
    }

    @Override
    public void stop() {
        bed = null;
        builder.getNavigation().stop();
    }

    @Nullable
    public BlockPos bed() {
        return bed;
    }
}
