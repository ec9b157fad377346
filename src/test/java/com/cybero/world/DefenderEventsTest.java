/*
 * Runs defender scenarios in a live test game. Each test takes a fresh site and spawns mobs
 * through the local spawn helper. It then advances the server with "tick" commands and checks
 * targets, hurt results, guard anger, attack goals, walk-target memories and positions. The level
 * and the player are shared between tests, so the player is set back to creative in finally blocks
 * and spawned mobs are discarded when a test ends.
 */
package com.cybero.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.PrisonerEntity;
import com.cybero.event.JailEvents;
import com.cybero.registry.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The defenders' rules (GuardEvents), jails (JailEvents) and posts (PostWedgeEvents) on their events. */
class DefenderEventsTest {

    @Test
    void raidersGoForGuardsAndDefendersSpareEachOther() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        GuardEntity guard = spawn(ModEntityTypes.GUARD.get(), site);
        // Without AI the guard neither moves nor strikes back, so the zombie's choice of target is
        // the only thing measured.
        guard.setNoAi(true);
        // Both monsters stand 6 blocks from the guard, on opposite sides, so distance cannot
        // explain why only one of them takes him.
        Zombie zombie = spawn(EntityType.ZOMBIE, site.offset(6, 0, 0));
        ZombifiedPiglin zombified = spawn(EntityType.ZOMBIFIED_PIGLIN, site.offset(-6, 0, 0));
        // Forty ticks give the monsters' target goals time to run.
        TestGame.run("tick 40");
        assertEquals(guard, zombie.getTarget());
        assertNotEquals(guard, zombified.getTarget());
        zombie.discard();
        zombified.discard();

        // Guards and golems do not hurt defenders; a villager's hurt on itself still counts.
        Villager villager = spawn(EntityType.VILLAGER, site.offset(0, 0, 4));
        IronGolem golem = spawn(EntityType.IRON_GOLEM, site.offset(0, 0, 8));
        // hurt returns false when the damage is refused, so false here means the hit from a guard
        // was blocked outright.
        assertFalse(villager.hurt(level.damageSources().mobAttack(guard), 4.0F));
        assertFalse(guard.hurt(level.damageSources().mobAttack(golem), 4.0F));
        assertTrue(villager.hurt(level.damageSources().mobAttack(villager), 1.0F));
        golem.discard();
        villager.discard();
        guard.discard();
    }

    @Test
    void hurtingADefenderOrBreakingAPrisonersChainAngersTheGuards() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.GAME.player;
        GuardEntity guard = spawn(ModEntityTypes.GUARD.get(), site.offset(10, 0, 0));
        guard.setNoAi(true);
        // The knight stands 4 blocks from the guard and the far guard 57 blocks from the villager,
        // so together they test who near the hurt villager is angered and where that reach stops.
        KnightEntity knight = spawn(ModEntityTypes.KNIGHT.get(), site.offset(10, 0, 4));
        knight.setNoAi(true);
        GuardEntity far = spawn(ModEntityTypes.GUARD.get(), site.offset(60, 0, 0));
        far.setNoAi(true);
        Villager villager = spawn(EntityType.VILLAGER, site.offset(3, 0, 0));
        PrisonerEntity prisoner = spawn(ModEntityTypes.PRISONER.get(), site.offset(-20, 0, 0));
        BlockPos post = site.offset(-20, 0, 1);
        // A column of three chain blocks rises from the post, with flag 3 for a block update plus
        // a send to clients, and the prisoner is chained to its lowest block.
        for (int up = 0; up <= 2; up++) level.setBlock(post.above(up), Blocks.CHAIN.defaultBlockState(), 3);
        prisoner.chainTo(post);
        // Near him, but neither his chain nor the bars of a cell.
        BlockPos bars = site.offset(-20, 3, 0);
        level.setBlock(bars, Blocks.IRON_BARS.defaultBlockState(), 3);
        // Survival mode makes destroyBlock break blocks the way a survival player would; the
        // finally block restores creative for later tests.
        player.setGameMode(GameType.SURVIVAL);
        try {
            villager.hurt(level.damageSources().playerAttack(player), 1.0F);
            assertTrue(guard.isAngryAt(player) && knight.isAngryAt(player));
            assertFalse(far.isAngryAt(player));

            // Bars that hold nobody anger no one; the chain that holds him does.
            GuardEntity jailer = spawn(ModEntityTypes.GUARD.get(), site.offset(-20, 0, 10));
            jailer.setNoAi(true);
            // The bars are broken first: if the chain went first, the jailer would already be
            // angry and the bars check would prove nothing.
            player.gameMode.destroyBlock(bars);
            assertFalse(jailer.isAngryAt(player));
            player.gameMode.destroyBlock(post);
            assertTrue(jailer.isAngryAt(player));
            jailer.discard();
        } finally {
            player.setGameMode(GameType.CREATIVE);
            guard.discard();
            knight.discard();
            far.discard();
            villager.discard();
            prisoner.discard();
        }
    }

    @Test
    void freedPrisonersFightAgainOrKeepRunningAway() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        // A freed pillager gets his fists back each time he joins; a plain one has none.
        Pillager freed = EntityType.PILLAGER.create(level);
        freed.getPersistentData().putBoolean(JailEvents.FREED, true);
        freed.moveTo(site.getX() + 0.5, site.getY(), site.getZ() + 5.5);
        level.addFreshEntity(freed);
        Pillager plain = spawn(EntityType.PILLAGER, site.offset(0, 0, 8));
        // A count of exactly one also shows that the melee goal is not added twice.
        assertEquals(1, freed.goalSelector.getAvailableGoals().stream().filter(g -> g.getGoal() instanceof MeleeAttackGoal).count());
        assertEquals(0, plain.goalSelector.getAvailableGoals().stream().filter(g -> g.getGoal() instanceof MeleeAttackGoal).count());
        freed.discard();
        plain.discard();

        // A freed villager (out of any village he flees from where he stands) is given a walk
        // target 24 blocks on, renewed while he flees.
        Villager villager = spawn(EntityType.VILLAGER, site.offset(-3, 0, 0));
        // With no AI he stays where he was spawned, so the walk target read below is measured from
        // a fixed spot.
        villager.setNoAi(true);
        JailEvents.flee(level, villager);
        // The walk target that flee set is erased, so the one read after ticking must have been
        // set again by the renewal.
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        TestGame.run("tick 40");
        WalkTarget to = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElseThrow();
        // The straight-line distance in whole blocks; the 22 to 26 window leaves room for rounding
        // around the 24 expected.
        double away = Math.sqrt(to.getTarget().currentBlockPosition().distSqr(villager.blockPosition()));
        assertTrue(away > 22 && away < 26, "at " + away);
        // Once the time is up he is let go.
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Game time is moved 6001 ticks ahead, past the end of his flight, and his walk target is
        // cleared first so that any new one would show.
        level.getLevelData().setGameTime(level.getGameTime() + 6001);
        TestGame.run("tick 40");
        assertTrue(villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET).isEmpty());
        villager.discard();
    }

    @Test
    void aVillagerSunkOntoAFencePostIsNudgedOff() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        // He stands on the stone beside the post with a sliver of his feet, sunk half a block
        // below the post's top.
        BlockPos fence = site.offset(4, 0, 4);
        // The stone sits east of the post; with update flag 3 the fence may connect to it.
        level.setBlock(fence.east(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(fence, Blocks.OAK_FENCE.defaultBlockState(), 3);
        Villager villager = EntityType.VILLAGER.create(level);
        // He stands still: only the nudge moves him.
        villager.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        // He is placed three quarters of the way across the fence block and 1.0 above its base, so
        // his feet are inside the post's taller collision box.
        villager.moveTo(fence.getX() + 0.75, fence.getY() + 1.0, fence.getZ() + 0.5);
        level.addFreshEntity(villager);
        TestGame.run("tick 40");
        // The shortest free move: just past the post's east edge, onto the stone.
        assertEquals(fence.getX() + 1.02, villager.getX(), 1e-6);
        assertEquals(fence.getZ() + 0.5, villager.getZ(), 1e-6);
        villager.discard();
    }

    /**
     * Centres the mob on the block, with yaw and pitch 0, and adds it to the level, so the level's
     * join handling has already run when the caller gets it.
     */
    private static <T extends Mob> T spawn(EntityType<T> type, BlockPos at) {
        T mob = type.create(TestGame.level());
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        TestGame.level().addFreshEntity(mob);
        return mob;
    }
}
