/*
 * Connects the nether incursion systems to the server. Each level tick advances the incursion,
 * settlement and natural-incursion logic in that order. Invaders are kept from harming one
 * another, and every death is offered to InvaderTasks for stolen gold. Newly fired invader arrows
 * may be lit and tagged, and the impact handler turns a tagged, still-burning arrow's block hit
 * into fire beside the struck face.
 */
package com.cybero.event;

import com.cybero.entity.nether.NetherInvaders;
import com.cybero.world.IncursionManager;
import com.cybero.world.InvaderTasks;
import com.cybero.world.NaturalIncursions;
import com.cybero.world.SettlementManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "sundered_realms")
public final class IncursionEvents {
    private IncursionEvents() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // These three run in this fixed order on every server level each tick.
            IncursionManager.get(level).tick(level);
            SettlementManager.get(level).tick(level);
            NaturalIncursions.tick(level);
        }
    }

    // invaders don't hurt each other
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Damage with no source entity, such as a fall, is left alone, as is self-damage; only
        // hits where both sides are invaders are cancelled.
        if (attacker != null && attacker != event.getEntity()
                && !event.getEntity().level().isClientSide()
                && NetherInvaders.isInvaderSide(attacker)
                && NetherInvaders.isInvaderSide(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide()) {
            // Every server-side death comes through here, invader or not, and InvaderTasks decides
            // whether there is gold to drop.
            InvaderTasks.dropStolenGold(event.getEntity());
        }
    }

    // some invader arrows are set alight, but only where fires are allowed
    private static final String FIRE_ARROW_TAG = "sundered_realms.fire_arrow";
    /**
     * nextFloat is uniform over 0 to 1, so roughly a third of qualifying arrows catch fire.
     */
    private static final float FIRE_ARROW_CHANCE = 0.33F;

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // loadedFromDisk excludes arrows reloaded with a chunk, so only newly shot ones roll; the
        // owner needs the invader tag, and the roll happens only where InvaderTasks allows fires.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof AbstractArrow arrow && !event.loadedFromDisk()
                && arrow.getOwner() != null
                && arrow.getOwner().getTags().contains("sundered_realms.invader")
                && InvaderTasks.firesAllowed(level)
                && level.getRandom().nextFloat() < FIRE_ARROW_CHANCE) {
            arrow.igniteForSeconds(100.0F);
            // The tag lets the impact handler tell these arrows apart from other burning arrows.
            arrow.addTag(FIRE_ARROW_TAG);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.level() instanceof ServerLevel level
                && projectile.getTags().contains(FIRE_ARROW_TAG) && projectile.isOnFire()
                && event.getRayTraceResult() instanceof BlockHitResult hit
                && InvaderTasks.firesAllowed(level)) {
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // Fire goes into the neighbouring block on the struck face; an arrow hitting the top
            // of planks at 10,64,5 would place it at 10,65,5.
            BlockPos fire = pos.relative(hit.getDirection());
            if (state.isFlammable(level, pos, hit.getDirection())
                    && level.getBlockState(fire).isAir()
                    && BaseFireBlock.canBePlacedAt(level, fire, hit.getDirection())) {
                level.setBlock(fire, BaseFireBlock.getState(level, fire), Block.UPDATE_ALL_IMMEDIATE);
            }
            // The tag is removed after the first block hit whether or not fire was placed, so one
            // arrow lights at most one fire.
            projectile.removeTag(FIRE_ARROW_TAG);
        }
    }
}
