// Stand-in for Minecraft's RangedCrossbowAttackGoal: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;

/** Closes in, loads the crossbow (holding it drawn for its charge time), waits a moment, then shoots. */
public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob & CrossbowAttackMob> extends Goal {
    private final T mob;
    private CrossbowState crossbowState = CrossbowState.UNCHARGED;
    private final double speedModifier;
    private final float attackRadiusSqr;
    private int seeTime;
    private int attackDelay;
    private int updatePathDelay;

    public RangedCrossbowAttackGoal(T mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return isValidTarget() && isHoldingCrossbow();
    }

    private boolean isHoldingCrossbow() {
        return mob.isHolding(stack -> stack.getItem() instanceof CrossbowItem);
    }

    @Override
    public boolean canContinueToUse() {
        return isValidTarget() && (canUse() || !mob.getNavigation().isDone()) && isHoldingCrossbow();
    }

    private boolean isValidTarget() {
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.setTarget(null);
        seeTime = 0;
        if (mob.isUsingItem()) {
            mob.stopUsingItem();
            mob.setChargingCrossbow(false);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean sees = mob.getSensing().hasLineOfSight(target);
        if (sees != seeTime > 0) seeTime = 0;
        if (sees) seeTime++;
        else seeTime--;
        double distSqr = mob.distanceToSqr(target);
        boolean closeIn = (distSqr > attackRadiusSqr || seeTime < 5) && attackDelay == 0;
        if (closeIn) {
            if (--updatePathDelay <= 0) {
                mob.getNavigation().moveTo(target, crossbowState == CrossbowState.UNCHARGED ? speedModifier : speedModifier * 0.5);
                updatePathDelay = 20 + mob.getRandom().nextInt(21);
            }
        } else {
            updatePathDelay = 0;
            mob.getNavigation().stop();
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        switch (crossbowState) {
            case UNCHARGED -> {
                if (!closeIn) {
                    mob.startUsingItem(ProjectileUtil.getWeaponHoldingHand(mob, item -> item instanceof CrossbowItem));
                    crossbowState = CrossbowState.CHARGING;
                    mob.setChargingCrossbow(true);
                }
            }
            case CHARGING -> {
                if (!mob.isUsingItem()) crossbowState = CrossbowState.UNCHARGED;
                if (mob.getTicksUsingItem() >= CrossbowItem.getChargeDuration(mob.getUseItem(), mob)) {
                    mob.releaseUsingItem();
                    crossbowState = CrossbowState.CHARGED;
                    attackDelay = 20 + mob.getRandom().nextInt(20);
                    mob.setChargingCrossbow(false);
                }
            }
            case CHARGED -> {
                if (--attackDelay <= 0) {
                    attackDelay = 0;
                    crossbowState = CrossbowState.READY_TO_ATTACK;
                }
            }
            case READY_TO_ATTACK -> {
                if (sees) {
                    mob.performRangedAttack(target, 1.0F);
                    crossbowState = CrossbowState.UNCHARGED;
                }
            }
        }
    }

    enum CrossbowState {
        UNCHARGED,
        CHARGING,
        CHARGED,
        READY_TO_ATTACK
    }
}
