/*
 * Measures how often treasury pieces turn up in generated villages. For each of five vanilla
 * village types it generates SAMPLES starts in memory, tallies their pool pieces by element name
 * and logs one summary line per type. Up to three plains villages holding a treasury are also
 * placed into the level by checkPlaced, which logs the gold blocks, chests and path blocks found
 * in each treasury piece. The test always succeeds; its result is the log.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Generates sample villages and logs how often the treasury rooms appear in them. */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class VillageTreasuryTests {
    private VillageTreasuryTests() {}

    private static final int SAMPLES = 60;

    @GameTest(template = "empty_test")
    public static void treasuryFrequency(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Counts checkPlaced runs across all village types, capped at three.
        int[] placed = {0};
        for (String type : new String[] { "plains", "desert", "savanna", "snowy", "taiga" }) {
            // A type missing from the registry is skipped without a log line.
            Structure village = structures.get(ResourceLocation.withDefaultNamespace("village_" + type));
            if (village == null) continue;
            int villages = 0, withSmall = 0, withBig = 0, withAny = 0, houses = 0;
            for (int i = 0; i < SAMPLES; i++) {
                // Samples sit 40 chunks apart along x at chunk z 1000, so i = 2 is chunk (80,
                // 1000).
                ChunkPos chunk = new ChunkPos(i * 40, 1000);
                // The seed shifts by 7919 per sample, and b -> true accepts every biome, so each
                // type is tried even where it would not normally spawn.
                StructureStart start = village.generate(level.registryAccess(), generator,
                        generator.getBiomeSource(), level.getChunkSource().randomState(),
                        level.getStructureManager(), level.getSeed() + i * 7919L, chunk, 0, level, b -> true);
                if (!start.isValid()) continue;
                villages++;
                int small = 0, big = 0;
                for (var piece : start.getPieces()) {
                    if (piece instanceof PoolElementStructurePiece pool) {
                        // Treasury names are tested before /houses/, so a piece whose name
                        // contains both is counted as a treasury, not a house.
                        String element = pool.getElement().toString();
                        if (element.contains("small_treasury")) small++;
                        else if (element.contains("big_treasury")) big++;
                        else if (element.contains("/houses/")) houses++;
                    }
                }
                // place a few of the plains treasuries so we can check they are real gold
                if ((small > 0 || big > 0) && placed[0] < 3 && type.equals("plains")) {
                    placed[0]++;
                    checkPlaced(level, generator, start);
                }
                // These count villages, not pieces: a village with two small treasuries and one
                // big adds one to each counter.
                withSmall += (small > 0) ? 1 : 0;
                withBig += (big > 0) ? 1 : 0;
                withAny += (small + big > 0) ? 1 : 0;
            }
            // The house average is integer division, so 130 houses over 40 villages logs 3, and a
            // type with no valid village logs 0 instead of dividing by zero.
            CybeRo.LOGGER.info("TREASURY TEST {}: {} villages, {} with a small treasury, {} with a big one, {} with any ({} other houses on average)",
                    type, villages, withSmall, withBig, withAny, villages > 0 ? houses / villages : 0);
        }
        helper.succeed();
    }

    private static void checkPlaced(ServerLevel level, ChunkGenerator generator, StructureStart start) {
        BoundingBox box = start.getBoundingBox();
        // Shifting by 4 maps block to chunk coordinates and floors negatives, so a box from x 100
        // to 140 covers chunks 6 to 8.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                level.getChunk(cx, cz);
                // Each call is clipped to the current chunk's full-height column, so every piece
                // is written once per chunk it touches.
                start.placeInChunk(level, level.structureManager(), generator, level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                                chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()), chunk);
            }
        }
        for (var piece : start.getPieces()) {
            if (!(piece instanceof PoolElementStructurePiece pool)) continue;
            if (!pool.getElement().toString().contains("treasury")) continue;
            BoundingBox t = piece.getBoundingBox();
            int gold = 0, chests = 0, path = 0;
            for (BlockPos pos : BlockPos.betweenClosed(t.minX(), t.minY(), t.minZ(), t.maxX(), t.maxY(), t.maxZ())) {
                BlockState state = level.getBlockState(pos);
                if (state.is(Blocks.GOLD_BLOCK)) gold++;
                else if (state.is(Blocks.CHEST)) chests++;
                else if (state.is(Blocks.DIRT_PATH)) path++;
            }
            // Reads the block just under the piece, one block in from its minimum corner, to show
            // what the room stands on.
            BlockState below = level.getBlockState(new BlockPos(t.minX() + 1, t.minY() - 1, t.minZ() + 1));
            CybeRo.LOGGER.info("TREASURY PLACED {} at {}: {} gold blocks, {} chests, {} path blocks; box {} ({} below its corner)",
                    pool.getElement(), t.getCenter().toShortString(), gold, chests, path, t, below.getBlock());
        }
    }
}
