// Stand-in for Minecraft's StructureProcessor: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    protected StructureProcessor() {
    }

    /**
     * Called once per template block with its template-relative form ({@code original}) and its
     * world-placed form so far ({@code current}); null drops the block.
     */
    @Nullable
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        return current;
    }

    protected abstract StructureProcessorType<?> getType();
}
