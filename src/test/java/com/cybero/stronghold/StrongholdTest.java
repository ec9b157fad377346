/*
 * Exercises the stronghold command (capture, fast, break) and what a captured stronghold does over
 * ticks. The stronghold's state is read back through stateAt, which finds the nearest settlement
 * within 160 blocks and takes the tag it saves. The tests then read that tag's Center, Rift,
 * Leader, Garrison, Converted, Total, Fast, Ruined and door fields. garrison turns the saved UUIDs
 * back into the living entities, and barShown checks whether the player sees the stronghold's boss
 * bar. Time passes through "tick N" commands, and convertedAfterTenSeconds also moves the game
 * clock forward between two ticks.
 */
package com.cybero.stronghold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.CybeRo;
import com.cybero.TestGame;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.entity.nether.PiglinChieftainEntity;
import com.cybero.entity.nether.PiglinWarlordEntity;
import com.cybero.world.Settlement;
import com.cybero.world.SettlementManager;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Piglin strongholds: capture, fast, break, and the garrison's rebuild and reinforcements over ticks. */
class StrongholdTest {
    /**
     * The mod's supply loot table, matched against chest loot tables in the last test.
     */
    private static final ResourceKey<LootTable> SUPPLIES = ResourceKey.create(Registries.LOOT_TABLE,
            CybeRo.id("chests/stronghold_supplies"));

    @Test
    void captureRaisesAChieftainsStrongholdOutOfAnOpenRift() {
        BlockPos site = TestGame.freshSite();
        BlockPos bell = site.offset(5, 0, 3);
        set(bell, Blocks.BELL.defaultBlockState());
        // Captures under a chieftain, then gives the stronghold 20 ticks before its state is read.
        String out = TestGame.run("/sundered_realms stronghold capture chieftain", "tick 20");
        assertTrue(out.contains("commands.sundered_realms.stronghold.captured"), out);
        CompoundTag state = stateAt(site);
        // The bell five east and three south becomes the centre, rather than the player's spot;
        // orElseThrow fails the test if no centre was saved.
        assertEquals(bell, NbtUtils.readBlockPos(state, "Center").orElseThrow());
        // The saved rift UUID is resolved in the level; the cast assumes it names the rift.
        NetherRiftEntity rift = (NetherRiftEntity) level().getEntity(state.getUUID("Rift"));
        assertEquals(NetherRiftEntity.Size.SMALL, rift.getRiftSize());
        assertTrue(rift.isOpen());
        assertInstanceOf(PiglinChieftainEntity.class, level().getEntity(state.getUUID("Leader")));
        // Six in the garrison, every fourth a brute, all invaders out of the rift.
        List<Entity> garrison = garrison(state);
        assertEquals(6, garrison.size());
        assertEquals(1, garrison.stream().filter(PiglinBrute.class::isInstance).count());
        // Vanilla's PiglinBrute does not extend Piglin, so the two counts do not overlap: one
        // brute and five piglins make the six.
        assertEquals(5, garrison.stream().filter(Piglin.class::isInstance).count());
        assertTrue(garrison.stream().allMatch(NetherInvaders::isInvaderSide));
        assertTrue(barShown(), "the player near the stronghold sees its bar");
        // Farther than 96 blocks the bar is gone.
        TestGame.GAME.player.teleportTo(bell.getX() + 100.5, bell.getY(), bell.getZ() + 0.5);
        // Twenty ticks after the teleport let the bar's viewers be updated.
        TestGame.run("tick 20");
        assertFalse(barShown());
    }

    @Test
    void captureWarlordOpensAGreatRiftWithTenInTheGarrison() {
        BlockPos site = TestGame.freshSite();
        String out = TestGame.run("/sundered_realms stronghold capture warlord", "tick 1");
        assertTrue(out.contains("commands.sundered_realms.stronghold.captured"), out);
        CompoundTag state = stateAt(site);
        // Without a bell the player's own spot is the centre.
        assertEquals(site, NbtUtils.readBlockPos(state, "Center").orElseThrow());
        assertEquals(NetherRiftEntity.Size.GREAT, ((NetherRiftEntity) level().getEntity(state.getUUID("Rift"))).getRiftSize());
        assertInstanceOf(PiglinWarlordEntity.class, level().getEntity(state.getUUID("Leader")));
        List<Entity> garrison = garrison(state);
        assertEquals(10, garrison.size());
        // With every fourth member a brute, ten members give two brutes (the fourth and eighth),
        // as six gave one.
        assertEquals(2, garrison.stream().filter(PiglinBrute.class::isInstance).count());
    }

    @Test
    void captureWithoutRoomForTheRiftAnswersNoRoom() {
        BlockPos site = TestGame.freshSite();
        // Water over all the ground the rift could stand on.
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                set(site.offset(x, -1, z), Blocks.WATER.defaultBlockState());
            }
        }
        String out = TestGame.run("/sundered_realms stronghold capture");
        // The refusal reuses the incursion key.
        assertTrue(out.contains("commands.sundered_realms.incursion.no_room"), out);
        // No settlement within 160 blocks means nothing was recorded.
        assertTrue(SettlementManager.get(level()).nearest(site, 160, false).isEmpty());
        assertTrue(TestGame.near(NetherRiftEntity.class, site, 64).isEmpty());
    }

    @Test
    void fastTogglesATwentyfoldRebuild() {
        BlockPos site = TestGame.freshSite();
        set(site.offset(3, 0, 3), Blocks.BELL.defaultBlockState());
        // A 10 by 4 by 3 block of planks (120 blocks), from x -6 to 3, y 0 to 3 and z 6 to 8,
        // gives the garrison plenty to convert.
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 3; z++) {
                    set(site.offset(-6 + x, y, 6 + z), Blocks.OAK_PLANKS.defaultBlockState());
                }
            }
        }
        TestGame.run("/sundered_realms stronghold capture", "tick 1");
        // Ten seconds pass between two ticks: the work owed for them is done at the site's pace.
        int plain = convertedAfterTenSeconds(site);
        // At the plain pace, ten seconds convert between 1 and 11 blocks.
        assertTrue(plain > 0 && plain <= 11, plain + " converted");
        assertTrue(TestGame.run("/sundered_realms stronghold fast").contains("commands.sundered_realms.stronghold.fast"));
        assertTrue(stateAt(site).getBoolean("Fast"));
        int fast = convertedAfterTenSeconds(site);
        // At least 56 blocks in the same ten seconds, more than five times the plain upper bound
        // of 11.
        assertTrue(fast > 11 * 5, fast + " converted");
        // Running fast again turns it off.
        TestGame.run("/sundered_realms stronghold fast");
        assertFalse(stateAt(site).getBoolean("Fast"));
    }

    /** Blocks the site converts for ten seconds that pass between two of its ticks. */
    private static int convertedAfterTenSeconds(BlockPos site) {
        // Reads the running count of converted blocks before the jump.
        int before = stateAt(site).getInt("Converted");
        // Moves the clock 200 ticks, ten seconds, ahead without ticking anything, so the next tick
        // sees the whole gap at once.
        level().getLevelData().setGameTime(level().getGameTime() + 200);
        TestGame.run("tick 1");
        return stateAt(site).getInt("Converted") - before;
    }

    @Test
    void breakCollapsesTheRiftTakesTheBarAndTellsThePlayer() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms stronghold capture", "tick 20");
        // Saved before the break, so the rift's and garrison's UUIDs stay readable afterwards.
        CompoundTag before = stateAt(site);
        assertTrue(barShown());
        String out = TestGame.run("/sundered_realms stronghold break", "tick 1");
        // The command's own reply to the player.
        assertTrue(out.contains("commands.sundered_realms.stronghold.broken"), out);
        // Besides the reply, the break is announced in chat.
        assertTrue(out.contains("[chat] event.sundered_realms.stronghold.broken"), out);
        assertTrue(stateAt(site).getBoolean("Ruined"));
        NetherRiftEntity rift = (NetherRiftEntity) level().getEntity(before.getUUID("Rift"));
        assertEquals(NetherRiftEntity.State.COLLAPSING, rift.getState());
        assertFalse(barShown());
        // The garrison stays where it is.
        assertEquals(6, garrison(before).size());
        // A ruined stronghold is no longer one to break or speed up.
        assertTrue(TestGame.run("/sundered_realms stronghold break").contains("commands.sundered_realms.stronghold.none"));
        assertTrue(TestGame.run("/sundered_realms stronghold fast").contains("commands.sundered_realms.stronghold.none"));
    }

    @Test
    void theGarrisonRebuildsTheVillageInTheNetherStyleOnlyWithMobGriefing() {
        BlockPos site = TestGame.freshSite();
        BlockPos bell = site.offset(3, 0, 3);
        set(bell, Blocks.BELL.defaultBlockState());
        // Two columns east of the bell: a log under planks two blocks out, and cobblestone under
        // stone bricks three blocks out.
        BlockPos log = bell.offset(2, 0, 0);
        BlockPos planks = bell.offset(2, 1, 0);
        BlockPos cobble = bell.offset(3, 0, 0);
        BlockPos bricks = bell.offset(3, 1, 0);
        set(log, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        set(planks, Blocks.OAK_PLANKS.defaultBlockState());
        set(cobble, Blocks.COBBLESTONE.defaultBlockState());
        set(bricks, Blocks.STONE_BRICKS.defaultBlockState());
        // The rule is fetched once so it can be set off now and back on in the finally block.
        GameRules.BooleanValue griefing = level().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        griefing.set(false, TestGame.GAME.server);
        // The finally block turns mobGriefing back on even if an assertion fails, so later tests
        // run with it on.
        try {
            TestGame.run("/sundered_realms stronghold capture", "tick 60");
            assertTrue(level().getBlockState(planks).is(Blocks.OAK_PLANKS), "no rebuild without mobGriefing");
            assertEquals(0, stateAt(site).getInt("Converted"));
        } finally {
            griefing.set(true, TestGame.GAME.server);
        }
        // A hundred ticks with griefing allowed, and their output is kept for the boss bar line.
        String out = TestGame.run("tick 100");
        assertEquals(Blocks.CRIMSON_STEM.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
                level().getBlockState(log));
        assertTrue(level().getBlockState(planks).is(Blocks.CRIMSON_PLANKS));
        // One cobblestone in sixteen shows the garrison's gold.
        BlockState stone = level().getBlockState(cobble);
        assertTrue(stone.is(Blocks.BLACKSTONE) || stone.is(Blocks.GILDED_BLACKSTONE), stone.toString());
        assertTrue(level().getBlockState(bricks).is(Blocks.POLISHED_BLACKSTONE_BRICKS));
        // The grass of a player's own village stays, and is not counted.
        assertTrue(level().getBlockState(bell.offset(2, -1, 0)).is(Blocks.GRASS_BLOCK));
        // Total counts four, the number of placed blocks that changed.
        assertEquals(4, stateAt(site).getInt("Total"));
        // The boss bar shows the rebuild as complete.
        assertTrue(out.contains("[boss bar] event.sundered_realms.stronghold 100%"), out);
    }

    @Test
    void workersSwapFarmAnimalsForHoglinsThatCannotBeHunted() {
        BlockPos site = TestGame.freshSite();
        // Ten planks in a row eight blocks south give the garrison work to do.
        for (int x = 0; x < 10; x++) {
            set(site.offset(x, 0, 8), Blocks.OAK_PLANKS.defaultBlockState());
        }
        TestGame.run("/sundered_realms stronghold capture", "tick 1");
        // A cow beside a piglin of the garrison while there is work to do.
        Entity worker = garrison(stateAt(site)).stream().filter(e -> e.getType() == EntityType.PIGLIN).findFirst().orElseThrow();
        Cow cow = EntityType.COW.create(level());
        // One block east of the worker.
        cow.moveTo(worker.getX() + 1.0, worker.getY(), worker.getZ());
        level().addFreshEntity(cow);
        TestGame.run("tick 20");
        assertTrue(cow.isRemoved());
        // Exactly one hoglin within 64 blocks: the one swapped in for the cow.
        List<Hoglin> hoglins = TestGame.near(Hoglin.class, site, 64);
        assertEquals(1, hoglins.size());
        assertFalse(hoglins.get(0).canBeHunted());
        assertTrue(NetherInvaders.isInvaderSide(hoglins.get(0)));
    }

    @Test
    void reinforcementsComeOutOfTheRiftEveryTwoMinutes() {
        BlockPos site = TestGame.freshSite();
        // 2300 ticks is short of two minutes (2400 ticks), so no reinforcements yet.
        TestGame.run("/sundered_realms stronghold capture", "tick 2300");
        assertEquals(6, garrison(stateAt(site)).size());
        // 105 more ticks bring the total to 2405, just past two minutes.
        TestGame.run("tick 105");
        CompoundTag state = stateAt(site);
        List<Entity> garrison = garrison(state);
        // A hoglin rider brings its piglin along.
        assertTrue(garrison.size() == 7 || garrison.size() == 8, garrison.size() + " in the garrison");
        Vec3 door = new Vec3(state.getDouble("DoorX"), state.getDouble("DoorY"), state.getDouble("DoorZ"));
        // The seventh entry is the first newcomer, which is expected within 4 blocks of the saved
        // door.
        assertTrue(garrison.get(6).distanceToSqr(door) < 4 * 4, garrison.get(6).position() + " " + door);
    }

    @Test
    void theStrongholdBreaksWhenItsLeaderDiesOrGoesMissing() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms stronghold capture", "tick 20");
        CompoundTag state = stateAt(site);
        // A kill blow dealt by the player.
        level().getEntity(state.getUUID("Leader")).hurt(level().damageSources().playerAttack(TestGame.GAME.player), 1000.0F);
        String out = TestGame.run("tick 20");
        assertTrue(out.contains("[chat] event.sundered_realms.stronghold.broken"), out);
        assertTrue(stateAt(site).getBoolean("Ruined"));
        assertEquals(NetherRiftEntity.State.COLLAPSING,
                ((NetherRiftEntity) level().getEntity(state.getUUID("Rift"))).getState());

        // A leader that is only missing counts as gone once the load grace of 100 ticks is over.
        BlockPos other = TestGame.freshSite();
        TestGame.run("/sundered_realms stronghold capture", "tick 20");
        // discard removes the leader without a death.
        level().getEntity(stateAt(other).getUUID("Leader")).discard();
        // Forty ticks after the discard the stronghold still stands.
        TestGame.run("tick 40");
        assertFalse(stateAt(other).getBoolean("Ruined"));
        // With 60 more, 100 ticks since the discard, it counts as ruined.
        TestGame.run("tick 60");
        assertTrue(stateAt(other).getBoolean("Ruined"));
    }

    @Test
    void strayingGarrisonMembersAreWalkedHome() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms stronghold capture", "tick 1");
        Entity stray = garrison(stateAt(site)).get(0);
        // Sends one member 70 blocks east of the site.
        stray.teleportTo(site.getX() + 70.5, site.getY(), site.getZ() + 0.5);
        TestGame.run("tick 300");
        // After 300 ticks (15 seconds) it must be back within 50 blocks of the site's centre.
        assertTrue(stray.distanceToSqr(site.getCenter()) < 50 * 50, stray.position().toString());
    }

    @Test
    void captureStocksUpToThreeEmptyChestsWithSupplies() {
        BlockPos site = TestGame.freshSite();
        // Five chests two blocks apart along x, at 0, 2, 4, 6 and 8, so no two touch.
        List<BlockPos> chests = IntStream.range(0, 5).mapToObj(i -> site.offset(2 * i, 0, 5)).toList();
        chests.forEach(pos -> set(pos, Blocks.CHEST.defaultBlockState()));
        ChestBlockEntity full = (ChestBlockEntity) level().getBlockEntity(chests.get(0));
        // The first chest holds a gold ingot and so is not empty.
        full.setItem(0, new ItemStack(Items.GOLD_INGOT));
        TestGame.run("/sundered_realms stronghold capture");
        // getLootTable is null for a chest with no table set.
        List<ResourceKey<LootTable>> tables = chests.stream()
                .map(pos -> ((ChestBlockEntity) level().getBlockEntity(pos)).getLootTable()).toList();
        assertNull(tables.get(0), "a chest that holds something is left alone");
        // Of the four empty chests, only three get supplies.
        assertEquals(3, tables.stream().filter(SUPPLIES::equals).count());
    }

    private static ServerLevel level() {
        return TestGame.level();
    }

    private static void set(BlockPos pos, BlockState state) {
        // UPDATE_ALL notifies neighbours and clients.
        level().setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** What the stronghold at a site holds, as it saves it. */
    private static CompoundTag stateAt(BlockPos site) {
        // orElseThrow fails the test when no settlement lies within 160 blocks.
        Settlement settlement = SettlementManager.get(level()).nearest(site, 160, false).orElseThrow();
        return settlement.save();
    }

    /** The living members of a stronghold's garrison. */
    private static List<Entity> garrison(CompoundTag state) {
        // Each entry is an int array encoding one UUID. Members that are not loaded (null) or are
        // dead are dropped.
        return state.getList("Garrison", Tag.TAG_INT_ARRAY).stream()
                .map(id -> level().getEntity(NbtUtils.loadUUID(id)))
                .filter(e -> e != null && e.isAlive()).toList();
    }

    private static boolean barShown() {
        // The bar's name is the untranslated key.
        return ServerBossEvent.visibleTo(TestGame.GAME.player).stream()
                .anyMatch(bar -> bar.getName().getString().equals("event.sundered_realms.stronghold"));
    }
}
