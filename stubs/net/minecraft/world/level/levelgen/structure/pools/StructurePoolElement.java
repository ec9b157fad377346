// Stand-in for Minecraft's StructurePoolElement: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One element of a jigsaw pool. The jigsaw assembler is not rebuilt (no vanilla jigsaw structure is),
 * so nothing in the stand-in makes these; the type exists for the mod's instanceof checks.
 */
public abstract class StructurePoolElement {
    protected StructurePoolElement() {
    }

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    public abstract boolean place(StructureTemplateManager templates, WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random,
            boolean keepJigsaws);
}
