/*
 * Checks that the host's game-test registry holds the mod's game tests with the expected counts
 * per holder class and the expected template and batch names. It also checks that the photo tour
 * does nothing on the title screen when its system property is unset. Each test first claims a
 * fresh site from TestGame. The second test swaps a title screen into the shared client and always
 * clears it in a finally block, so the client goes back to its world whatever the outcome.
 */
package com.cybero.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;
import org.junit.jupiter.api.Test;

/** Starting the mod registers its game tests with the host, and leaves the photo tour idle. */
class GameTestRegistrationTest {

    @Test
    void startingTheModRegistersAll104GameTestsUnderTheirClasses() {
        BlockPos site = TestGame.freshSite();
        // A test name has the form class.method, so the text before the first dot is the holder's
        // class. Collecting into a TreeMap keyed by that text makes the result compare equal to
        // the expected map whatever order the tests were registered in. A name without a dot would
        // make indexOf return -1 and substring throw.
        Map<String, Long> byClass = GameTestRegistry.getAllTestFunctions().stream().collect(Collectors.groupingBy(
                f -> f.testName().substring(0, f.testName().indexOf('.')), TreeMap::new, Collectors.counting()));
        // These counts add up to 104 (4+29+15+4+4+6+5+12+3+6+4+3+4+4+1). That is the total
        // asserted separately below, so adding a game test to any holder means changing both
        // places.
        assertEquals(new TreeMap<>(Map.ofEntries(Map.entry("castletests", 4L), Map.entry("dragontests", 29L),
                Map.entry("guardtests", 15L), Map.entry("incursiontests", 4L), Map.entry("jailtests", 4L),
                Map.entry("kingtests", 6L), Map.entry("kingdomtests", 5L), Map.entry("knighttests", 12L),
                Map.entry("lifetests", 3L), Map.entry("plateknighttests", 6L), Map.entry("towntests", 4L),
                Map.entry("trophytests", 3L), Map.entry("villagelifetests", 4L), Map.entry("villagetests", 4L),
                Map.entry("villagetreasurytests", 1L))), byClass);
        assertEquals(104, GameTestRegistry.getAllTestFunctions().size());
        // Templates are named without the class in front (@PrefixGameTestTemplate(false)), in the holder's namespace.
        TestFunction fort = GameTestRegistry.findTestFunction("castletests.fortisbuilt").orElseThrow();
        assertEquals("sundered_realms:empty_test", fort.structureName());
        // The batch name is not the class prefix: castletests runs in the castles batch.
        assertEquals("castles", fort.batchName());
        // A lifetests test resolves its template in its own namespace, so the holders do not all
        // share one namespace.
        assertEquals("sundered_realms_life:empty_test",
                GameTestRegistry.findTestFunction("lifetests.townlives").orElseThrow().structureName());
    }

    @Test
    void withoutItsPropertyThePhotoTourStaysIdleOnTheTitleScreen() {
        BlockPos site = TestGame.freshSite();
        Minecraft mc = TestGame.GAME.client;
        // The tour is gated on this property, so the idle checks below only mean something when it
        // is absent in the test JVM.
        assertNull(System.getProperty("sundered_realms.photoTour"));
        // The current client level is kept so that an identity check after ticking can show that
        // no new world was loaded.
        ClientLevel level = mc.level;
        // The tour starts from the title screen with no overlay; without the property it must not make a world.
        mc.setScreen(new TitleScreen());
        try {
            // Two ticks give the tour a chance to act while the title screen is up.
            TestGame.run("tick 2");
            // assertSame checks reference identity, so the same level and the same integrated
            // server prove that nothing was created or swapped.
            assertSame(level, mc.level);
            assertSame(TestGame.GAME.server, mc.getSingleplayerServer());
            assertTrue(mc.isRunning());
            // The idle tour must leave the client running and must not turn off pausing on lost
            // focus.
            assertTrue(mc.options.pauseOnLostFocus);
        } finally {
            // Clearing the screen in finally hands the client back to its world even if an
            // assertion failed, so the title screen does not leak into later tests.
            mc.setScreen(null);
        }
    }
}
