/*
 * Covers the king command's spawn, throne and clear actions, plus the king's behaviour over ticks.
 * The king is placed three blocks ahead of the caller. The throne is a two-block pair whose halves
 * share facing and colour and break together. A king finds an empty throne, sits on it by day and
 * stands at night. A killed king leaves his crown only after KingEntity.CROWN_LANDS_AT ticks,
 * along with the sceptre. Drops are counted as item entities near a spot by count, and replies are
 * matched by told.
 */
package com.cybero.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.block.ThroneBlock;
import com.cybero.entity.village.KingEntity;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModItems;
import com.cybero.world.kingdom.Kingdoms;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

/** The king command: the king, his throne, and what he leaves when he dies. */
class KingTest {

    @Test
    void theKingSpawnsAheadFacingTheCallerAndClears() {
        BlockPos site = TestGame.freshSite();
        String said = TestGame.run("/sundered_realms king spawn");
        assertTrue(told(said, "king.spawned"), said);
        List<KingEntity> kings = TestGame.near(KingEntity.class, site, 8);
        assertEquals(1, kings.size());
        // The player faces south (+z); the king stands three blocks on and turns back north.
        assertEquals(site.getZ() + 3.5, kings.get(0).getZ(), 0.01);
        // A yaw of 180 degrees faces north, back toward the player.
        assertEquals(180.0F, kings.get(0).getYRot(), 0.01F);

        said = TestGame.run("/sundered_realms king clear");
        assertTrue(told(said, "king.cleared"), said);
        assertEquals(0, TestGame.near(KingEntity.class, site, 8).size());
    }

    @Test
    void theKingSitsOnATwoBlockThroneThatBreaksAsOne() {
        BlockPos site = TestGame.freshSite();
        // Twenty ticks follow the throne command before any block or king is checked.
        String said = TestGame.run("/sundered_realms king throne", "tick 20");
        assertTrue(told(said, "king.throne"), said);
        // The throne's lower half stands where the king would: three blocks south of the player.
        BlockPos seat = site.offset(0, 0, 3);
        BlockState lower = TestGame.level().getBlockState(seat);
        BlockState upper = TestGame.level().getBlockState(seat.above());
        assertTrue(lower.is(ModBlocks.THRONE.get()) && upper.is(ModBlocks.THRONE.get()));
        assertEquals(DoubleBlockHalf.LOWER, lower.getValue(ThroneBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, upper.getValue(ThroneBlock.HALF));
        assertEquals(Direction.NORTH, lower.getValue(ThroneBlock.FACING));
        // With no villager kingdom at the seat, or none at all, the throne is expected in red.
        // Otherwise it takes that kingdom's main colour.
        Kingdoms.Kingdom kingdom = Kingdoms.at(TestGame.level(), seat);
        DyeColor colour = kingdom != null && kingdom.isVillager() ? kingdom.main() : DyeColor.RED;
        assertEquals(colour, lower.getValue(ThroneBlock.COLOR));
        assertEquals(colour, upper.getValue(ThroneBlock.COLOR));
        // Only a king within 3 blocks of the seat is taken, the one placed on it.
        KingEntity king = TestGame.near(KingEntity.class, seat, 3).get(0);
        assertEquals(seat, king.getThrone());
        assertEquals(KingEntity.Court.SEATED, king.getCourt());

        // The player breaks the back: the seat goes with it, and the seat alone drops the one
        // throne (nothing in creative).
        TestGame.GAME.player.gameMode.destroyBlock(seat.above());
        // One tick lets the removal of the lower half take effect before the blocks are read.
        TestGame.run("tick 1");
        assertTrue(TestGame.level().getBlockState(seat).isAir());
        assertTrue(TestGame.level().getBlockState(seat.above()).isAir());
        // Counts dropped item entities, so a survival break must leave exactly one throne and not
        // one per half.
        assertEquals(TestGame.GAME.player.isCreative() ? 0 : 1, count(seat, ModItems.THRONE.get()));
    }

    @Test
    void aKingWalksToHisThroneSitsByDayAndStandsAtNight() {
        BlockPos site = TestGame.freshSite();
        // The throne is placed and its king cleared, leaving the seat empty for the next king to
        // find.
        TestGame.run("/time set day", "/sundered_realms king throne", "/sundered_realms king clear");
        BlockPos seat = site.offset(0, 0, 3);
        // Spawned four blocks to the side of the throne, he finds it and walks up to its front.
        TestGame.GAME.player.teleportTo(site.getX() + 4.5, site.getY(), site.getZ() + 0.5);
        // 200 ticks, ten seconds, for the walk to the throne and the sit.
        TestGame.run("/sundered_realms king spawn", "tick 200");
        KingEntity king = TestGame.near(KingEntity.class, seat, 8).get(0);
        assertEquals(seat, king.getThrone());
        assertEquals(KingEntity.Court.SEATED, king.getCourt());
        // The king's position must be within 0.05 blocks of KingEntity.seatPos for the seat.
        assertTrue(king.position().distanceTo(KingEntity.seatPos(seat)) < 0.05, "sits at " + king.position());
        // Sixty ticks of night must be enough for the king to rise.
        TestGame.run("/time set night", "tick 60");
        assertEquals(KingEntity.Court.STANDING, king.getCourt());
        TestGame.run("/time set day", "tick 100");
        assertEquals(KingEntity.Court.SEATED, king.getCourt());
    }

    @Test
    void aDeadKingDropsTheCrownAndTheSceptre() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms king spawn");
        KingEntity king = TestGame.near(KingEntity.class, site, 8).get(0);
        // The spot is kept before the kill, as the dead king cannot be asked where he fell.
        BlockPos at = king.blockPosition();
        king.hurt(TestGame.level().damageSources().genericKill(), 1000.0F);
        // With CROWN_LANDS_AT at N, the crown is still absent at tick N - 2 and present by N + 3,
        // so it lands within that five-tick window.
        TestGame.run("tick " + (KingEntity.CROWN_LANDS_AT - 2));
        assertEquals(0, count(at, ModItems.CROWN.get()));
        TestGame.run("tick 5");
        assertEquals(1, count(at, ModItems.CROWN.get()));
        assertEquals(1, count(at, ModItems.ROYAL_SCEPTER.get()));
    }

    private static long count(BlockPos at, Item item) {
        // Counts item entities within 4 blocks whose stack is of the item, not the total stack
        // size.
        return TestGame.near(ItemEntity.class, at, 4).stream().filter(drop -> drop.getItem().is(item)).count();
    }

    /** Whether the player read this message of the mod's commands (a key, without language files). */
    private static boolean told(String said, String key) {
        // Whole lines are compared, so a key that only begins another key does not match.
        return said.lines().anyMatch(("commands.sundered_realms." + key)::equals);
    }
}
