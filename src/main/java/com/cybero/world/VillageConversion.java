package com.cybero.world;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * How a piglin garrison remakes a held village in its own style: overworld wood becomes crimson
 * wood, cobblestone and stone bricks become blackstone, and the grass of a generated village
 * becomes nylium.
 */
final class VillageConversion {
    /** Blocks on each side of the center that the garrison rebuilds. */
    private static final int RADIUS = 48;
    /** Blocks below the center still rebuilt; cellars and paths sit a little under the bell. */
    private static final int BELOW = 8;
    /** Blocks above the center still rebuilt; roofs and towers. */
    private static final int ABOVE = 32;

    private VillageConversion() {}

    /**
     * Packed positions of the blocks around the center that have a nether-style replacement, in
     * loaded chunks only.
     */
    static LongArrayList gather(ServerLevel level, BlockPos center) {
        LongArrayList found = new LongArrayList();
        // The same test Settlement makes, so that no block is gathered that convert then keeps.
        boolean generated = level.structureManager().getStructureWithPieceAt(center, StructureTags.VILLAGE).isValid();
        // The box is 97 by 97 blocks across and 41 blocks tall: 8 below the center to 32 above.
        for (BlockPos pos : VillageScan.findBlocks(level, center, RADIUS, center.getY() - BELOW, center.getY() + ABOVE,
                state -> convertible(state, generated))) {
            // Stored packed, as longs, to keep a whole village's worth of positions small.
            found.add(pos.asLong());
        }
        return found;
    }

    /**
     * The nether-style block that replaces a village block, keeping its shape (axis, facing,
     * half...), or null when the block stays as it is. The position gives a fixed variation.
     */
    @Nullable
    static BlockState convert(BlockState state, BlockPos pos, boolean generatedVillage) {
        Block to = target(state, pos, generatedVillage);
        return to == null ? null : copyProperties(state, to.defaultBlockState());
    }

    private static boolean convertible(BlockState state, boolean generatedVillage) {
        // The position only picks gilded or plain blackstone, both non-null, so any position gives
        // the same yes or no.
        return target(state, BlockPos.ZERO, generatedVillage) != null;
    }

    @Nullable
    private static Block target(BlockState state, BlockPos pos, boolean generatedVillage) {
        // The burnable-logs tag leaves out crimson and warped stems, so a block already converted
        // is not converted again.
        if (state.is(BlockTags.LOGS_THAT_BURN)) return Blocks.CRIMSON_STEM;
        // Nether planks are left out so a second pass changes nothing.
        if (state.is(BlockTags.PLANKS) && !state.is(Blocks.CRIMSON_PLANKS) && !state.is(Blocks.WARPED_PLANKS)) {
            return Blocks.CRIMSON_PLANKS;
        }
        if (state.is(BlockTags.WOODEN_STAIRS) && !state.is(Blocks.CRIMSON_STAIRS)) return Blocks.CRIMSON_STAIRS;
        if (state.is(BlockTags.WOODEN_SLABS) && !state.is(Blocks.CRIMSON_SLAB)) return Blocks.CRIMSON_SLAB;
        if (state.is(BlockTags.WOODEN_FENCES) && !state.is(Blocks.CRIMSON_FENCE)) return Blocks.CRIMSON_FENCE;
        if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE)) {
            // One block in sixteen shows the garrison's gold.
            return Math.floorMod(pos.hashCode(), 16) == 0 ? Blocks.GILDED_BLACKSTONE : Blocks.BLACKSTONE;
        }
        if (state.is(Blocks.STONE_BRICKS) || state.is(Blocks.MOSSY_STONE_BRICKS)) {
            return Blocks.POLISHED_BLACKSTONE_BRICKS;
        }
        if (state.is(Blocks.COBBLESTONE_STAIRS)) return Blocks.BLACKSTONE_STAIRS;
        if (state.is(Blocks.COBBLESTONE_SLAB)) return Blocks.BLACKSTONE_SLAB;
        if (state.is(Blocks.COBBLESTONE_WALL)) return Blocks.BLACKSTONE_WALL;
        // The ground belongs to the village only where the village was generated; a player's
        // village keeps its fields.
        if (generatedVillage && state.is(Blocks.GRASS_BLOCK)) return Blocks.CRIMSON_NYLIUM;
        // A dirt path becomes soul soil, only in a generated village.
        if (generatedVillage && state.is(Blocks.DIRT_PATH)) return Blocks.SOUL_SOIL;
        return null;
    }

    /** The new state with every property the old one shares with it. */
    private static BlockState copyProperties(BlockState from, BlockState to) {
        // Carries over every state that fits, for example a log's axis or a stair's facing, half,
        // shape and waterlogging.
        for (Property<?> property : from.getProperties()) {
            if (to.hasProperty(property)) {
                to = copy(from, to, property);
            }
        }
        return to;
    }

    /**
     * Binds the value type so setValue takes the value read from the same property.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }
}
