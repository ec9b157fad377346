/*
 * Runs dragon scenarios in a live test game: lairs registered through DragonLairs, the seal on a
 * lair's treasury, bell-warned village raids, how monsters treat the dragon, and dragonfire
 * damage. Tests that register a lair or change the time of day undo it in finally blocks, because
 * the level, the lair registry and the player are shared. Messages meant for the player are read
 * by catching standard output with captured, and damage is compared as actual health lost using
 * loss.
 */
package com.cybero.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KnightEntity;
import com.cybero.registry.ModDamageTypes;
import com.cybero.registry.ModEntityTypes;
import com.cybero.world.dragon.DragonLairs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

/** Dragons on their events: lairs, sealed treasuries, village raids (DragonLairs) and the rules of DragonEvents. */
class DragonEventsTest {

    @Test
    void aLairSpawnsItsDragonAsleepAtNightAndItsSealHolds() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.GAME.player;
        // Out of his sight from the player (18 asleep), but within reach (24) of the treasury.
        BlockPos hoard = site.offset(40, 0, 0);
        BoundingBox treasury = new BoundingBox(site.getX() + 28, site.getY(), site.getZ() - 2,
                site.getX() + 30, site.getY() + 2, site.getZ() + 2);
        BlockPos sealed = new BlockPos(site.getX() + 29, site.getY(), site.getZ());
        BlockPos loose = sealed.offset(0, 0, 3);
        level.setBlock(sealed, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        level.setBlock(loose, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        DragonLairs lairs = DragonLairs.get(level);
        lairs.add(hoard, treasury);
        // Midnight plus 40 ticks gives the lair its chance to spawn the dragon, which is then
        // looked for within 4 blocks of the hoard.
        TestGame.run("/time set midnight", "tick 40");
        List<FireDragonEntity> dragons = TestGame.near(FireDragonEntity.class, hoard, 4);
        assertEquals(1, dragons.size());
        FireDragonEntity dragon = dragons.get(0);
        try {
            // A creative player may break a seal; by hand or blast it holds, and trying wakes him.
            player.setGameMode(GameType.SURVIVAL);
            TestGame.run("tick 5");
            assertEquals(FireDragonEntity.Mode.SLEEP, dragon.getMode());
            // destroyBlock must return false, and the seal_holds message must appear among the
            // action-bar lines the test game prints.
            String said = captured(() -> assertFalse(player.gameMode.destroyBlock(sealed)));
            assertTrue(said.contains("[action bar] sundered_realms.dragon.seal_holds"), said);
            assertTrue(level.getBlockState(sealed).is(Blocks.OAK_PLANKS));
            // Twenty ticks give the failed attempt time to wake him.
            TestGame.run("tick 20");
            assertNotEquals(FireDragonEntity.Mode.SLEEP, dragon.getMode());
            // The blast centre is 1.5 blocks from the centres of both the sealed and the loose
            // block, so only the seal explains why one survives and the other does not.
            level.explode(null, sealed.getX() + 0.5, sealed.getY() + 0.5, sealed.getZ() + 2.0, 4.0F, Level.ExplosionInteraction.TNT);
            assertTrue(level.getBlockState(sealed).is(Blocks.OAK_PLANKS));
            assertTrue(level.getBlockState(loose).isAir());
            player.setGameMode(GameType.CREATIVE);
            // The same block that held against a survival hand and a TNT blast gives way to a
            // creative player.
            assertTrue(player.gameMode.destroyBlock(sealed));
        } finally {
            player.setGameMode(GameType.CREATIVE);
            lairs.remove(hoard);
            dragon.discard();
            // Day is set back because later tests read the shared level's time of day.
            TestGame.run("/time set day");
        }
    }

    @Test
    void aWarnedVillageHearsTheBellAndTheDragonComesFromHisKeep() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        BlockPos bell = site.offset(0, 0, 6);
        level.setBlock(bell, Blocks.BELL.defaultBlockState(), 3);
        Villager villager = spawn(EntityType.VILLAGER, bell.offset(3, 0, 0));
        // The keep lies far north, out of a lair's reach of the player.
        BlockPos hoard = site.offset(0, 0, -1500);
        DragonLairs lairs = DragonLairs.get(level);
        // A lair added with a null treasury has no sealed box, only a hoard.
        lairs.add(hoard, null);
        TestGame.run("/time set day");
        try {
            // The first call with true starts the raid, prints the warning, and sets the
            // bell-heard memory of nearby villagers.
            String said = captured(() -> assertEquals(DragonLairs.Outcome.STARTED, lairs.attack(level, bell, true)));
            assertTrue(said.contains("sundered_realms.dragon.attack.warning"), said);
            assertTrue(villager.getBrain().getMemory(MemoryModuleType.HEARD_BELL_TIME).isPresent());
            // A second call while the raid is on does not start another one; it reports
            // UNDER_ATTACK.
            assertEquals(DragonLairs.Outcome.UNDER_ATTACK, lairs.attack(level, bell, true));

            // He arrives at the lairs' first check (every 40 ticks) from 400 ticks on.
            TestGame.run("tick 399");
            said = "";
            // After tick 399, up to 41 single ticks cover ticks 400 to 440, which must hold the
            // first 40-tick check; the loop stops as soon as the arrival message is printed.
            for (int t = 0; t < 41 && !said.contains("sundered_realms.dragon.attack.comes"); t++) said = TestGame.run("tick 1");
            assertTrue(said.contains("sundered_realms.dragon.attack.comes"), said);
            List<FireDragonEntity> dragons = TestGame.near(FireDragonEntity.class, bell, 200);
            assertEquals(1, dragons.size());
            // He comes from the keep's side, high above the village.
            assertTrue(dragons.get(0).getZ() < bell.getZ() - 60 && dragons.get(0).getY() > bell.getY() + 20,
                    dragons.get(0).position().toString());
            assertEquals(DragonLairs.Outcome.RESTING, lairs.attack(level, bell, false));
            dragons.get(0).discard();
        } finally {
            lairs.remove(hoard);
            villager.discard();
        }
    }

    @Test
    void monstersShunTheDragonAndDragonfireBurnsKnightsHarder() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        FireDragonEntity dragon = spawn(ModEntityTypes.FIRE_DRAGON.get(), site.offset(0, 0, -30));
        dragon.setNoAi(true);
        Zombie zombie = spawn(EntityType.ZOMBIE, site.offset(10, 0, 0));
        Vindicator vindicator = spawn(EntityType.VINDICATOR, site.offset(-10, 0, 0));
        GuardEntity guard = spawn(ModEntityTypes.GUARD.get(), site.offset(0, 0, 10));
        KnightEntity knight = spawn(ModEntityTypes.KNIGHT.get(), site.offset(4, 0, 10));
        // The zombie got an AvoidEntityGoal on joining and the guard did not.
        assertTrue(zombie.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof AvoidEntityGoal));
        assertFalse(guard.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof AvoidEntityGoal));
        // A monster may not take him as a target; the villages' enemies, being civilization, may.
        zombie.setTarget(dragon);
        vindicator.setTarget(dragon);
        assertEquals(null, zombie.getTarget());
        assertEquals(dragon, vindicator.getTarget());

        // Two of dragonfire hurt a guard as two of bites do, and a knight as eight (the config's 4).
        GuardEntity bitten = spawn(ModEntityTypes.GUARD.get(), site.offset(0, 0, 14));
        KnightEntity struck = spawn(ModEntityTypes.KNIGHT.get(), site.offset(4, 0, 14));
        // Each side is health actually lost, after armour, so 2 dragonfire on a knight matching 8
        // from a bite shows the factor of 4; the tolerance is 0.01.
        assertEquals(loss(bitten, level.damageSources().mobAttack(dragon), 2.0F),
                loss(guard, level.damageSources().source(ModDamageTypes.DRAGON_FIRE, dragon), 2.0F), 0.01F);
        assertEquals(loss(struck, level.damageSources().mobAttack(dragon), 8.0F),
                loss(knight, level.damageSources().source(ModDamageTypes.DRAGON_FIRE, dragon), 2.0F), 0.01F);
        // All seven mobs are discarded because the level is shared between tests.
        for (Mob mob : new Mob[] {dragon, zombie, vindicator, guard, knight, bitten, struck}) mob.discard();
    }

    /**
     * Reads health before and after one hit, so the result is what the mob really lost, not the
     * amount passed in.
     */
    private static float loss(Mob mob, net.minecraft.world.damagesource.DamageSource source, float amount) {
        float before = mob.getHealth();
        mob.hurt(source, amount);
        return before - mob.getHealth();
    }

    /** What the player reads while the code runs. */
    private static String captured(Runnable what) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(bytes, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            what.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Centres the mob on the block, with yaw and pitch 0, and adds it to the level before
     * returning it, so join handling has already run.
     */
    private static <T extends Mob> T spawn(EntityType<T> type, BlockPos at) {
        T mob = type.create(TestGame.level());
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        TestGame.level().addFreshEntity(mob);
        return mob;
    }
}
