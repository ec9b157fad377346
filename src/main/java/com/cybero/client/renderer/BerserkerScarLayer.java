/*
 * Adds a second pass over the already-baked berserker model, drawing it again with the scar
 * texture on a cutout render type so only the scar's opaque pixels show over the base skin.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cybero.CybeRo;
import com.cybero.entity.nether.PiglinBerserkerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws the face scar over the GeckoLib model; skipped while invisible. */
public class BerserkerScarLayer extends GeoRenderLayer<PiglinBerserkerEntity> {

    private static final ResourceLocation SCAR =
            CybeRo.id("textures/entity/piglin_berserker_scar.png");

    public BerserkerScarLayer(GeoRenderer<PiglinBerserkerEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, PiglinBerserkerEntity berserker, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        if (berserker.isInvisible()) {
            return;
        }
        // Cutout drops transparent texels, and no-cull also draws back faces.
        RenderType scar = RenderType.entityCutoutNoCull(SCAR);
        // Re-renders the same baked model with the same pose and light into the scar buffer; -1 is
        // opaque white in packed ARGB, so the texture is untinted.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, berserker, scar,
                bufferSource.getBuffer(scar), partialTick, packedLight, packedOverlay, -1);
    }
}
