package com.cybero.world.town;

import com.cybero.CybeRo;
import com.cybero.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * The ground around a town: levels the town's footprint to its floor height and blends the
 * surrounding country into it with a noisy, smoothed bank, putting back water that stood over
 * the old surface and clearing soil and trees above the new one.
 */
public class TownGroundPiece extends StructurePiece implements PieceBeardifierModifier {

    /** How far out from the town the ground is reshaped. */
    final static int BANK = 44;
    /** How much wider the bank gets per block of height between the town and the old ground. */
    private static final double SLOPE = 2.2;
    /** The narrowest bank width. */
    private static final double MIN_BANK = 8.0;
    /** The distance past the town's edge that stays at the town's level before the bank starts. */
    private static final int APRON = 2;
    /** Everything is cleared up to this many blocks above the old surface. */
    private static final int CLEAR_OVER = 16;
    /** Trees are cleared up to this many blocks above the new ground. */
    static final int TREES = 36;

    /** The town's footprint. */
    private final int minX, minZ, maxX, maxZ;
    /** The world Y of the town's ground. */
    private final int level;

    /**
     * The box reaches BANK blocks past the town on each side and spans 40 below to 60 above the
     * level, so every column that may be reshaped lies inside it.
     */
    public TownGroundPiece(BoundingBox town, int level) {
        super(ModStructures.TOWN_GROUND.get(), 0, new BoundingBox(
                town.minX() - BANK, level - 40, town.minZ() - BANK,
                town.maxX() + BANK, level + 60, town.maxZ() + BANK));
        this.minX = town.minX();
        this.minZ = town.minZ();
        this.maxX = town.maxX();
        this.maxZ = town.maxZ();
        this.level = level;
    }

    /**
     * Must read the same keys that addAdditionalSaveData writes.
     */
    public TownGroundPiece(CompoundTag tag) {
        super(ModStructures.TOWN_GROUND.get(), tag);
        this.minX = tag.getInt("MinX");
        this.minZ = tag.getInt("MinZ");
        this.maxX = tag.getInt("MaxX");
        this.maxZ = tag.getInt("MaxZ");
        this.level = tag.getInt("Level");
    }

    /** The town's own footprint, without the bank. */
    public BoundingBox area() {
        return new BoundingBox(minX, level - 40, minZ, maxX, level + 60, maxZ);
    }

    /** The world Y of the town's ground. */
    public int level() {
        return level;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("MinX", minX);
        tag.putInt("MinZ", minZ);
        tag.putInt("MaxX", maxX);
        tag.putInt("MaxZ", maxZ);
        tag.putInt("Level", level);
    }

    @Override
    public void postProcess(WorldGenLevel world, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only the overlap of this chunk's box and the piece's box is worked, so each column is
        // shaped once per chunk.
        for (int x = Math.max(box.minX(), boundingBox.minX()); x <= Math.min(box.maxX(), boundingBox.maxX()); x++) {
            for (int z = Math.max(box.minZ(), boundingBox.minZ()); z <= Math.min(box.maxZ(), boundingBox.maxZ()); z++) {
                // Distance outside the footprint on each axis, 0 inside it; d is therefore 0 for
                // every column of the town itself.
                int dx = Math.max(0, Math.max(minX - x, x - maxX));
                int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
                double d = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (d > BANK) {
                    continue;
                }
                // OCEAN_FLOOR_WG ignores water, so top is the old solid surface, even under a
                // lake.
                int top = world.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                // The bank widens with the height gap. For level 70 and top 64 the width is 8 + 6
                // × 2.2 = 21.2 before noise, and it is capped at 42. The noise then scales it by
                // 0.7 to 1.3, and the result is capped again so the noisy rim falls within BANK.
                double width = Math.min(Mth.clamp(MIN_BANK + Math.abs(level - top) * SLOPE, MIN_BANK, BANK - 2.0)
                        * (1.0 + 0.3 * noise(x, z, 23, 1)), (BANK - APRON) / 1.12);
                // How far out along the bank this column is, from 0 (town level) to 1 (old ground), with a noisy rim.
                double out = Mth.clamp((d - APRON) / width + 0.12 * noise(x, z, 9, 2), 0.0, 1.0);
                // Columns at or past the rim keep the old ground untouched.
                if (out >= 1.0) {
                    continue;
                }
                double t = out * out * (3.0 - 2.0 * out); // smoothstep
                // Small bumps on the bank, strongest mid-way, faded out where the height change is small.
                double bump = 1.6 * noise(x, z, 7, 3) * Math.sin(Math.PI * out)
                        * Math.min(1.0, Math.abs(level - top) / 3.0);
                int target = (int) Math.round(Mth.lerp(t, level, top) + bump);
                // Nothing to move; only town columns still get cleared, so that trees are not left
                // standing in the town.
                if (target == top) {
                    if (d == 0) {
                        // Inside the town with the ground already at level: only clear above it.
                        clearAbove(world, pos, x, z, target, target);
                    }
                    continue;
                }
                // Columns within APRON of the town count as town, so water is not put back over
                // them.
                level(world, pos, x, z, top, target, d > APRON);
            }
        }
    }

    /**
     * Moves one column's surface from {@code top} to {@code target}: clears what is above,
     * lays the surface block, fills the ground below it, and on the bank puts back water that
     * stood over the old surface.
     */
    private void level(WorldGenLevel world, BlockPos.MutableBlockPos pos, int x, int z, int top, int target, boolean bank) {
        BlockState surface = world.getBlockState(pos.set(x, top, z));
        // The top of the water standing over the old surface, if any.
        int water = top;
        // Looks at most 64 blocks up, so deeper water is counted only to that height.
        while (water + 1 <= top + 64 && world.getFluidState(pos.set(x, water + 1, z)).is(FluidTags.WATER)) {
            water++;
        }
        // Water is restored only on the bank and only where its old top stands above the new
        // surface.
        boolean underWater = bank && water != top && water > target;
        // Keep the old surface block where it fits; otherwise gravel under water, grass above it.
        boolean sandy = surface.is(BlockTags.SAND);
        if (underWater) {
            if (!sandy && !surface.is(Blocks.GRAVEL) && !surface.is(Blocks.CLAY) && !surface.is(Blocks.DIRT)) {
                surface = Blocks.GRAVEL.defaultBlockState();
            }
        } else if (!surface.is(BlockTags.DIRT) && !surface.is(Blocks.GRASS_BLOCK)
                && !sandy && !surface.is(Blocks.SNOW_BLOCK) && !surface.is(Blocks.GRAVEL)) {
            surface = Blocks.GRASS_BLOCK.defaultBlockState();
        }
        BlockState under = sandy ? Blocks.SAND.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        // Clear up from the full surface, so anything standing above water is removed too.
        int treesTop = world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        clearAbove(world, pos, x, z, target, Math.max(top, treesTop) + CLEAR_OVER);
        world.setBlock(pos.set(x, target, z), surface, Block.UPDATE_CLIENTS);
        // The three blocks under the surface become dirt or sand; deeper down, only air, fluids
        // and replaceable blocks are filled with stone, and solid ground stays as it is.
        int bottom = Math.min(top, target - 4);
        for (int y = target - 1; y > bottom; y--) {
            BlockState here = world.getBlockState(pos.set(x, y, z));
            // Stops at bedrock so the world floor is never replaced.
            if (here.is(Blocks.BEDROCK)) break;
            if (y >= target - 3 || here.isAir() || !here.getFluidState().isEmpty() || here.canBeReplaced()) {
                world.setBlock(pos, y >= target - 3 ? under : Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        if (underWater) {
            // Put the water back over the new surface, up to its old height.
            for (int y = target + 1; y <= water; y++) {
                world.setBlock(pos.set(x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            if ((x & 7) == 0 && (z & 7) == 0) { // log only one column in 64
                CybeRo.LOGGER.debug("Town ground: water put back at {} {} from {} to {} (old floor {}, level {}, ground {})",
                        x, z, target + 1, water, top, level, boundingBox.getCenter().toShortString());
            }
        }
    }

    /** Clears every block above {@code target} up to {@code all}, and tree blocks up to {@link #TREES} above {@code target}. */
    private static void clearAbove(WorldGenLevel world, BlockPos.MutableBlockPos pos, int x, int z, int target, int all) {
        // Starts from the higher of the two limits; above all, only tree blocks are removed, so
        // terrain higher up is kept.
        for (int y = Math.max(all, target + TREES); y > target; y--) {
            BlockState state = world.getBlockState(pos.set(x, y, z));
            if (state.isAir() || (y > all && !tree(state))) {
                continue;
            }
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    static boolean tree(BlockState state) {
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(Blocks.VINE) || state.is(Blocks.BEE_NEST) || state.is(Blocks.COCOA)
                || state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.RED_MUSHROOM_BLOCK) || state.is(Blocks.MOSS_CARPET)
                || state.is(Blocks.MANGROVE_ROOTS);
    }

    /** Smooth 2D value noise in [-1, 1] on a lattice of the given cell size. */
    static double noise(int x, int z, int size, int salt) {
        // floorDiv keeps negative coordinates on the right lattice cell; x = -1 with size 9 lands
        // in cell -1 with fraction 8/9.
        double fx = Math.floorDiv(x, size), fz = Math.floorDiv(z, size);
        // The fraction runs from 0 up to below 1, and the cosine ease makes the slope zero at
        // lattice points so neighbouring cells join smoothly.
        double u = ease((x - fx * size) / size), v = ease((z - fz * size) / size);
        return Mth.lerp(v,
                Mth.lerp(u, corner((int) fx, (int) fz, salt), corner((int) fx + 1, (int) fz, salt)),
                Mth.lerp(u, corner((int) fx, (int) fz + 1, salt), corner((int) fx + 1, (int) fz + 1, salt)));
    }

    private static double ease(double t) {
        return (1.0 - Math.cos(t * Math.PI)) / 2.0;
    }

    /** A hash of the lattice point, mapped to [-1, 1). */
    private static double corner(int gx, int gz, int salt) {
        long h = (long) gx * 341873128712L + (long) gz * 132897987541L + (long) salt * 0x5851F42D4C957F2DL;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits divided by 2^53 lie in [0, 1), which is then stretched to [-1, 1).
        return (h >>> 11) / (double) (1L << 53) * 2.0 - 1.0;
    }

    // ---- PieceBeardifierModifier ----------------------------------------------------

    @Override
    public BoundingBox getBeardifierBox() {
        return boundingBox;
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        // The piece reshapes the ground itself in postProcess, so it asks for no terrain
        // adjustment and no level shift.
        return TerrainAdjustment.NONE;
    }

    @Override
    public int getGroundLevelDelta() {
        return 0;
    }
}
