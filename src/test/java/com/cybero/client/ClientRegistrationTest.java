/*
 * Checks, inside the running test game, what the client holds for the mod: a renderer for each of
 * the mod's entity types, the guard and builder model layers, a provider for each registered
 * particle, and the throne's block and item tints. Both tests read the shared client from
 * TestGame.GAME; the tint test places a blue throne and reads its colour back through the client's
 * level and colour handlers.
 */
package com.cybero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.CybeRo;
import com.cybero.TestGame;
import com.cybero.block.ThroneBlock;
import com.cybero.client.model.BuilderModel;
import com.cybero.client.model.GuardModel;
import com.cybero.registry.ModItems;
import com.cybero.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** What the client registers when the launcher starts it: renderers, layers, particle providers and tints. */
class ClientRegistrationTest {

    @Test
    void everyEntityTypeHasARendererAndEveryParticleAProvider() {
        BlockPos site = TestGame.freshSite();
        Minecraft mc = TestGame.GAME.client;
        int types = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Only entity types whose registry key is in the mod's namespace are counted and
            // checked, so vanilla types are skipped.
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(CybeRo.MOD_ID)) {
                types++;
                assertTrue(mc.getEntityRenderDispatcher().getRenderers().containsKey(type), EntityType.getKey(type).toString());
            }
        }
        // The count is pinned at 17, so adding or removing a mod entity type means changing this
        // number.
        assertEquals(17, types);
        assertTrue(mc.getEntityModels().hasLayer(GuardModel.LAYER));
        assertTrue(mc.getEntityModels().hasLayer(BuilderModel.LAYER));
        // Every entry of the mod's particle register needs a provider in the client's particle
        // engine, and the failure message names the particle's id.
        for (var particle : ModParticles.PARTICLE_TYPES.getEntries()) {
            assertTrue(mc.particleEngine.hasProvider(particle.get()), particle.getId().toString());
        }
        // The register is pinned at 7 entries, so a new particle also changes this number.
        assertEquals(7, ModParticles.PARTICLE_TYPES.getEntries().size());
    }

    @Test
    void theThronesBlockAndItemColoursFollowItsColor() {
        BlockPos site = TestGame.freshSite().east(3);
        Minecraft mc = TestGame.GAME.client;
        ThroneBlock.place(TestGame.level(), site, Direction.NORTH, DyeColor.BLUE);
        // Colours are compared as ARGB ints: getTextureDiffuseColor gives the colour, and OR-ing
        // in 0xFF000000 sets full alpha, the form the handlers are expected to return.
        int blue = 0xFF000000 | DyeColor.BLUE.getTextureDiffuseColor();
        // The state is read from the client's level, which is also the level passed to the block
        // colour handler.
        BlockState seat = mc.level.getBlockState(site);
        assertEquals(blue, mc.getBlockColors().getColor(seat, mc.level, site, 0));
        // Only tint index 0 is dyed; other tinted faces keep their texture colour.
        assertEquals(0xFFFFFFFF, mc.getBlockColors().getColor(seat, mc.level, site, 1));

        // A throne item carries its colour in its block state (the loot table copies it there).
        ItemStack item = new ItemStack(ModItems.THRONE.get());
        // Only the COLOR property is set in the component, so the item handler has to read that
        // one property.
        item.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(ThroneBlock.COLOR, DyeColor.BLUE));
        assertEquals(blue, mc.getItemColors().getColor(item, 0));
        assertEquals(0xFFFFFFFF, mc.getItemColors().getColor(item, 1));
        // A throne item with no stored colour shows red.
        assertEquals(0xFF000000 | DyeColor.RED.getTextureDiffuseColor(),
                mc.getItemColors().getColor(new ItemStack(ModItems.THRONE.get()), 0));
    }
}
