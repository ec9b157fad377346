package com.cybero.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.cybero.TestGame;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.village.PrisonerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A summoned prisoner in a cell: its acts, its chain and its release. */
class PrisonerTest {

    @Test
    void prisonerActsInItsCellFacingTheBars() {
        BlockPos site = TestGame.freshSite();
        BlockPos cell = site.offset(6, 0, 0);
        bars(cell);
        PrisonerEntity prisoner = summon(cell);
        // The bars stand two blocks north of the cell's middle, so the prisoner faces north.
        assertEquals(Direction.NORTH, prisoner.front());
        // Its first act is never the sitting it starts in; it walks to a spot for it and acts there.
        Set<PrisonerEntity.Act> seen = new HashSet<>();
        // One sample every 5 ticks over 300 ticks. A short act that starts and ends between two
        // samples is not seen.
        for (int t = 0; t < 300; t += 5) {
            TestGame.GAME.tick(5);
            seen.add(prisoner.act());
        }
        // An act counts only if it is neither SIT nor WALK and belongs to the prisoner's own list
        // of acts.
        assertTrue(seen.stream().anyMatch(act -> act != PrisonerEntity.Act.SIT && act != PrisonerEntity.Act.WALK
                && prisoner.acts().contains(act)), seen.toString());
        assertTrue(prisoner.isAlive());
        // Still in its cell, and never far from its middle.
        assertTrue(prisoner.blockPosition().closerThan(cell, 2.5), prisoner.blockPosition().toString());
    }

    @Test
    void aBrokenChainUnchainsAndAMissingBarFreesAPiglinInvader() {
        BlockPos site = TestGame.freshSite();
        BlockPos cell = site.offset(6, 0, 0);
        bars(cell);
        PrisonerEntity prisoner = summon(cell);
        prisoner.setKind(PrisonerEntity.Kind.PIGLIN);
        // The chain hangs from a post in the middle of the cell, three links high.
        BlockPos post = cell;
        for (int up = 0; up <= 2; up++) {
            TestGame.level().setBlockAndUpdate(post.above(up), Blocks.CHAIN.defaultBlockState());
        }
        prisoner.chainTo(post);
        TestGame.GAME.tick(20);
        assertTrue(prisoner.chain().isPresent());
        // A chained piglin prisoner has exactly these three acts, in this order.
        assertEquals(List.of(PrisonerEntity.Act.STRAIN, PrisonerEntity.Act.SLUMP, PrisonerEntity.Act.SIT), prisoner.acts());
        assertTrue(prisoner.holds(post.above(2)));

        // A broken link unchains it, but the bars still hold it.
        TestGame.level().setBlockAndUpdate(post.above(1), Blocks.AIR.defaultBlockState());
        TestGame.GAME.tick(10);
        assertFalse(prisoner.chain().isPresent());
        assertTrue(prisoner.isAlive());

        // A missing bar sets it free, as the piglin it was, an invader marked as freed.
        TestGame.level().setBlockAndUpdate(cell.north(2).above(), Blocks.AIR.defaultBlockState());
        TestGame.GAME.tick(10);
        assertTrue(prisoner.isRemoved());
        List<Piglin> freed = TestGame.near(Piglin.class, cell, 3);
        assertEquals(1, freed.size());
        assertTrue(freed.get(0).getPersistentData().getBoolean("sundered_realms:freed"));
        assertTrue(NetherInvaders.isInvaderSide(freed.get(0)));
    }

    /** A wall of iron bars, three wide and three high, two blocks north of the cell's middle. */
    private static void bars(BlockPos cell) {
        // Nine bars in all: x from -1 to 1 and heights 0 to 2, in the plane two north of the cell.
        for (int across = -1; across <= 1; across++) {
            for (int up = 0; up <= 2; up++) {
                TestGame.level().setBlockAndUpdate(cell.north(2).east(across).above(up), Blocks.IRON_BARS.defaultBlockState());
            }
        }
    }

    private static PrisonerEntity summon(BlockPos at) {
        TestGame.run("/summon sundered_realms:prisoner " + (at.getX() + 0.5) + " " + at.getY() + " " + (at.getZ() + 0.5));
        // Throws if no prisoner stands within 2 blocks of the spot.
        return TestGame.near(PrisonerEntity.class, at, 2).get(0);
    }
}
