package com.cybero.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cybero.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The ground rule of the piglin rebuild, which the stand-in's flat world cannot reach: it has no generated villages. */
class VillageConversionTest {

    @Test
    void onlyTheGroundOfAGeneratedVillageTurnsNether() {
        BlockPos site = TestGame.freshSite();
        assertEquals(Blocks.CRIMSON_NYLIUM.defaultBlockState(), VillageConversion.convert(Blocks.GRASS_BLOCK.defaultBlockState(), site, true));
        assertEquals(Blocks.SOUL_SOIL.defaultBlockState(), VillageConversion.convert(Blocks.DIRT_PATH.defaultBlockState(), site, true));
        // With false for the last argument neither grass nor path is changed, and convert gives
        // null rather than the same state.
        assertNull(VillageConversion.convert(Blocks.GRASS_BLOCK.defaultBlockState(), site, false));
        assertNull(VillageConversion.convert(Blocks.DIRT_PATH.defaultBlockState(), site, false));
    }
}
