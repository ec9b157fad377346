package com.cybero.entity.ai;

import com.cybero.entity.village.AbstractKnight;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.phys.AABB;

/**
 * A knight strikes back at whoever hurt it, and calls every kind of knight near it, on foot,
 * mounted, in plate or the king, where the vanilla goal would call only its exact own class.
 */
public class KnightHurtByTargetGoal extends HurtByTargetGoal {

    /** The classes whose damage does not make the knight strike back. */
    public KnightHurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, toIgnoreDamage);
    }

    @Override
    protected void alertOthers() {
        LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker == null) return;
        double range = getFollowDistance();
        AABB area = AABB.unitCubeFromLowerCorner(mob.position()).inflate(range, 10.0, range);
        for (AbstractKnight knight : mob.level().getEntitiesOfClass(AbstractKnight.class, area, LivingEntity::isAlive)) {
            // canAttack keeps each knight to its own home and its own grudges.
            if (knight != mob && knight.getTarget() == null && !knight.isAlliedTo(attacker) && knight.canAttack(attacker)) {
                alertOther(knight, attacker);
            }
        }
    }
}
