/*
 * Server-side hooks that tie fire dragons into the rest of the game. The overworld tick drives the
 * lair registry, and other hostile mobs learn to flee dragons and are stopped from targeting them.
 * Dragonfire damage is scaled, riders can be held in place, and sealed lair blocks resist players
 * and explosions. Opening chests and breaking blocks both pass into disturb, which wakes sleeping
 * dragons near that spot. The shared state is the lair data that DragonLairs.get returns for the
 * event's level.
 */
package com.cybero.event;

import com.cybero.config.ServerConfig;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.world.dragon.DragonLairs;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "sundered_realms")
public final class DragonEvents {
    private DragonEvents() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Post fires every tick for each loaded level, so limiting it to the server overworld
        // makes the lairs advance once per server tick.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            DragonLairs.get(level).tick(level);
        }
    }

    // ordinary hostile monsters from other mods or vanilla learn to avoid the dragon
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client copies are skipped, and only pathfinding mobs can carry an avoid goal.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PathfinderMob mob)) return;
        // A mob qualifies only if it is an Enemy, is not itself a dragon, is in the MONSTER
        // category, is not tagged as a boss and is registered outside this mod's namespace, so a
        // vanilla zombie passes and this mod's own mobs never do.
        if (mob instanceof Enemy && !(mob instanceof FireDragonEntity)
                && mob.getType().getCategory().equals(MobCategory.MONSTER)
                && !mob.getType().is(Tags.EntityTypes.BOSSES)
                && !mob.getType().builtInRegistryHolder().key()
                        .location().getNamespace().equals("sundered_realms")) {
            // Priority 1 ranks fleeing ahead of lower-priority goals; the mob avoids any dragon
            // within 24 blocks, moving at speed 1.0 and then at 1.3 once the dragon is near.
            mob.goalSelector.addGoal(1,
                    new AvoidEntityGoal<>(mob, FireDragonEntity.class, 24.0F, 1.0, 1.3));
        }
    }

    // dragonfire damage against those it burns harder is scaled by the config
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // For example, with the setting at 1.5, a 10 point dragonfire hit on such a target arrives
        // as 15; other sources and other targets are left untouched.
        if (FireDragonEntity.burnsHarder(event.getEntity())
                && FireDragonEntity.isDragonFire(event.getSource())) {
            event.setAmount(event.getAmount()
                    * ServerConfig.DRAGON_FIRE_VS_KNIGHTS.get().floatValue());
        }
    }

    // hostile mobs don't target the dragon, unless they count as civilization
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Cancelling keeps the mob's previous target; dragons targeting dragons, and civilization
        // mobs, are let through.
        if (event.getNewAboutToBeSetTarget() instanceof FireDragonEntity
                && event.getEntity() instanceof Enemy
                && !(event.getEntity() instanceof FireDragonEntity)
                && !FireDragonEntity.isCivilization(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDismount(EntityMountEvent event) {
        // Only dismounts are examined, and the dragon alone decides from the rider whether to keep
        // it seated.
        if (event.isDismounting()
                && event.getEntityBeingMounted() instanceof FireDragonEntity dragon
                && dragon.refusesDismount(event.getEntityMounting())) {
            event.setCanceled(true);
        }
    }

    // any chest is dragon hoard by definition
    @SubscribeEvent
    public static void onOpenChest(PlayerInteractEvent.RightClickBlock event) {
        // This runs on both sides, but disturb returns early on the client; trapped chests count
        // as well, since they are chest blocks.
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (state.getBlock() instanceof ChestBlock) disturb(event.getEntity(), event.getPos());
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Creative players skip the seal check; anyone else gets the gold action-bar message when
        // a sealed block holds.
        if (event.getLevel() instanceof ServerLevel level
                && !event.getPlayer().isCreative()
                && DragonLairs.get(level).isSealed(event.getPos())) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(
                    Component.translatable("sundered_realms.dragon.seal_holds")
                            .withStyle(ChatFormatting.GOLD), true);
        }
        // Runs for every broken block, sealed or not and cancelled or not, so any breaking attempt
        // near a lair can wake its dragon.
        disturb(event.getPlayer(), event.getPos());
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            DragonLairs lairs = DragonLairs.get(level);
            // Only sealed positions are dropped from the affected list, so the rest of the blast
            // still destroys blocks around them.
            event.getAffectedBlocks().removeIf(lairs::isSealed);
        }
    }

    // wakes sleeping dragons near the given position
    private static void disturb(Player player, BlockPos at) {
        // Creative and spectator players never wake dragons.
        if (player.level().isClientSide() || player.isCreative() || player.isSpectator()) return;
        // The search box is the block's unit box grown 24 blocks each way, a 49-block cube, and
        // only living, sleeping dragons are disturbed.
        for (FireDragonEntity dragon : player.level().getEntitiesOfClass(FireDragonEntity.class,
                new AABB(at).inflate(24.0),
                d -> d.isAlive() && d.getMode() == FireDragonEntity.Mode.SLEEP)) {
            dragon.disturb(player);
        }
    }
}
