package com.cybero.entity.ai;

import java.util.Arrays;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.phys.AABB;

/**
 * A knight strikes back at whoever hurt it, and calls the kinds it never strikes back at near it
 * (guards, golems, villagers and every kind of knight, on foot, mounted, in plate or the king),
 * where the vanilla goal would call only its exact own class.
 */
public class KnightHurtByTargetGoal extends HurtByTargetGoal {

    /** The kinds it calls when hurt. */
    private final Class<?>[] allies;

    /** The classes whose damage does not make the knight strike back, and which it calls. */
    public KnightHurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, toIgnoreDamage);
        // One array serves both roles: damage from these classes is ignored, and mobs of these
        // classes are called for help.
        this.allies = toIgnoreDamage;
    }

    @Override
    protected void alertOthers() {
        LivingEntity attacker = mob.getLastHurtByMob();
        // With no attacker there is nobody to call anyone against.
        if (attacker == null) return;
        double range = getFollowDistance();
        // The search box reaches the follow distance sideways and 10 blocks up and down. A follow
        // distance of 16 gives a box 33 blocks across.
        AABB area = AABB.unitCubeFromLowerCorner(mob.position()).inflate(range, 10.0, range);
        // isInstance also matches subclasses, so every kind of knight answers, unlike the vanilla
        // check of the exact class.
        for (Mob other : mob.level().getEntitiesOfClass(Mob.class, area,
                e -> e.isAlive() && Arrays.stream(allies).anyMatch(type -> type.isInstance(e)))) {
            // canAttack keeps each knight to its own home and its own grudges.
            if (other != mob && other.getTarget() == null && !other.isAlliedTo(attacker) && other.canAttack(attacker)) {
                // Only helpers that have no target yet are called, and the knight itself and
                // anyone allied to the attacker are skipped.
                alertOther(other, attacker);
            }
        }
    }
}
