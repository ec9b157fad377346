package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cybero.client.model.PiglinChieftainModel;
import com.cybero.entity.nether.PiglinChieftainEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the Chieftain in two passes: his body, then his gear through
 * {@link ChieftainGearLayer}.
 */
public class PiglinChieftainRenderer extends GeoEntityRenderer<PiglinChieftainEntity> {

    // the pass being drawn: body first, then gear over it
    private boolean drawingGear;

    public PiglinChieftainRenderer(EntityRendererProvider.Context context) {
        super(context, new PiglinChieftainModel());

        this.shadowRadius = 0.5F;

        addRenderLayer(new ChieftainGearLayer(this));
    }

    /**
     * Set by the gear layer around its pass; it must be reset to false afterwards or the next body
     * pass draws nothing.
     */
    void setDrawingGear(boolean drawingGear) {
        this.drawingGear = drawingGear;
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        // preview bones are never drawn
        if (bone.getName().startsWith("preview_")) {
            // Only this bone's cubes are skipped here; unlike a renderRecursively override, its
            // children still draw.
            return;
        }

        // gear bones draw only in the gear pass, the rest only in the body pass
        if (bone.getName().startsWith("gear_") != drawingGear) {
            return;
        }

        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }
}
