/*
 * Runs the mod's world commands as the test player and checks their output for translation keys.
 * It also checks VillagePlacer.plan and VillagePlacer.record against the level's structure
 * manager. runAt teleports the player before a command, so the command acts at a chosen kingdom.
 * withLog swaps standard error for a buffer around one call, so the test can read what was logged,
 * then restores the stream and echoes the text to it. The place-command test ticks once before
 * each command because the search budget is per server tick, and it expects each template-based
 * command to report no room.
 */
package com.cybero.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.CybeRo;
import com.cybero.TestGame;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.VillageGuards;
import com.cybero.world.village.VillagePathPiece;
import com.cybero.world.village.VillagePlacer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import org.junit.jupiter.api.Test;

/** The world commands: castle where, the place commands, village damage, and VillagePlacer under them. */
class WorldCommandsTest {

    @Test
    void castleWhereNamesTheVillagerKingdomOrSaysThereIsNone() {
        BlockPos site = TestGame.freshSite();
        BlockPos villager = null;
        BlockPos other = null;
        // Kingdom cells are 1500 wide: walk north from the site until both kinds are found.
        for (int dz = 0; dz >= -30000 && (villager == null || other == null); dz -= 500) {
            BlockPos at = site.offset(0, 0, dz);
            Kingdoms.Kingdom kingdom = Kingdoms.at(TestGame.level(), at);
            if (kingdom.isVillager() && villager == null) villager = at;
            if (!kingdom.isVillager() && other == null) other = at;
        }
        assertNotNull(villager);
        assertNotNull(other);
        // The output is matched on translation keys, so the checks hold whatever text the keys
        // translate to.
        assertTrue(runAt(villager, "/sundered_realms castle where").contains("commands.sundered_realms.castle.where"));
        assertTrue(runAt(other, "/sundered_realms castle where").contains("commands.sundered_realms.castle.no_kingdom"));
    }

    @Test
    void placeCommandsFindNoRoomWithoutTheirTemplatesAndSayWhichIsMissing() {
        TestGame.freshSite();
        // One tick first: the mod's search budget is per server tick.
        TestGame.run("tick 1");
        // withLog overwrites log[0] on every call, so each assertion reads the log of the command
        // just run.
        String[] log = new String[1];
        String said = withLog(log, () -> TestGame.run("/sundered_realms village place"));
        assertTrue(said.contains("commands.sundered_realms.village.no_room"), said);
        assertTrue(log[0].contains("Village template sundered_realms:village/half_timbered/"), log[0]);
        TestGame.run("tick 1");
        said = withLog(log, () -> TestGame.run("/sundered_realms town place"));
        assertTrue(said.contains("commands.sundered_realms.town.no_room"), said);
        assertTrue(log[0].contains("Town template sundered_realms:town/half_timbered/"), log[0]);
        TestGame.run("tick 1");
        said = withLog(log, () -> TestGame.run("/sundered_realms castle place fort"));
        assertTrue(said.contains("commands.sundered_realms.castle.no_room"), said);
        assertTrue(log[0].contains("Castle template sundered_realms:castle/half_timbered/"), log[0]);
        TestGame.run("tick 1");
        said = withLog(log, () -> TestGame.run("/sundered_realms castle place royal"));
        assertTrue(said.contains("commands.sundered_realms.castle.no_room"), said);
        assertTrue(log[0].contains("Castle template sundered_realms:castle/half_timbered/"), log[0]);
        // Without its template the jail command does nothing and says nothing.
        said = TestGame.run("/sundered_realms jail place");
        assertFalse(said.contains("jail.placed"), said);
        // No mob within 30 blocks of the player shows that the jail command spawned nothing.
        assertTrue(TestGame.near(net.minecraft.world.entity.Mob.class, TestGame.GAME.player.blockPosition(), 30).isEmpty());
    }

    @Test
    void villagePlacerRecordsAStartWhereVillageDamageFindsIt() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        Structure village = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("village_half_timbered"));
        // Before any village is recorded at the site, the damage command answers with the not_here
        // key alone.
        assertEquals("commands.sundered_realms.village.not_here",
                TestGame.run("/sundered_realms village damage").trim());

        // Nothing fits without templates, and an invalid start is not recorded.
        StructureStart none = VillagePlacer.plan(level, village, new ChunkPos(site));
        assertFalse(none.isValid());
        VillagePlacer.record(level, village, none);
        // Recording the invalid start must leave nothing at the site for the mod's set of
        // villages.
        assertFalse(level.structureManager().getStructureWithPieceAt(site, VillageGuards.OUR_VILLAGES).isValid());

        // A start of one path piece reaching into the next chunks is found from each chunk it covers.
        BlockPos corner = site.offset(-20, 0, -20);
        // The box runs from 20 below to 20 above the site on x and z, 41 blocks inclusive. So
        // site+18 lies inside it and site+22 lies outside.
        StructureStart start = new StructureStart(village, new ChunkPos(corner), 0, new PiecesContainer(
                List.of(new VillagePathPiece(new BoundingBox(corner.getX(), 0, corner.getZ(),
                        corner.getX() + 40, 0, corner.getZ() + 40)))));
        VillagePlacer.record(level, village, start);
        assertTrue(level.structureManager().getStructureWithPieceAt(site.offset(18, 0, 18), VillageGuards.OUR_VILLAGES).isValid());
        assertFalse(level.structureManager().getStructureWithPieceAt(site.offset(22, 0, 22), VillageGuards.OUR_VILLAGES).isValid());
        // A village with no building to blast: the command finds it, then returns without a word.
        assertEquals("", TestGame.run("/sundered_realms village damage").trim());
    }

    private static String runAt(BlockPos at, String command) {
        // Moves the player to the block's centre at that block's own height, so a command that
        // reads the player's position sees that spot.
        TestGame.GAME.player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return TestGame.run(command);
    }

    /** Runs the lines with the log (standard error) captured into log[0]. */
    private static String withLog(String[] log, java.util.function.Supplier<String> lines) {
        // The old stream is restored in finally even if the lines throw. The capture is then
        // printed to it, so the log still shows up.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both the writing and the decoding side keep the captured text
        // whole.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            return lines.get();
        } finally {
            System.setErr(err);
            log[0] = captured.toString(StandardCharsets.UTF_8);
            err.print(log[0]);
        }
    }
}
