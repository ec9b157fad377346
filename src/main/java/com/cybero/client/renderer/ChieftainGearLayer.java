/*
 * GeckoLib layer that redraws the chieftain model with the gear texture as a cutout pass. Around
 * that redraw it sets a gear-drawing flag on the chieftain renderer, so the renderer's state
 * reflects the gear pass while it runs, and clears the flag afterwards.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cybero.CybeRo;
import com.cybero.entity.nether.PiglinChieftainEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the Chieftain's gear from its overlay texture, telling the renderer
 * while the gear pass runs. Skipped while the Chieftain is invisible.
 */
public class ChieftainGearLayer extends GeoRenderLayer<PiglinChieftainEntity> {

    private static final ResourceLocation GEAR =
            CybeRo.id("textures/entity/piglin_chieftain_gear.png");

    /**
     * Kept as the concrete renderer type because setDrawingGear is called on it.
     */
    private final PiglinChieftainRenderer chieftainRenderer;

    public ChieftainGearLayer(PiglinChieftainRenderer renderer) {
        super(renderer);
        this.chieftainRenderer = renderer;
    }

    @Override
    public void render(PoseStack poseStack, PiglinChieftainEntity chieftain, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        if (chieftain.isInvisible()) {
            return;
        }

        RenderType gear = RenderType.entityCutoutNoCull(GEAR);
        this.chieftainRenderer.setDrawingGear(true);
        // The finally block clears the flag even if re-rendering throws, so a failure does not
        // leave it set for later passes.
        try {
            getRenderer().reRender(bakedModel, poseStack, bufferSource, chieftain, gear,
                    bufferSource.getBuffer(gear), partialTick, packedLight, packedOverlay, -1);
        } finally {
            this.chieftainRenderer.setDrawingGear(false);
        }
    }
}
