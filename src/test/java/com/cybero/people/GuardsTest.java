/*
 * Exercises the guards command: spawning a count of a given kind around the nearest bell or the
 * player, refusing when no dry ground is near, and clearing. It also covers guard behaviour over
 * ticks: holding a post set by setHome and facing set by setWatch, and attacking a zombie near
 * home. Every check reads back either the command's reply, matched by told, or the entities found
 * by TestGame.near.
 */
package com.cybero.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.village.GuardEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The guards command, and the guards it brings at their watch and in a fight. */
class GuardsTest {

    @Test
    void guardsSpawnAroundTheNearestBellAndClear() {
        BlockPos site = TestGame.freshSite();
        // The bell is 20 east and 5 south of the player, about 20.6 blocks away, so guards found
        // within 9 of it were placed by the bell.
        BlockPos bell = site.offset(20, 0, 5);
        TestGame.level().setBlock(bell, Blocks.BELL.defaultBlockState(), 3);

        // Asks for three guards, all of the crossbow kind.
        String said = TestGame.run("/sundered_realms guards spawn 3 crossbow");
        assertTrue(told(said, "guards.spawned"), said);
        List<GuardEntity> guards = TestGame.near(GuardEntity.class, bell, 9);
        assertEquals(3, guards.size());
        for (GuardEntity guard : guards) {
            assertEquals(bell, guard.getHome());
            assertTrue(guard.hasCrossbow());
            // The ring is 3 to 8 blocks from the bell's centre, give or take the half block a guard is centred by.
            double away = Math.sqrt(guard.distanceToSqr(bell.getX() + 0.5, guard.getY(), bell.getZ() + 0.5));
            // Each bound is widened by 0.8 blocks, from 3 to 2.2 and from 8 to 8.8. Passing the
            // guard's own Y keeps the distance horizontal.
            assertTrue(away > 2.2 && away < 8.8, "at " + away);
        }

        said = TestGame.run("/sundered_realms guards clear");
        assertTrue(told(said, "guards.cleared"), said);
        assertEquals(0, TestGame.near(GuardEntity.class, bell, 9).size());
    }

    @Test
    void withoutABellGuardsAreHomedHereInEveryKindAndNeedDryGround() {
        BlockPos site = TestGame.freshSite();
        // No kind is given, so the batch mixes kinds.
        String said = TestGame.run("/sundered_realms guards spawn 3");
        assertTrue(told(said, "guards.spawned_here"), said);
        List<GuardEntity> guards = TestGame.near(GuardEntity.class, site, 9);
        assertEquals(3, guards.size());
        // Without a kind asked for, a batch of three holds one of each.
        assertEquals(1, guards.stream().filter(GuardEntity::hasCrossbow).count());
        assertEquals(1, guards.stream().filter(GuardEntity::hasShield).count());
        guards.forEach(guard -> assertEquals(site, guard.getHome()));
        TestGame.run("/sundered_realms guards clear");

        // On water there is no dry, solid spot in the ring.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                // Flag 2 sends the change to clients without neighbour updates.
                TestGame.level().setBlock(site.offset(x, -1, z), Blocks.WATER.defaultBlockState(), 2);
            }
        }
        // Asking for a kind and count does not change the refusal when every spot is water.
        said = TestGame.run("/sundered_realms guards spawn 2 sword");
        assertTrue(told(said, "guards.no_room"), said);
        // The 12-block search reaches past the flooded 9-block square.
        assertEquals(0, TestGame.near(GuardEntity.class, site, 12).size());
    }

    @Test
    void aGuardGivenAWatchHoldsHisPostFacingOut() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms guards spawn 1 shield");
        GuardEntity guard = TestGame.near(GuardEntity.class, site, 9).get(0);
        // The new post is two blocks east and two north of the player's spot.
        BlockPos post = site.offset(2, 0, -2);
        // Moving the home after spawning is what the guard must now walk to and hold.
        guard.setHome(post);
        guard.setWatch(Direction.EAST);

        // 100 ticks, five seconds of game time, to reach the post and turn.
        TestGame.run("tick 100");
        // Within 0.4 of the post's block centre on each horizontal axis.
        assertEquals(post.getX() + 0.5, guard.getX(), 0.4);
        assertEquals(post.getZ() + 0.5, guard.getZ(), 0.4);
        // Yaw must match the watch direction to within one degree.
        assertEquals(Direction.EAST.toYRot(), guard.getYRot(), 1.0F);
    }

    @Test
    void aGuardAttacksAHostileMobNearItsHome() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms guards spawn 1 sword");
        GuardEntity guard = TestGame.near(GuardEntity.class, site, 9).get(0);
        Zombie zombie = EntityType.ZOMBIE.create(TestGame.level());
        // Four blocks east of the guard, inside the area it defends.
        zombie.moveTo(guard.getX() + 4, guard.getY(), guard.getZ());
        TestGame.level().addFreshEntity(zombie);

        TestGame.run("tick 100");
        // Either hurt or already dead counts, since a dead zombie keeps whatever health it last
        // had.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive(), "zombie at " + zombie.getHealth());
    }

    /** Whether the player read this message of the mod's commands (a key, without language files). */
    private static boolean told(String said, String key) {
        return said.lines().anyMatch(("commands.sundered_realms." + key)::equals);
    }
}
