package com.cybero;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * The mod started once for the whole test run, as the launcher starts it, with the lines a
 * player types and what the player reads back.
 */
public final class TestGame {
    /** The flat world's surface: the first free block above the grass. */
    public static final int SURFACE = -60;
    /**
     * Built once, when the class is first loaded; every test shares this one game, its world and
     * its player.
     */
    public static final Main GAME = Main.start(0L);
    /**
     * How many sites have been handed out; the first site is at x 2000, the next at x 4000.
     */
    private static int sites;

    private TestGame() {}

    /** Types each line as the player would, and returns what was printed meanwhile. */
    public static String run(String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captured as UTF-8 and decoded with the same charset below, so text beyond ASCII reads
        // back whole.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                GAME.line(line);
            }
        } finally {
            // Restored in finally, so a failing line does not leave standard output captured for
            // every later test.
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // Echoed to the real output, so the test log still shows what was printed.
        out.print(text);
        return text;
    }

    public static ServerLevel level() {
        return GAME.server.overworld();
    }

    /**
     * Moves the player to a spot of its own, two thousand blocks from every other test's, so
     * that villages, rifts and strongholds of one test never reach another's.
     */
    public static BlockPos freshSite() {
        BlockPos site = new BlockPos(2000 * ++sites, SURFACE, 0);
        // Adding 0.5 puts the player on the centre of the block.
        GAME.player.teleportTo(site.getX() + 0.5, site.getY(), site.getZ() + 0.5);
        GAME.player.setYRot(0.0F);
        // Loads the site's chunk, so blocks set there straight afterwards land in the world.
        level().getChunk(site);
        return site;
    }

    /** The living entities of a class within radius of a spot. */
    public static <T extends Entity> List<T> near(Class<T> type, BlockPos at, double radius) {
        return level().getEntitiesOfClass(type, new AABB(at).inflate(radius), Entity::isAlive);
    }
}
