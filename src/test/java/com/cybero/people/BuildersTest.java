/*
 * Drives the mod's builders command through TestGame.run, which returns what the player was told,
 * and then inspects the spawned BuilderEntity through TestGame.near. Each test starts from
 * TestGame.freshSite, shapes the ground around it with a bell or water, then runs commands and
 * ticks. The first two tests check where a builder is homed and when spawning is refused. The
 * third records a one-piece village so that the builder has a building to go and look at by day.
 */
package com.cybero.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.CybeRo;
import com.cybero.TestGame;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePlacer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import org.junit.jupiter.api.Test;

/** The builders command, and a builder's rounds of his village. */
class BuildersTest {

    @Test
    void aBuilderSpawnsByTheBellAndClears() {
        BlockPos site = TestGame.freshSite();
        // The bell is 15 blocks west and 10 south of the player, about 18 blocks away (sqrt(225 +
        // 100)).
        BlockPos bell = site.offset(-15, 0, 10);
        // Flag 3 updates neighbours and sends the change to clients.
        TestGame.level().setBlock(bell, Blocks.BELL.defaultBlockState(), 3);
        String said = TestGame.run("/sundered_realms builders spawn");
        assertTrue(told(said, "builders.spawned"), said);
        // The search is centred on the bell, not the site, so only a builder homed there is found.
        List<BuilderEntity> builders = TestGame.near(BuilderEntity.class, bell, 9);
        assertEquals(1, builders.size());
        assertEquals(bell, builders.get(0).getHome());

        said = TestGame.run("/sundered_realms builders clear");
        assertTrue(told(said, "builders.cleared"), said);
        assertEquals(0, TestGame.near(BuilderEntity.class, bell, 9).size());
    }

    @Test
    void withoutABellTheBuilderStaysHereAndNeedsDryGround() {
        BlockPos site = TestGame.freshSite();
        String said = TestGame.run("/sundered_realms builders spawn");
        assertTrue(told(said, "builders.spawned_here"), said);
        assertEquals(site, TestGame.near(BuilderEntity.class, site, 9).get(0).getHome());
        // Cleared before the flood, so the count of zero below reflects only the second attempt.
        TestGame.run("/sundered_realms builders clear");

        // Turns a 19 by 19 square of ground (361 blocks) just below foot level into water; flag 2
        // sends to clients without neighbour updates.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                TestGame.level().setBlock(site.offset(x, -1, z), Blocks.WATER.defaultBlockState(), 2);
            }
        }
        // The builder's failure reuses the guards' key.
        said = TestGame.run("/sundered_realms builders spawn");
        assertTrue(told(said, "guards.no_room"), said);
        // The 12-block search reaches past the flooded square, so a builder placed just outside it
        // would still be counted.
        assertEquals(0, TestGame.near(BuilderEntity.class, site, 12).size());
    }

    @Test
    void byDayTheBuilderWalksToABuildingAndLooksItOver() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        // A village of one building; its template is not in the first commit, so the piece is
        // the empty template's two-block box, with its front two blocks north of it.
        BlockPos house = site.offset(0, 0, 12);
        Structure village = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("village_half_timbered"));
        VillageBuildingPiece piece = new VillageBuildingPiece(level.getStructureManager(),
                CybeRo.id("village/half_timbered/library"), Rotation.NONE, house);
        // Registers the one-piece start in the level, in the house's chunk with no references.
        VillagePlacer.record(level, village, new StructureStart(village, new ChunkPos(house), 0,
                new PiecesContainer(List.of(piece))));
        // The bell stands on the house's own position, so the builder is homed at the building.
        level.setBlock(house, Blocks.BELL.defaultBlockState(), 3);

        TestGame.run("/time set day", "/sundered_realms builders spawn");
        BuilderEntity builder = TestGame.near(BuilderEntity.class, house, 9).get(0);
        boolean looked = false;
        // Polls at most 30 times, 20 ticks apart (600 ticks, 30 seconds of game time), and stops
        // once the builder reports the library.
        for (int i = 0; i < 30 && !looked; i++) {
            TestGame.run("tick 20");
            looked = "library".equals(builder.looksAt());
        }
        assertTrue(looked);
        // The target is centred on x and 1.5 blocks north of the house's corner. Using the
        // builder's own Y measures only horizontal distance, which must be under 6.5 blocks.
        assertTrue(builder.distanceToSqr(house.getX() + 0.5, builder.getY(), house.getZ() - 1.5) < 6.5 * 6.5);
    }

    /** Whether the player read this message of the mod's commands (a key, without language files). */
    private static boolean told(String said, String key) {
        // Whole lines are compared, so "builders.spawned" does not match a line reading
        // "builders.spawned_here".
        return said.lines().anyMatch(("commands.sundered_realms." + key)::equals);
    }
}
