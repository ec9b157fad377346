package com.cybero.entity.ai;

import com.cybero.entity.village.GuardEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.item.ProjectileWeaponItem;

/**
 * How a guard fights in melee. With a shield it blocks a distant shooter and,
 * up close, keeps the shield up between swings; against a mob that targets it,
 * it holds its swing until it has just blocked or has waited long enough.
 */
public class GuardMeleeGoal extends MeleeAttackGoal {

    /** Beyond this it only raises the shield at a shooter. */
    private static final double SHIELD_UP_RANGE = 8.0;
    /** Ticks after a swing before it raises the shield again. */
    private static final int RAISE_AFTER_SWING = 2;
    /** A swing landing within this window of a block counts as a counter, not rushing. */
    private static final int COUNTER_WINDOW = 8;
    /** Attack checks it waits behind the shield before swinging anyway. */
    private static final int PATIENCE = 15;

    private final GuardEntity guard;
    /**
     * Starts at the raise delay so a guard that has not swung yet may shield at once.
     */
    private int ticksSinceSwing = RAISE_AFTER_SWING;
    private int ticksWaiting;

    public GuardMeleeGoal(GuardEntity guard, double speed) {
        super(guard, speed, true);
        this.guard = guard;
    }

    @Override
    public boolean canUse() {
        // A guard with a crossbow fights at range instead, so this goal yields to it.
        return !guard.hasCrossbow() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return !guard.hasCrossbow() && super.canContinueToUse();
    }

    @Override
    public void stop() {
        super.stop();
        // Without this a guard leaving the fight would keep its shield raised.
        guard.lowerShield();
    }

    @Override
    public void tick() {
        super.tick();
        // Counts up every tick; a swing resets it to zero, so the shield stays down for two ticks
        // after each blow.
        ticksSinceSwing++;
        LivingEntity target = guard.getTarget();
        // Without a target or a shield there is nothing to raise, and the shield is left as it
        // was.
        if (target == null || !guard.hasShield()) return;
        boolean shield;
        // Compared squared to avoid a square root: 8 blocks is 64.
        if (guard.distanceToSqr(target) < SHIELD_UP_RANGE * SHIELD_UP_RANGE) {
            shield = ticksSinceSwing >= RAISE_AFTER_SWING;
        } else {
            // Far off: only face a shooter. Anything else gets the sword.
            shield = shoots(target) && guard.getSensing().hasLineOfSight(target);
        }
        if (shield) guard.raiseShield();
        else guard.lowerShield();
    }

    /**
     * Against a mob that targets it, holds its swing behind the shield until
     * it has just blocked a blow or has waited long enough.
     */
    @Override
    protected void checkAndPerformAttack(LivingEntity target) {
        if (!canPerformAttack(target)) return;
        if (guard.isShieldReady()
                && target instanceof Mob enemy && enemy.getTarget() == guard) {
            // Swing back right after a block; otherwise keep waiting.
            boolean justBlocked = guard.level().getGameTime() - guard.getLastBlockTime()
                    <= COUNTER_WINDOW;
            // Each check counts toward patience, so after 15 checks without a block it swings
            // anyway; a block within 8 ticks lets it swing at once.
            if (!justBlocked && ++ticksWaiting < PATIENCE) return;
        }
        // The shield must drop before swinging, and the counters reset so the next swing waits
        // afresh.
        guard.lowerShield();
        resetAttackCooldown();
        guard.swing(InteractionHand.MAIN_HAND);
        guard.doHurtTarget(target);
        ticksSinceSwing = 0;
        ticksWaiting = 0;
    }

    /** A shooter is either holding a ranged weapon or a blaze or ghast. */
    private static boolean shoots(LivingEntity target) {
        // A ranged weapon in either hand counts, as does a blaze or ghast with none.
        return target.isHolding(stack -> stack.getItem() instanceof ProjectileWeaponItem)
                || target instanceof Blaze || target instanceof Ghast;
    }
}
