package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.client.model.PiglinWarlordModel;
import com.cybero.entity.nether.PiglinWarlordEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the Warlord.
 */
public class PiglinWarlordRenderer extends GeoEntityRenderer<PiglinWarlordEntity> {

    /**
     * How far the model is shifted along its facing axis after rotation.
     */
    private static final float MODEL_BACK_OFFSET = 0.375F;

    public PiglinWarlordRenderer(EntityRendererProvider.Context context) {
        super(context, new PiglinWarlordModel());

        this.shadowRadius = 1.1F;
    }

    /**
     * Applies the usual rotations, then shifts the model by
     * {@link #MODEL_BACK_OFFSET} in its rotated frame.
     */
    @Override
    protected void applyRotations(PiglinWarlordEntity warlord, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(warlord, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
        // Applied after the rotations, so the offset follows the warlord's facing rather than a
        // fixed world axis.
        poseStack.translate(0.0F, 0.0F, MODEL_BACK_OFFSET);
    }

    @Override
    protected float getDeathMaxRotation(PiglinWarlordEntity warlord) {
        // Zero stops the death tilt.
        return 0.0F;
    }
}
