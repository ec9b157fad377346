/*
 * Takes a builder villager on a rotating tour of its village's buildings during work time. On
 * first use, canUse builds the stop list from the village's unburied building pieces and shuffles
 * it, then hands out stops round-robin. start rolls a viewing time and starts the walk. tick
 * counts walking ticks until the builder reaches the stop's front, then stops it, reports the
 * building name and looks at the building's middle. stop clears that marker and sets a short
 * cooldown, which canUse counts down on each poll.
 */
package com.cybero.entity.ai;

import com.cybero.entity.village.BuilderEntity;
import com.cybero.world.village.VillageBuildingPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The working-hours rounds of a builder villager: walks to the front of one
 * of the village's buildings, looks it over for a while and now and then
 * swings its arm. Only runs during work time and while no alarm is raised.
 */
public class BuilderRoundsGoal extends Goal {

    private static final double SPEED = 0.5D;
    /**
     * Viewing time in ticks: start picks from 60 to 139, because nextInt excludes its bound.
     */
    private static final int LOOK_MIN = 60;
    private static final int LOOK_MAX = 140;
    /**
     * Used twice: as the cap on walking ticks toward one stop, and as the canUse back-off after
     * findStops finds nothing.
     */
    private static final int GIVE_UP = 600;
    private static final double THERE = 2.5D;

    private record Stop(String name, BlockPos front, BlockPos middle) {}

    private final BuilderEntity builder;
    private final List<Stop> stops = new ArrayList<>();
    /**
     * Round-robin counter; only ever incremented, and the modulo in canUse wraps it onto the list.
     */
    private int next;
    private @Nullable Stop stop;
    private int walking;
    private int looking;
    private int lookFor;
    private int cooldown;

    public BuilderRoundsGoal(BuilderEntity builder) {
        this.builder = builder;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The pre-decrement means cooldown falls by one per poll, so after stop sets it to 20..79
        // that many polls return false.
        if (--this.cooldown > 0 || !this.builder.isWorkTime() || this.builder.isAlarmed()) {
            return false;
        }
        if (this.stops.isEmpty() && !this.findStops()) {
            this.cooldown = GIVE_UP;
            return false;
        }
        // With three stops, next values 0, 1, 2, 3 pick stops 0, 1, 2, 0.
        this.stop = this.stops.get(this.next++ % this.stops.size());
        return true;
    }

    private boolean findStops() {
        StructureStart village = this.builder.village();
        if (village == null) {
            return false;
        }
        for (StructurePiece piece : village.getPieces()) {
            if (piece instanceof VillageBuildingPiece vb && !vb.buried()) {
                String name = vb.templateName();
                // Keeps only the text after the last slash, so "a/b" becomes "b"; without a slash
                // lastIndexOf gives -1 and the whole name is kept.
                this.stops.add(new Stop(name.substring(name.lastIndexOf('/') + 1),
                        vb.front(), vb.getBoundingBox().getCenter()));
            }
        }
        // Seeded from the builder's own random, so each builder tours in its own order.
        Collections.shuffle(this.stops, new Random(this.builder.getRandom().nextLong()));
        return !this.stops.isEmpty();
    }

    @Override
    public boolean canContinueToUse() {
        return this.stop != null && this.builder.isWorkTime() && !this.builder.isAlarmed()
                && this.walking < GIVE_UP && this.looking < this.lookFor;
    }

    @Override
    public void start() {
        this.walking = 0;
        this.looking = 0;
        this.lookFor = LOOK_MIN + this.builder.getRandom().nextInt(LOOK_MAX - LOOK_MIN);
        this.walkThere();
    }

    private void walkThere() {
        BlockPos front = this.stop.front();
        this.builder.getNavigation().moveTo(front.getX() + 0.5D, front.getY(), front.getZ() + 0.5D, SPEED);
    }

    @Override
    public void tick() {
        BlockPos front = this.stop.front();
        double dx = this.builder.getX() - (front.getX() + 0.5D);
        double dz = this.builder.getZ() - (front.getZ() + 0.5D);
        // Arrival means within 2.5 blocks horizontally, or within 6 blocks (36 is 6 squared) once
        // navigation has given up short of the front.
        boolean there = (dx * dx + dz * dz) < THERE * THERE
                || (this.builder.getNavigation().isDone() && dx * dx + dz * dz < 36.0D);
        if (!there) {
            this.walking++;
            // A finished but unsuccessful path is retried every 40 walking ticks.
            if (this.builder.getNavigation().isDone() && this.walking % 40 == 0) {
                this.walkThere();
            }
            return;
        }
        // Runs only on the first tick after arrival.
        if (this.looking == 0) {
            this.builder.getNavigation().stop();
            this.builder.setLooksAt(this.stop.name());
        }
        this.looking++;
        BlockPos middle = this.stop.middle();
        this.builder.getLookControl().setLookAt(
                middle.getX() + 0.5D, middle.getY() + 1.0D, middle.getZ() + 0.5D);
        // Ticks 12, 37, 62 and so on each give a two-in-three chance of a swing.
        if (this.looking % 25 == 12 && this.builder.getRandom().nextInt(3) > 0) {
            this.builder.swing(InteractionHand.MAIN_HAND);
        }
    }

    @Override
    public void stop() {
        this.stop = null;
        this.builder.setLooksAt(null);
        this.builder.getNavigation().stop();
        this.cooldown = 20 + this.builder.getRandom().nextInt(60);
    }
}
