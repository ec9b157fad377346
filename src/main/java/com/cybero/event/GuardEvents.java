/*
 * Keeps village defenders and their enemies on the right sides. Raiding mobs gain target goals
 * against guards, builders and knights, and attacks by guards or golems on defenders are
 * cancelled. A player who hurts a defender angers the guards and knights nearby. Guard and builder
 * deaths, along with a per-tick update on every server level, go to the VillageGuards data for
 * that level, which holds the shared guard state.
 */
package com.cybero.event;

import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.VillageSide;
import com.cybero.world.village.VillageGuards;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "sundered_realms")
public final class GuardEvents {
    /**
     * Half-width in blocks of the box searched for witnesses around the victim.
     */
    private static final double WITNESS_RANGE = 24.0;
    private GuardEvents() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;

        // mobs that attack villages also go after guards, builders and knights
        boolean raider = mob instanceof Zombie && !(mob instanceof ZombifiedPiglin)
                || mob instanceof AbstractSkeleton
                || mob instanceof AbstractIllager
                || mob instanceof Ravager;
        // && binds tighter than ||, so only the zombie test carries the piglin exclusion; husks
        // and drowned are zombies too, so they also count as raiders.
        if (!raider) return;

        // Each class gets its own goal at priority 3 with mustSee set, so a raider only picks a
        // guard, builder or knight it can see.
        mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(mob, GuardEntity.class, true));
        mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(mob, BuilderEntity.class, true));
        mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(mob, AbstractKnight.class, true));
    }

    // guards and iron golems never hurt the defending side
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // For projectiles the source entity is the shooter, so guard arrows are covered here too;
        // a null attacker fails both instanceof checks, and self-damage is never cancelled.
        if (attacker != event.getEntity()
                && (attacker instanceof GuardEntity || attacker instanceof IronGolem)
                && VillageSide.isDefender(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // guard projectiles don't hit defenders
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Cancelling stops the hit from being processed; block hits and hits on non-defenders go
        // ahead as usual.
        if (event.getProjectile().getOwner() instanceof GuardEntity
                && event.getRayTraceResult() instanceof EntityHitResult hit
                && VillageSide.isDefender(hit.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The two checks run independently, and each reports to VillageGuards using the dead
        // entity's own server level.
        if (event.getEntity() instanceof GuardEntity guard
                && guard.level() instanceof ServerLevel guardLevel) {
            VillageGuards.get(guardLevel).onGuardDied(guardLevel, guard);
        }
        if (event.getEntity() instanceof BuilderEntity builder
                && builder.level() instanceof ServerLevel builderLevel) {
            VillageGuards.get(builderLevel).onBuilderDied(builderLevel, builder);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Runs on every server level each tick, not only the overworld.
            VillageGuards.get(level).tick(level);
        }
    }

    // a player hurting a defender angers nearby guards and knights
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Post fires after the damage is dealt; for projectiles the source entity is the owner, so
        // a player's arrow counts as the player hurting the defender.
        if (victim.level().isClientSide()
                || !VillageSide.isDefender(victim)
                || !(event.getSource().getEntity() instanceof Player player)) return;
        // Guards and knights are gathered in two passes over the same box, and dead ones are
        // skipped.
        for (GuardEntity guard : victim.level().getEntitiesOfClass(GuardEntity.class,
                victim.getBoundingBox().inflate(WITNESS_RANGE), LivingEntity::isAlive)) {
            guard.angerAt(player);
        }
        for (AbstractKnight knight : victim.level().getEntitiesOfClass(AbstractKnight.class,
                victim.getBoundingBox().inflate(WITNESS_RANGE), LivingEntity::isAlive)) {
            knight.angerAt(player);
        }
    }

}
