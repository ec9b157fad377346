package com.cybero.client.renderer;

import com.cybero.CybeRo;
import com.cybero.entity.dragon.FireDragonEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Lights the dragon's emissive pixels, or switches to the soul-coloured glow mask while
 * the dragon is enraged. GeckoLib finds the default glow mask itself; we only pick a
 * different texture.
 */
public class DragonGlowLayer extends AutoGlowingGeoLayer<FireDragonEntity> {

    private static final ResourceLocation SOUL_GLOW =
            CybeRo.id("textures/entity/dragon/dragon_fire_glowmask_soul.png");

    public DragonGlowLayer(GeoRenderer<FireDragonEntity> renderer) {
        super(renderer);
    }

    @Override
    protected RenderType getRenderType(FireDragonEntity dragon, MultiBufferSource bufferSource) {
        // The parent returns GeckoLib's glow-mask render type only when a glow mask exists for the
        // current texture; comparing against it means the soul mask replaces the amber one and
        // never adds a glow to a dragon that has none.
        RenderType amber = super.getRenderType(dragon, bufferSource);
        if (dragon.isEnraged()
                && amber == AutoGlowingTexture.getRenderType(getTextureResource(dragon))) {
            return RenderType.entityTranslucentEmissive(SOUL_GLOW);
        }
        return amber;
    }
}
