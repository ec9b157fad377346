/*
 * Runs a guard's crossbow fight as a four-state cycle: UNCHARGED starts drawing, CHARGING releases
 * at full charge, CHARGED waits a delay, and READY shoots once the target is visible and clearShot
 * finds no defender in the bolt's path. Each tick, movement is chosen first. A guard on watch
 * holds its post until sight has been lost for over 60 ticks; a visible target under 6 blocks is
 * backed away from. A target out of range or barely seen is approached, and otherwise the guard
 * stands. stop records whether the crossbow is still loaded, so the next engagement can resume at
 * CHARGED.
 */
package com.cybero.entity.ai;

import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.VillageSide;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The guard's crossbow goal: close in, charge, hold, and shoot once the path
 * is clear. A guard on watch holds its post, a visible target that comes too
 * close is backed away from, and a fire dragon is engaged from a longer range.
 */
public class GuardCrossbowGoal extends Goal {

    /** Under this distance the guard backs away from a visible target. */
    private static final double TOO_CLOSE = 6.0D;

    /** Engagement range against a fire dragon. */
    private static final double DRAGON_SHOT = 26.0D;

    private enum State { UNCHARGED, CHARGING, CHARGED, READY }

    private final GuardEntity guard;
    private final double speedModifier;
    /** Squared shooting range. */
    private final float attackRadiusSqr;

    private State state = State.UNCHARGED;
    /**
     * Signed run counter: positive counts consecutive ticks with sight, negative counts ticks
     * without.
     */
    private int seeTime;
    private int attackDelay;
    private int updatePathDelay;
    private int retreatDelay;

    public GuardCrossbowGoal(GuardEntity guard, double speedModifier, float attackRadius) {
        this.guard = guard;
        this.speedModifier = speedModifier;
        this.attackRadiusSqr = attackRadius * attackRadius;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.guard.getTarget();
        return target != null
                && target.isAlive()
                && this.guard.hasCrossbow();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.guard.setAggressive(true);
    }

    @Override
    public void stop() {
        this.guard.setAggressive(false);
        this.seeTime = 0;
        if (this.guard.isUsingItem()) {
            this.guard.stopUsingItem();
            this.guard.setChargingCrossbow(false);
        }
        // Remember whether the crossbow is still loaded.
        this.state = CrossbowItem.isCharged(this.crossbow()) ? State.CHARGED : State.UNCHARGED;
        this.attackDelay = 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = this.guard.getTarget();
        if (target == null) {
            return;
        }

        boolean sees = this.guard.getSensing().hasLineOfSight(target);
        // A change of sight resets the run: ten seen ticks then a lost one gives 0, then -1.
        if (sees != this.seeTime > 0) {
            this.seeTime = 0;
        }
        this.seeTime += sees ? 1 : -1;

        double distanceSqr = this.guard.distanceToSqr(target);
        // A fire dragon is engaged from further out than other targets.
        double engageRadiusSqr = target instanceof FireDragonEntity
                ? DRAGON_SHOT * DRAGON_SHOT : this.attackRadiusSqr;
        // A target also counts as too far until it has been seen for 5 ticks.
        boolean tooFar = distanceSqr > engageRadiusSqr || this.seeTime < 5;
        boolean closing;
        if (this.guard.getWatch() == null) {
            // attackDelay is nonzero only during CHARGED, so the guard does not advance while
            // waiting to shoot.
            closing = tooFar && this.attackDelay == 0;
        } else {
            closing = this.seeTime < -60 && this.attackDelay == 0;
        }

        if (this.guard.getWatch() != null && !closing) {
            // A guard on watch holds its post unless it has long lost sight of the target.
            this.updatePathDelay = 0;
            this.guard.getNavigation().stop();
        } else if (sees && distanceSqr < TOO_CLOSE * TOO_CLOSE) {
            if (--this.retreatDelay <= 0) {
                // Flees within 10 blocks horizontally and 5 vertically at 1.2 times speed; the
                // 15-tick delay applies even when no spot was found.
                Vec3 away = DefaultRandomPos.getPosAway(this.guard, 10, 5, target.position());
                if (away != null) {
                    this.guard.getNavigation().moveTo(away.x, away.y, away.z, this.speedModifier * 1.2D);
                }
                this.retreatDelay = 15;
            }
        } else if (closing) {
            if (--this.updatePathDelay <= 0) {
                this.guard.getNavigation().moveTo(target, this.speedModifier);
                // Re-paths every 20 to 39 ticks while closing.
                this.updatePathDelay = 20 + this.guard.getRandom().nextInt(20);
            }
        } else {
            this.updatePathDelay = 0;
            this.guard.getNavigation().stop();
        }

        this.guard.getLookControl().setLookAt(target, 30.0F, 30.0F);

        switch (this.state) {
            case UNCHARGED -> {
                // A crossbow found already loaded skips charging and waits only 10 ticks.
                if (CrossbowItem.isCharged(this.crossbow())) {
                    this.state = State.CHARGED;
                    this.attackDelay = 10;
                } else if (!closing) {
                    this.guard.startUsingItem(ProjectileUtil.getWeaponHoldingHand(this.guard,
                            item -> item instanceof CrossbowItem));
                    this.guard.setChargingCrossbow(true);
                    this.state = State.CHARGING;
                }
            }
            case CHARGING -> {
                // If item use was interrupted, charging restarts from UNCHARGED.
                if (!this.guard.isUsingItem()) {
                    this.state = State.UNCHARGED;
                    break;
                }
                if (this.guard.getTicksUsingItem() >= CrossbowItem.getChargeDuration(this.guard.getUseItem(), this.guard)) {
                    this.guard.releaseUsingItem();
                    this.guard.setChargingCrossbow(false);
                    this.state = State.CHARGED;
                    this.attackDelay = 20 + this.guard.getRandom().nextInt(20);
                }
            }
            case CHARGED -> {
                if (--this.attackDelay <= 0) {
                    this.attackDelay = 0;
                    this.state = State.READY;
                }
            }
            case READY -> {
                // READY holds the loaded bolt until sight and a clear path line up.
                if (sees && this.clearShot(target)) {
                    this.guard.performRangedAttack(target, 1.0F);
                    this.state = State.UNCHARGED;
                }
            }
        }
    }

    private ItemStack crossbow() {
        return this.guard.getItemInHand(ProjectileUtil.getWeaponHoldingHand(this.guard,
                item -> item instanceof CrossbowItem));
    }

    /**
     * Only shoot when the bolt's flight path is free of the village's own
     * defenders. The bolt's path is stepped through up to the target's
     * distance, and every defender near it is boxed and tested against each
     * segment of that path.
     */
    private boolean clearShot(LivingEntity target) {
        double gravity = 0.05D;
        double speed = 1.6F;
        Vec3 from = new Vec3(this.guard.getX(), this.guard.getEyeY() - 0.1D, this.guard.getZ());
        double dx = target.getX() - from.x;
        double dz = target.getZ() - from.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Aims at a third of the target's height, raised 0.2 blocks per block of horizontal
        // distance, so at 10 blocks the aim point is 2 blocks higher.
        Vec3 velocity = new Vec3(dx,
                target.getY(1.0D / 3.0D) - from.y + distance * 0.2D,
                dz).normalize().scale(speed);

        List<Vec3> path = new ArrayList<>();
        path.add(from);
        AABB around = new AABB(from, from);
        Vec3 at = from;
        double flown = 0.0D;
        // Stepping stops at the target's horizontal distance or after 39 steps.
        while (flown < distance && path.size() < 40) {
            double step = velocity.horizontalDistance();
            // The last step is shortened to land exactly at that distance: with step 1.6 and 0.5
            // left, the velocity is scaled by 0.3125.
            Vec3 next = at.add(velocity.scale(Math.min(1.0D, (distance - flown) / step)));
            path.add(next);
            // Grows a box around the whole path for the entity query below.
            around = around.minmax(new AABB(next, next));
            flown += step;
            at = next;
            // Each step keeps 99% of the velocity and then subtracts gravity.
            velocity = velocity.scale(0.99D).subtract(0.0D, gravity, 0.0D);
        }

        // A defender overlapping the launch point only blocks if it stands ahead of the shooter.
        for (Entity defender : this.guard.level().getEntities(this.guard, around.inflate(1.0D),
                e -> e != target && VillageSide.isDefender(e))) {
            // Defender boxes are padded by 0.3 blocks.
            AABB box = defender.getBoundingBox().inflate(0.3D);
            // A positive dot product with the aim direction means the defender stands toward the
            // target.
            if (box.contains(from) && (defender.getX() - from.x) * dx
                    + (defender.getZ() - from.z) * dz > 0.0D) {
                return false;
            }
            for (int i = 1; i < path.size(); i++) {
                // Any path segment crossing the padded box blocks the shot.
                if (box.clip(path.get(i - 1), path.get(i)).isPresent()) {
                    return false;
                }
            }
        }
        return true;
    }
}
