/*
 * Draws the piglin berserker through GeckoLib with scar and axes layers added on top, and cuts
 * every preview_ bone out of the recursive bone walk so neither it nor anything beneath it is
 * drawn.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cybero.client.model.PiglinBerserkerModel;
import com.cybero.entity.nether.PiglinBerserkerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the berserker with his scar and axes as extra layers.
 */
public class PiglinBerserkerRenderer extends GeoEntityRenderer<PiglinBerserkerEntity> {

    public PiglinBerserkerRenderer(EntityRendererProvider.Context context) {
        super(context, new PiglinBerserkerModel());

        this.shadowRadius = 0.5F;

        // Layers draw in the order added, scar before axes.
        addRenderLayer(new BerserkerScarLayer(this));
        addRenderLayer(new BerserkerAxesLayer(this));
    }

    @Override
    public void renderRecursively(PoseStack poseStack, PiglinBerserkerEntity berserker, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // preview bones are never drawn
        if (bone.getName().startsWith("preview_")) {
            // Returning before the super call skips this bone's cubes and all its child bones,
            // since the superclass is what recurses into children.
            return;
        }

        super.renderRecursively(poseStack, berserker, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
