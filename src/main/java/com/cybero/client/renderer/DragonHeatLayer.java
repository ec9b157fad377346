/*
 * Draws an extra pass of the fire dragon's model with a heat texture whose grey level follows the
 * dragon's heat, on top of what its GeckoLib renderer already drew. Each frame, render
 * interpolates heat between the last tick and this one and skips the pass when heat is near zero
 * or the dragon is invisible. Otherwise it scales heat by a sine flicker and re-renders the baked
 * model through the eyes render type, using the result as a grey tint.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cybero.CybeRo;
import com.cybero.entity.dragon.FireDragonEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The heat mask drawn greyscale at full brightness, its intensity following the dragon's
 * interpolated heat value. Uses the emissive eyes render type.
 */
public class DragonHeatLayer extends GeoRenderLayer<FireDragonEntity> {

    private static final ResourceLocation HEAT =
            CybeRo.id("textures/entity/dragon/dragon_fire_heat.png");
    private static final ResourceLocation SOUL_HEAT =
            CybeRo.id("textures/entity/dragon/dragon_fire_heat_soul.png");

    public DragonHeatLayer(GeoRenderer<FireDragonEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, FireDragonEntity dragon, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        // Blends heatO toward heat by partialTick so the intensity moves smoothly between ticks:
        // heatO 0.2, heat 0.6 at partialTick 0.5 gives 0.4.
        float heat = Mth.lerp(partialTick, dragon.heatO, dragon.heat);
        // Below 0.02 the grey would be about 5 of 255, so the pass is dropped entirely, as it is
        // for invisible dragons.
        if (heat < 0.02f || dragon.isInvisible()) {
            return;
        }
        // A slow flicker so the throat glow lives instead of holding still.
        heat *= 0.85f + 0.15f * Mth.sin((dragon.tickCount + partialTick) * 1.7f);
        // The flicker factor runs from 0.7 to 1.0, so heat 0.4 ranges 0.28 to 0.4. At 0.4 this
        // gives c = 102, and any heat above 1 is capped at 255.
        int c = Mth.clamp((int) (heat * 255f), 0, 255);

        // The enraged state swaps in the soul heat texture, matching the texture swap in
        // DragonGlowLayer.
        RenderType glow = RenderType.eyes(dragon.isEnraged() ? SOUL_HEAT : HEAT);
        // Re-renders the whole model with a fixed full-bright light instead of packedLight and
        // with no overlay, so world lighting and hurt tint don't affect the mask; a lower c gives
        // a dimmer mask.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, dragon, glow,
                bufferSource.getBuffer(glow), partialTick, 0xF000F0, OverlayTexture.NO_OVERLAY,
                FastColor.ARGB32.color(255, c, c, c));
    }
}
