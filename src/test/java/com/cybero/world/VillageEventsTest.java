/*
 * Drives the test game through village events with commands, ticks and direct level edits, then
 * checks the resulting blocks, entities and drawn GUI text. Each test starts at
 * TestGame.freshSite() and works near it. recordVillage makes a village by registering a structure
 * start of one path piece through VillagePlacer.record. skipToRoll moves game time so that the
 * next tick falls on a multiple of 200, where the tests expect the rolls and checks to happen, and
 * stay teleports the player and then ticks. shown waits real time for the client's title animation
 * before it reads the last frame. Config changes are put back in finally blocks, and the
 * replacement test clears the guards, builders and villager it spawned.
 */
package com.cybero.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.CybeRo;
import com.cybero.TestGame;
import com.cybero.config.ServerConfig;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.registry.ModAttachments;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.TownGroundPiece;
import com.cybero.world.village.VillagePathPiece;
import com.cybero.world.village.VillagePlacer;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import org.junit.jupiter.api.Test;

/** Village life on level and player ticks: natural incursions, replacements, kingdom titles, town trees. */
class VillageEventsTest {

    @Test
    void aRiftOpensByItselfAtDuskNearARichVillage() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        BlockPos bell = site.offset(6, 0, 6);
        level.setBlock(bell, Blocks.BELL.defaultBlockState(), 3);
        // Sixty-four ingots and more make the richest village, whose every roll is kept.
        for (int i = 0; i < 8; i++) level.setBlock(bell.offset(i - 4, 0, 3), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        // The current values are saved so that the finally block can restore them for the tests
        // that run later.
        double spared = ServerConfig.INCURSION_SPARED_VILLAGES.get();
        double nights = ServerConfig.INCURSION_NIGHTS.get();
        // These three settings are changed only for this test, so the rolls below can open a rift
        // here; each of them is reset in finally.
        ServerConfig.INCURSIONS_NEED_NETHER.set(false);
        ServerConfig.INCURSION_SPARED_VILLAGES.set(0.0);
        ServerConfig.INCURSION_NIGHTS.set(1.0);
        try {
            TestGame.run("/time set noon");
            // By day nothing opens.
            for (int roll = 0; roll < 20; roll++) skipToRoll(level);
            // Twenty rolls at noon, each one a jump to the next 200-tick boundary, must leave no
            // rift within 128 blocks of the bell.
            assertTrue(IncursionManager.get(level).nearest(bell, 128).isEmpty());
            // At dusk each roll opens one about one time in ten.
            for (int roll = 0; roll < 80 && IncursionManager.get(level).nearest(bell, 128).isEmpty(); roll++) {
                level.setDayTime(NaturalIncursions.DUSK + 100);
                skipToRoll(level);
            }
            assertTrue(IncursionManager.get(level).nearest(bell, 128).isPresent());
        } finally {
            // Runs even when an assertion fails, so the next tests do not start at dusk or beside
            // an open rift.
            TestGame.run("/sundered_realms incursion stop", "/time set day");
            ServerConfig.INCURSIONS_NEED_NETHER.set(true);
            ServerConfig.INCURSION_SPARED_VILLAGES.set(spared);
            ServerConfig.INCURSION_NIGHTS.set(nights);
        }
    }

    @Test
    void aDeadGuardOrBuilderIsReplacedADayLaterWhileVillagersLive() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        BlockPos bell = site.offset(0, 0, 5);
        level.setBlock(bell, Blocks.BELL.defaultBlockState(), 3);
        // The bell is first recorded as a village of the mod, and then one live villager is placed
        // 3.5 blocks north of it, because replacement needs living villagers.
        recordVillage(level, bell);
        Villager villager = EntityType.VILLAGER.create(level);
        villager.moveTo(bell.getX() + 0.5, bell.getY(), bell.getZ() - 3.5);
        level.addFreshEntity(villager);
        // Three guards are spawned, and the filter below picks the one with neither a shield nor a
        // crossbow, so the test can see that this same kind returns.
        TestGame.run("/sundered_realms guards spawn 3", "/sundered_realms builders spawn");
        GuardEntity sword = TestGame.near(GuardEntity.class, bell, 12).stream()
                .filter(g -> !g.hasShield() && !g.hasCrossbow()).findFirst().orElseThrow();
        sword.kill();
        TestGame.near(BuilderEntity.class, bell, 12).forEach(BuilderEntity::kill);
        // One tick lets the killed mobs leave the level before the count: two guards and no
        // builder remain.
        TestGame.run("tick 1");
        assertEquals(2, TestGame.near(GuardEntity.class, bell, 12).size());
        assertEquals(0, TestGame.near(BuilderEntity.class, bell, 12).size());

        // Not before the day is out; then at the next check, by the bell, of the missing kind.
        skipToRoll(level);
        // A check within the same day replaces nothing.
        assertEquals(2, TestGame.near(GuardEntity.class, bell, 12).size());
        // Moving game time a whole day ahead, 24000 ticks, makes the deaths old enough, so the
        // next check brings both kinds back.
        level.getLevelData().setGameTime(level.getGameTime() + 24000);
        skipToRoll(level);
        List<GuardEntity> guards = TestGame.near(GuardEntity.class, bell, 12);
        assertEquals(3, guards.size());
        // Exactly one sword guard again means the missing kind was replaced, not just any kind,
        // and each guard's home must be the bell.
        assertEquals(1, guards.stream().filter(g -> !g.hasShield() && !g.hasCrossbow()).count());
        guards.forEach(g -> assertEquals(bell, g.getHome()));
        assertEquals(1, TestGame.near(BuilderEntity.class, bell.offset(2, -1, 2), 2.5).size());
        // Removes everything this test spawned, so the later tests near other sites find none of
        // it.
        TestGame.run("/sundered_realms guards clear", "/sundered_realms builders clear");
        villager.discard();
    }

    @Test
    void thePlayerIsShownTheKingdomHeStaysInAndTheVillageHeEnters() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        // Two kingdoms of their own along the way north, each named on arrival.
        Kingdoms.Kingdom first = null;
        Kingdoms.Kingdom second = null;
        BlockPos firstAt = null;
        BlockPos secondAt = null;
        // Samples the kingdom every 500 blocks north, from 800 to 30000 blocks out, skipping
        // kingdoms that are not villager kingdoms, until a second one with an id different from
        // the first appears.
        for (int dz = -800; dz >= -30000 && second == null; dz -= 500) {
            Kingdoms.Kingdom kingdom = Kingdoms.at(level, site.offset(0, 0, dz));
            if (!kingdom.isVillager()) continue;
            if (first == null) {
                first = kingdom;
                firstAt = site.offset(0, 0, dz);
            } else if (!kingdom.id().equals(first.id())) {
                second = kingdom;
                secondAt = site.offset(0, 0, dz);
            }
        }
        assertNotNull(second);
        // 70 ticks is 3.5 seconds at 20 ticks a second, longer than the three seconds a kingdom
        // needs, so the player counts as staying in the first kingdom before moving on.
        stay(firstAt, 70);
        // Less than three seconds in a new kingdom is not enough.
        stay(secondAt, 30);
        // After 30 ticks, 1.5 seconds, the second name is not drawn yet. The 40 more ticks below
        // make 70, which passes three seconds.
        assertFalse(shown(second.name()).contains(second.name()));
        TestGame.run("tick 40");
        assertTrue(shown(second.name()).contains(second.name()));

        // Entering a village shows its name at once.
        BlockPos square = secondAt.offset(100, 0, 0);
        StructureStart village = recordVillage(level, square);
        // Builds the expected name from the same inputs: the seed, the start's chunk coordinates,
        // and the style of the kingdom at the centre of the box.
        String name = Kingdoms.villageName(level.getSeed(), village.getChunkPos().x, village.getChunkPos().z,
                Kingdoms.at(level, village.getBoundingBox().getCenter()).style());
        // 25 ticks is less than the three seconds a kingdom title needs, so seeing the name here
        // shows that a village title does not wait.
        stay(square, 25);
        assertTrue(shown(name).contains(name));
    }

    @Test
    void loadedTownChunksAreClearedOfWildTreesOnce() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        // A town ground at fresh chunks: recording it loads them, which queues them for clearing.
        BlockPos middle = site.offset(400, -1, 0);
        // The ground piece spans 61 by 61 blocks, from 30 below to 30 above the middle on x and z,
        // at one height, one block under the site.
        StructureStart town = new StructureStart(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("town_half_timbered")), new ChunkPos(middle), 0, new PiecesContainer(List.<StructurePiece>of(
                        new TownGroundPiece(new BoundingBox(middle.getX() - 30, middle.getY(), middle.getZ() - 30,
                                middle.getX() + 30, middle.getY(), middle.getZ() + 30), middle.getY()))));
        VillagePlacer.record(level, town.getStructure(), town);
        // A five-log trunk in the middle and a one-log trunk 40 blocks east, beyond the 30-block
        // reach of the ground, separate the cleared chunks from the untouched ones.
        for (int y = 1; y <= 5; y++) level.setBlock(middle.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
        BlockPos outside = middle.offset(40, 0, 0);
        level.setBlock(outside.above(), Blocks.OAK_LOG.defaultBlockState(), 3);
        TestGame.run("tick 20");
        for (int y = 1; y <= 5; y++) assertTrue(level.getBlockState(middle.above(y)).isAir());
        assertTrue(level.getBlockState(outside.above()).is(Blocks.OAK_LOG));
        // The chunk's attachment records that it was cleared, and the second queueing below relies
        // on it.
        assertTrue(level.getChunkAt(middle).getData(ModAttachments.TOWN_TREES_CLEARED));

        // A cleared chunk is left alone when it is queued again.
        level.setBlock(middle.above(), Blocks.OAK_LOG.defaultBlockState(), 3);
        // Calls the load hook directly to queue the chunk again without reloading it.
        com.cybero.world.town.TownTrees.loaded(level, new ChunkPos(middle));
        TestGame.run("tick 5");
        assertTrue(level.getBlockState(middle.above()).is(Blocks.OAK_LOG));
    }

    /** Records one of the mod's villages, a 33-block square of path around the spot. */
    private static StructureStart recordVillage(ServerLevel level, BlockPos at) {
        // The start is placed in the spot's chunk with reference count 0, and its single piece
        // lies at y 0, from 16 blocks below to 16 above the spot on x and z.
        StructureStart start = new StructureStart(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("village_half_timbered")), new ChunkPos(at), 0, new PiecesContainer(List.<StructurePiece>of(
                        new VillagePathPiece(new BoundingBox(at.getX() - 16, 0, at.getZ() - 16, at.getX() + 16, 0, at.getZ() + 16)))));
        VillagePlacer.record(level, start.getStructure(), start);
        return start;
    }

    /** Ticks up to and through the next tick whose game time is a multiple of 200 (the rolls and checks). */
    private static void skipToRoll(ServerLevel level) {
        // Adds 199 minus the time mod 200, which lands one tick before the next multiple. At 1050
        // it jumps to 1199 and ticks to 1200; at 1000 it also goes to 1199, so a call made exactly
        // on a roll skips to the next one.
        level.getLevelData().setGameTime(level.getGameTime() + 199 - Math.floorMod(level.getGameTime(), 200));
        TestGame.run("tick 1");
    }

    private static void stay(BlockPos at, int ticks) {
        // The height is always TestGame.SURFACE, not the y of the given position.
        TestGame.GAME.player.teleportTo(at.getX() + 0.5, TestGame.SURFACE, at.getZ() + 0.5);
        TestGame.run("tick " + ticks);
    }

    /**
     * What the GUI shows once a title of this name has had the time it takes to assemble (the
     * client animates it in real time), its letters in drawing order.
     */
    private static String shown(String name) {
        try {
            // Waits 1.3 seconds plus 70 ms for each letter, because the animation runs on the wall
            // clock and not on ticks; a ten-letter name waits 2 seconds.
            Thread.sleep(1300 + 70L * name.length());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        TestGame.run("tick 1");
        // Joins every text of the last frame in drawing order, so the name is found only if its
        // letters are drawn in sequence.
        String shown = TestGame.GAME.client.gui.lastFrame().drawnTexts().stream()
                .map(t -> t.text()).collect(Collectors.joining());
        System.out.println("[shown] " + shown);
        return shown;
    }
}
