/*
 * Sends a builder villager to its bed outside work time. canUse runs nightAndBed at most once
 * every 10 polls, and the same check keeps the goal running, so work time, an alarm, a missing or
 * unloaded bed, or a bed already occupied by someone else ends it. tick re-paths toward the bed
 * every 40 ticks and lies down once within 2.5 blocks; stop wakes the builder.
 */
package com.cybero.entity.ai;

import com.cybero.entity.village.BuilderEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Night time for a builder villager: walk to its bed and sleep in it.
 * Ends once it is work time again or an alarm is raised.
 */
public class BuilderSleepGoal extends Goal {

    private static final double SPEED = 0.5D;
    /**
     * Squared distance: 6.25 is 2.5 squared.
     */
    private static final double CLOSE = 6.25D;

    private final BuilderEntity builder;
    private int walking;
    private int wait;

    public BuilderSleepGoal(BuilderEntity builder) {
        this.builder = builder;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Throttle: after a check, the next nine polls return false at once.
        if (--this.wait > 0) {
            return false;
        }
        this.wait = 10;
        return this.nightAndBed();
    }

    private boolean nightAndBed() {
        BlockPos bed = this.builder.getBed();
        if (bed != null && !this.builder.isWorkTime() && !this.builder.isAlarmed()
                && this.builder.level().isLoaded(bed)) {
            BlockState state = this.builder.level().getBlockState(bed);
            // An occupied bed still passes while the builder is asleep, so its own sleep does not
            // end the goal.
            return state.getBlock() instanceof BedBlock
                    && (!state.getValue(BedBlock.OCCUPIED) || this.builder.isSleeping());
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return this.nightAndBed();
    }

    @Override
    public void start() {
        this.walking = 0;
    }

    @Override
    public void tick() {
        if (this.builder.isSleeping()) {
            return;
        }
        BlockPos bed = this.builder.getBed();
        // bed is not null here, because nightAndBed checked it before the goal started or
        // continued.
        if (this.builder.distanceToSqr(bed.getX() + 0.5D, bed.getY() + 0.5D, bed.getZ() + 0.5D) <= CLOSE) {
            this.builder.getNavigation().stop();
            this.builder.startSleeping(bed);
        } else {
            // The post-increment issues a path on the first tick and then every 40 ticks.
            if (this.walking++ % 40 == 0) {
                this.builder.getNavigation().moveTo(bed.getX() + 0.5D, bed.getY(), bed.getZ() + 0.5D, SPEED);
            }
        }
    }

    @Override
    public void stop() {
        if (this.builder.isSleeping()) {
            this.builder.stopSleeping();
        }
        this.builder.getNavigation().stop();
    }
}
