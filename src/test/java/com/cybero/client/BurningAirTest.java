package com.cybero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.block.DragonfireBlock;
import com.cybero.config.ClientConfig;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Near dragonfire the air burns: the fog closes in and the screen glows with heat. */
class BurningAirTest {

    @Test
    void nearDragonfireTheFogClosesInAndTheScreenGlows() {
        BlockPos site = TestGame.freshSite();
        Minecraft mc = TestGame.GAME.client;
        // Without burning air the terrain fog ends at the render distance.
        float clear = mc.options.getEffectiveRenderDistance() * 16.0F;
        // Fires on the columns the air scan samples (every fourth block), eight of them within the heat scan.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (x != 0 || z != 0) {
                    TestGame.level().setBlock(site.offset(4 * x, 0, 4 * z), DragonfireBlock.of(false), Block.UPDATE_ALL);
                }
            }
        }
        // Under 40 ticks, before the fire ages and spreads.
        TestGame.run("tick 39");
        float[] planes = FogRenderer.getFogPlanes(FogRenderer.FogMode.FOG_TERRAIN);
        // At least 10% nearer than the clear distance, a margin against small shifts in the fog.
        assertTrue(planes[1] < clear * 0.9F, "fog ends at " + planes[1]);
        assertEquals(FogShape.SPHERE, FogRenderer.getFogShape(FogRenderer.FogMode.FOG_TERRAIN));
        assertTrue(glow(mc.gui.lastFrame()) > 0.1F);

        // With the fire screen effects off, the glow goes at once.
        try {
            ClientConfig.FIRE_SCREEN_EFFECTS.set(false);
            TestGame.run("tick 2");
            // Exactly zero: no glow is drawn at all.
            assertEquals(0.0F, glow(mc.gui.lastFrame()));
        } finally {
            // Restored together with the fires removed, so later tests see neither the setting nor
            // the heat.
            ClientConfig.FIRE_SCREEN_EFFECTS.set(true);
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    TestGame.level().setBlock(site.offset(4 * x, 0, 4 * z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /** The alpha of the heat glow drawn over the frame, 0 when none is. */
    private static float glow(GuiGraphics frame) {
        // The strongest glow drawn over the frame, 0 when there is none.
        return (float) frame.blits().stream().filter(b -> b.texture().getPath().equals("textures/misc/heat_glow.png"))
                .mapToDouble(GuiGraphics.Blit::alpha).max().orElse(0.0);
    }
}
