// Stand-in for Minecraft's HurtByTargetGoal: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.forCombat().ignoreLineOfSight().ignoreInvisibilityTesting();
    private static final int ALERT_RANGE_Y = 10;
    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;
    @Nullable
    private Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        int hurtAt = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        // Minecraft also refuses a player attacker here when the universalAnger game rule is on;
        // this version has no such check.
        if (hurtAt != timestamp && attacker != null) {
            for (Class<?> ignored : toIgnoreDamage) {
                if (ignored.isAssignableFrom(attacker.getClass())) return false;
            }
            return canAttack(attacker, HURT_BY_TARGETING);
        }
        return false;
    }

    /** Others of the mob's own class join in, except those of the listed classes. */
    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcementTypes) {
        this.alertSameType = true;
        this.toIgnoreAlert = reinforcementTypes;
        return this;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }

    protected void alertOthers() {
        double range = getFollowDistance();
        AABB area = AABB.unitCubeFromLowerCorner(mob.position()).inflate(range, ALERT_RANGE_Y, range);
        List<? extends Mob> others = mob.level().getEntitiesOfClass(mob.getClass(), area, entity -> !entity.isSpectator());
        for (Mob other : others) {
            // Minecraft also skips others whose owner differs from the mob's own when the mob is
            // tamable; this version has no owner check.
            if (mob == other || other.getTarget() != null) continue;
            LivingEntity attacker = mob.getLastHurtByMob();
            if (attacker == null || other.isAlliedTo(attacker)) continue;
            if (toIgnoreAlert != null) {
                boolean ignored = false;
                for (Class<?> type : toIgnoreAlert) {
                    if (other.getClass() == type) {
                        ignored = true;
                        break;
                    }
                }
                if (ignored) continue;
            }
            alertOther(other, attacker);
        }
    }

    protected void alertOther(Mob other, LivingEntity target) {
        other.setTarget(target);
    }
}
