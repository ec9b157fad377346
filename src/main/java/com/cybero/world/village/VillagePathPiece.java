package com.cybero.world.village;

import com.cybero.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * A section of village road. It is laid on the surface inside its footprint:
 * thin cover is cleared, ground becomes dirt path and water gets planks.
 */
public class VillagePathPiece extends StructurePiece implements PieceBeardifierModifier {

    public VillagePathPiece(BoundingBox box) {
        // Wide open in Y, so that postProcess always runs.
        super(ModStructures.VILLAGE_PATH.get(), 0,
                new BoundingBox(box.minX(), -64, box.minZ(), box.maxX(), 320, box.maxZ()));
    }

    public VillagePathPiece(CompoundTag tag) {
        super(ModStructures.VILLAGE_PATH.get(), tag);
    }

    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {}

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen,
                            RandomSource random, BoundingBox area, ChunkPos chunk, BlockPos origin) {
        // Only touch columns that are both in this piece and in the chunk being
        // generated.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Columns run over the overlap of this piece's box and the area being generated, so each
        // chunk lays only its own part of the road.
        for (int x = Math.max(area.minX(), boundingBox.minX()); x <= Math.min(area.maxX(), boundingBox.maxX()); x++) {
            for (int z = Math.max(area.minZ(), boundingBox.minZ()); z <= Math.min(area.maxZ(), boundingBox.maxZ()); z++) {
                // WORLD_SURFACE is the first free height, so one less is the top block, snow
                // layers and plants included.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                cursor.set(x, y, z);

                // Lay it at ground level: dig down through snow and anything
                // replaceable that isn't fluid or air.
                BlockState state = level.getBlockState(cursor);
                // Snow layers are cleared by name as well, and fluids and air stop the dig, so
                // water is found and planked rather than drained.
                while (state.is(Blocks.SNOW) || (state.canBeReplaced() && state.getFluidState().isEmpty() && !state.isAir())) {
                    // Stops at the bottom of the world so the loop cannot run past the build
                    // limit.
                    if (cursor.getY() <= level.getMinBuildHeight()) break;
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
                    cursor.move(0, -1, 0);
                    state = level.getBlockState(cursor);
                }

                // Only water is planked over; lava and other fluids are left as they are.
                if (state.getFluidState().is(Fluids.WATER)) {
                    // Plank over the water.
                    level.setBlock(cursor, Blocks.SPRUCE_PLANKS.defaultBlockState(), 2);
                } else if (state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK)
                        || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW_BLOCK)) {
                    // Surfaces outside these blocks, such as stone or wood, keep their block and
                    // get no path.
                    level.setBlock(cursor, Blocks.DIRT_PATH.defaultBlockState(), 2);
                    // Give the path a dirt base instead of sand or gravel.
                    BlockState below = level.getBlockState(cursor.below());
                    // Only the block directly under the path is swapped, one layer deep.
                    if (below.is(BlockTags.SAND) || below.is(Blocks.GRAVEL)) {
                        level.setBlock(cursor.below(), Blocks.DIRT.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    // No terrain adjustment around the road.
    @Override
    public BoundingBox getBeardifierBox() {
        // The full-height box is handed back as is, with no adjustment, so nearby terrain is not
        // shaped around the road.
        return boundingBox;
    }
    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.NONE;
    }
    @Override
    public int getGroundLevelDelta() {
        return 0;
    }
}
