package com.cybero.entity.ai;

import com.cybero.entity.village.KingEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * While unarmed, the king keeps his distance from his target, watches it and
 * calls his guards, unless he is cornered.
 */
public class KingKeepAwayGoal extends Goal {

    /** Starts keeping away from a target within this distance. */
    private static final double NOTICE = 10.0;
    /** Backs off while the target is closer than this. */
    private static final double TOO_CLOSE = 7.0;
    /**
     * Walking pace for backing away.
     */
    private static final double SPEED = 0.6;

    private final KingEntity king;
    private int pathDelay;

    public KingKeepAwayGoal(KingEntity king) {
        this.king = king;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity foe = king.getTarget();
        return foe != null && foe.isAlive()
                && king.getCourt() == KingEntity.Court.STANDING
                && !king.isArmed()
                && king.distanceToSqr(foe) < NOTICE * NOTICE
                // Not when cornered: there is nowhere to step back to.
                && !king.cornered(foe);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity foe = king.getTarget();
        // It keeps away out to 14 blocks, wider than the 10 it notices at, so it does not flicker
        // at the edge.
        return foe != null && foe.isAlive() && king.isAlive() && !king.isArmed()
                && king.distanceToSqr(foe) < 14 * 14
                && !king.cornered(foe);
    }

    @Override
    public void start() {
        pathDelay = 0;
        LivingEntity foe = king.getTarget();
        if (foe != null) {
            king.getLookControl().setLookAt(foe, 30, 30);
            // Guards are called once on start, not every tick.
            king.callGuards(foe);
        }
    }

    @Override
    public void stop() {
        king.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity foe = king.getTarget();
        if (foe == null) return;
        king.getLookControl().setLookAt(foe, 30, 30);
        // Stay put while gesturing.
        if (king.isGesturing()) return;

        // Backs off only within 7 blocks, and at most once every 20 ticks.
        if (king.distanceToSqr(foe) < TOO_CLOSE * TOO_CLOSE && --pathDelay <= 0) {
            pathDelay = 20;
            // Up to 10 blocks away and 4 up or down from the foe; no spot found means he stays.
            Vec3 away = DefaultRandomPos.getPosAway(king, 10, 4, foe.position());
            if (away != null) king.getNavigation().moveTo(away.x, away.y, away.z, SPEED);
        }
    }
}
