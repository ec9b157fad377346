package com.cybero.entity.village;

import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.entity.nether.NetherInvaders;

import javax.annotation.Nullable;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;

/**
 * Which side of a village fight an entity is on.
 */
public final class VillageSide {
    private VillageSide() {
    }

    /** Villagers, iron golems, guards, builders and knights. */
    public static boolean isDefender(@Nullable Entity entity) {
        return entity instanceof AbstractVillager
                || entity instanceof IronGolem
                || entity instanceof GuardEntity
                || entity instanceof BuilderEntity
                || entity instanceof AbstractKnight
                || entity instanceof KnightRiderPart;
    }

    /**
     * A hostile fit to be hunted: raiders, hostile undead, nether invaders, adult piglins and
     * hoglins, fire dragons, and any mob targeting a defender. Creepers are never counted.
     */
    public static boolean isEnemy(LivingEntity entity) {
        // Defenders and creepers never count; creepers are left out even when targeting a
        // defender.
        if (!entity.isAlive() || isDefender(entity) || entity instanceof Creeper) {
            return false;
        }
        // A zombie villager that is being cured is not hunted.
        if (entity instanceof ZombieVillager zombie && zombie.isConverting()) {
            return false;
        }
        // Zombified piglins count only while angry.
        if (entity instanceof ZombifiedPiglin piglin) {
            return piglin.isAngry();
        }
        // Undead count only if they are also Enemy mobs; undead that are not Enemy mobs never
        // reach the later checks.
        if (entity.getType().is(EntityTypeTags.UNDEAD)) {
            return entity instanceof Enemy;
        }
        if (entity instanceof AbstractIllager || entity instanceof Ravager || entity instanceof Vex
                || NetherInvaders.isInvaderSide(entity)) {
            return true;
        }
        // Baby piglins and hoglins are spared.
        if ((entity instanceof AbstractPiglin || entity instanceof Hoglin) && !entity.isBaby()) {
            return true;
        }
        if (entity instanceof FireDragonEntity) {
            return true;
        }
        // Any other mob counts once it targets a defender.
        return entity instanceof Mob mob && isDefender(mob.getTarget());
    }

    /**
     * Whether a fighter can engage the foe: without a ranged attack, an airborne dragon
     * six or more blocks above is out of reach.
     */
    public static boolean canReach(Mob fighter, LivingEntity foe, boolean shoots) {
        return shoots || !(foe instanceof FireDragonEntity dragon) || (!dragon.isAirborne()
                || dragon.getY() - fighter.getY() < 6);
    }
}
