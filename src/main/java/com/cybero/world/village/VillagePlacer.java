package com.cybero.world.village;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Plans, records and places one of the mod's structures at a chosen chunk, on the calling
 * thread, the way world generation would.
 */
public final class VillagePlacer {
    private VillagePlacer() {}

    /** Plans the structure at a chunk without placing it; an invalid start when nothing fits. */
    public static StructureStart plan(ServerLevel level, Structure structure, ChunkPos chunk) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Every biome is accepted and no references are counted, so a plan depends only on the
        // terrain and the seed.
        return structure.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(),
                chunk, 0, level, biome -> true);
    }

    /**
     * Stores a planned start in its own chunk and a reference to it in every chunk its box
     * covers, so the level's structure manager finds it. An invalid start is not stored.
     */
    public static void record(ServerLevel level, Structure structure, StructureStart start) {
        if (!start.isValid()) return;
        ChunkPos home = start.getChunkPos();
        BoundingBox box = start.getBoundingBox();
        // getChunk loads or generates the home chunk before the start is stored in it.
        level.getChunk(home.x, home.z).setStartForStructure(structure, start);
        // Every chunk the box touches gets a reference, so the structure manager finds the
        // structure from any position inside it.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                level.getChunk(cx, cz).addReferenceForStructure(structure, home.toLong());
            }
        }
    }

    /**
     * Plans, records and places the structure chunk by chunk over its whole box, loading the
     * chunks it needs. The start is returned whether it is valid or not.
     */
    public static StructureStart place(ServerLevel level, Structure structure, ChunkPos chunk) {
        StructureStart start = plan(level, structure, chunk);
        // An invalid start is returned unrecorded and unplaced.
        if (!start.isValid()) return start;
        // Recorded before any piece is placed.
        record(level, structure, start);
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos cell = new ChunkPos(cx, cz);
                // Loads the chunk before placing into it.
                level.getChunk(cx, cz);
                // Each call places only the parts inside this chunk's full-height column.
                start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), new BoundingBox(cell.getMinBlockX(), level.getMinBuildHeight(),
                                cell.getMinBlockZ(), cell.getMaxBlockX(), level.getMaxBuildHeight(),
                                cell.getMaxBlockZ()), cell);
            }
        }
        return start;
    }
}
