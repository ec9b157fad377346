// Stand-in for Minecraft's TargetingConditions: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private static final double MIN_VISIBILITY_DISTANCE_FOR_INVISIBLE_TARGET = 2.0;
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions copy() {
        TargetingConditions copy = isCombat ? forCombat() : forNonCombat();
        copy.range = range;
        copy.checkLineOfSight = checkLineOfSight;
        copy.testInvisible = testInvisible;
        copy.selector = selector;
        return copy;
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions ignoreInvisibilityTesting() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target) return false;
        if (!target.isAlive() || target.isSpectator()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) {
            // With no attacker the game also fails combat tests on Peaceful difficulty; this stub
            // checks only invulnerability.
            if (isCombat && target.isInvulnerable()) return false;
        } else {
            if (isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
            // Visibility here turns only on invisibility; the game's factor also shrinks for a
            // sneaking target or one wearing a head of the attacker's kind.
            if (range > 0.0) {
                // An invisible target is only noticed from much closer (the game scales by its armour cover).
                double visibility = testInvisible && target.isInvisible() ? 0.07 : 1.0;
                double reach = Math.max(range * visibility, MIN_VISIBILITY_DISTANCE_FOR_INVISIBLE_TARGET);
                if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > reach * reach) return false;
            }
            if (checkLineOfSight && attacker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        }
        return true;
    }
}
