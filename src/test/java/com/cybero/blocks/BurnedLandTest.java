package com.cybero.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.block.AshLayerBlock;
import com.cybero.block.AshenLeavesBlock;
import com.cybero.block.CharredLogBlock;
import com.cybero.block.DragonfireBlock;
import com.cybero.block.ScorchedEarthBlock;
import com.cybero.entity.dragon.DragonFire;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModDamageTypes;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The dragon's burned land: dragonfire, scorched earth, charred logs and ashen leaves as the level ticks them. */
class BurnedLandTest {

    @Test
    void scorchLaysDragonfireThatAgesAndBurnsOutIntoAsh() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        // Centred on the ground block under the site.
        DragonFire.scorch(level, Vec3.atCenterOf(site.below()), 2.0, level.getRandom(), false);
        // The scorch picks its own spots, so the fire is searched for rather than expected at the
        // site.
        BlockPos fire = firstDragonfireNear(level, site);
        assertEquals(ModBlocks.SCORCHED_EARTH.get(), level.getBlockState(fire.below()).getBlock());
        TestGame.run("tick 80");
        // One scheduled step at most 75 ticks after it was laid.
        assertTrue(level.getBlockState(fire).getValue(DragonfireBlock.AGE) >= 1);
        // Jumps the fire to age 15 instead of waiting for it to age, then allows 100 ticks for it
        // to turn to ash.
        level.setBlock(fire, level.getBlockState(fire).setValue(DragonfireBlock.AGE, 15), Block.UPDATE_ALL);
        TestGame.run("tick 100");
        assertTrue(level.getBlockState(fire).is(ModBlocks.ASH.get()), level.getBlockState(fire).toString());
    }

    @Test
    void dragonfireSpreadsFireBurnsWithItsOwnDamageAndGivesWayWithoutSupport() {
        BlockPos site = TestGame.freshSite().offset(4, 0, 0);
        ServerLevel level = TestGame.level();
        // On a planks floor with planks over it, every free side of the fire touches something that burns.
        for (BlockPos floor : BlockPos.betweenClosed(site.offset(-1, -1, -1), site.offset(1, -1, 1))) {
            level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(site.above(2), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(site, DragonfireBlock.of(false), Block.UPDATE_ALL);
        // Spreading is random, so this ticks one at a time, up to 400 ticks, until plain fire
        // stands on any of the six sides.
        assertTrue(waitFor(400, () -> Direction.stream().anyMatch(d -> level.getBlockState(site.relative(d)).is(Blocks.FIRE))));

        // Six blocks east, clear of the plank floor, which reaches only one block from the site.
        BlockPos stone = site.offset(6, 0, 0);
        level.setBlock(stone.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stone, DragonfireBlock.of(true), Block.UPDATE_ALL);
        Pig pig = EntityType.PIG.create(level);
        pig.moveTo(stone.getX() + 0.5, stone.getY(), stone.getZ() + 0.5);
        level.addFreshEntity(pig);
        // Two ticks let the fire touch the pig.
        TestGame.run("tick 2");
        // No damage at all leaves the source null, so that is checked first.
        assertTrue(pig.getLastDamageSource() != null && pig.getLastDamageSource().is(ModDamageTypes.DRAGON_FIRE));
        assertTrue(pig.isOnFire());
        // Removed so it neither dies in the fire nor stays in the world.
        pig.discard();
        // Without its support the fire goes out at once, and leaves no ash.
        level.setBlock(stone.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Checked with no tick in between: the fire must go out within the update that removed its
        // support.
        assertTrue(level.getBlockState(stone).isAir());
        // Nor does it burn in water.
        level.setBlock(stone.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stone, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(DragonfireBlock.canBurnAt(level, stone));
    }

    @Test
    void hotScorchedEarthCoolsOnRandomTicksAndTurnsBackToDirt() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        BlockState hot = ModBlocks.SCORCHED_EARTH.get().defaultBlockState().setValue(ScorchedEarthBlock.HOT, true);
        level.setBlock(site.below(), hot, Block.UPDATE_ALL);
        // 4096 gives about one random tick a game tick, and randomTicksUntil allows 1200 ticks in
        // all.
        assertTrue(randomTicksUntil(4096, () -> level.getBlockState(site.below()).is(Blocks.DIRT)));
        // Step by step: hot earth first cools, and only cool earth turns to dirt.
        level.setBlock(site, hot, Block.UPDATE_ALL);
        // Each call stops at the first change, so these two lines see each step on its own.
        assertEquals(hot.setValue(ScorchedEarthBlock.HOT, false), nextRandomTickChange(level, site));
        assertEquals(Blocks.DIRT.defaultBlockState(), nextRandomTickChange(level, site));
    }

    @Test
    void burningCharredLogBurnsDownStageByStageAndStops() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        BlockState burning = CharredLogBlock.burning(ModBlocks.CHARRED_LOG.get(), Direction.Axis.X);
        level.setBlock(site, burning, Block.UPDATE_ALL);
        assertTrue(randomTicksUntil(4096, () -> level.getBlockState(site).getValue(CharredLogBlock.STAGE) == CharredLogBlock.Stage.CHARRED));
        assertEquals(Direction.Axis.X, level.getBlockState(site).getValue(CharredLogBlock.AXIS));
        // Charred is the last stage: it takes no further random ticks, so it stays as it is.
        assertFalse(level.getBlockState(site).isRandomlyTicking());
        // One stage a step: burning, smoldering, charred.
        level.setBlock(site, burning, Block.UPDATE_ALL);
        assertEquals(CharredLogBlock.Stage.SMOLDERING, nextRandomTickChange(level, site).getValue(CharredLogBlock.STAGE));
        assertEquals(CharredLogBlock.Stage.CHARRED, nextRandomTickChange(level, site).getValue(CharredLogBlock.STAGE));
    }

    @Test
    void ashenLeavesFallAsAshOnTheirScheduledTick() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        BlockPos leaves = site.above(4);
        level.setBlock(leaves, ModBlocks.ASHEN_LEAVES.get().defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(level.getBlockState(leaves).getValue(AshenLeavesBlock.SMOLDERING));
        // Random ticks are off, so only the scheduled tick (40 to 250 ticks on) can bring them down.
        withRandomTickSpeed(0, () -> TestGame.run("tick 251"));
        assertTrue(level.getBlockState(leaves).isAir());
        // The ash lands at the site, four blocks below the leaves, as one layer.
        assertEquals(1, level.getBlockState(site).getValue(AshLayerBlock.LAYERS));
    }

    private static BlockPos firstDragonfireNear(ServerLevel level, BlockPos site) {
        for (BlockPos pos : BlockPos.betweenClosed(site.offset(-3, -1, -3), site.offset(3, 1, 3))) {
            if (level.getBlockState(pos).is(ModBlocks.DRAGONFIRE.get())) {
                // betweenClosed reuses one mutable position, so a copy is returned.
                return pos.immutable();
            }
        }
        // Fails the test here, rather than returning null to the caller.
        throw new AssertionError("the scorch laid no dragonfire");
    }

    /** Gives the block random ticks, with the level's random, until it changes, and returns what it became. */
    private static BlockState nextRandomTickChange(ServerLevel level, BlockPos pos) {
        BlockState before = level.getBlockState(pos);
        // Block states are shared instances, so == sees any change. The cap of 10000 keeps a block
        // that never changes from hanging the test; the unchanged state is then returned.
        for (int i = 0; i < 10000 && level.getBlockState(pos) == before; i++) {
            before.randomTick(level, pos, level.getRandom());
        }
        return level.getBlockState(pos);
    }

    /** Ticks the game one tick at a time until the condition holds, for at most the given ticks. */
    private static boolean waitFor(int ticks, BooleanSupplier done) {
        for (int t = 0; t < ticks && !done.getAsBoolean(); t++) {
            TestGame.run("tick 1");
        }
        // Checked once more after the last tick, so a condition met on the final tick still
        // counts.
        return done.getAsBoolean();
    }

    /**
     * Ticks with randomTickSpeed raised to the given speed (4096 gives a block about one random tick
     * each game tick) until the condition holds.
     */
    private static boolean randomTicksUntil(int speed, BooleanSupplier done) {
        // A one-element array, because the lambda may only capture effectively final locals.
        boolean[] result = new boolean[1];
        withRandomTickSpeed(speed, () -> result[0] = waitFor(1200, done));
        return result[0];
    }

    private static void withRandomTickSpeed(int speed, Runnable run) {
        GameRules.IntegerValue rule = TestGame.level().getGameRules().getRule(GameRules.RULE_RANDOMTICKING);
        // Saved and restored in finally, so later tests tick at the world's own speed.
        int before = rule.get();
        rule.set(speed, TestGame.GAME.server);
        try {
            run.run();
        } finally {
            rule.set(before, TestGame.GAME.server);
        }
    }
}
