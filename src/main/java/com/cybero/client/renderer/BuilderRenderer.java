/*
 * Humanoid renderer for the builder that uses the model baked from its layer definition, a 0.5
 * shadow radius and the vanilla villager skin as base texture. The clothes layer is drawn on top,
 * and the whole model is scaled down uniformly.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.client.model.BuilderModel;
import com.cybero.entity.village.BuilderEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the Builder as a villager with his capped, apron-clad clothes.
 */
public class BuilderRenderer extends HumanoidMobRenderer<BuilderEntity, BuilderModel> {

    private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace(
            "textures/entity/villager/villager.png");

    /**
     * 0.9375 is 15/16, shrinking the model uniformly on all three axes.
     */
    private static final float VILLAGER_SCALE = 0.9375F;

    public BuilderRenderer(EntityRendererProvider.Context context) {
        super(context, new BuilderModel(context.bakeLayer(BuilderModel.LAYER)), 0.5F);
        // The clothes layer draws with this renderer's model, so it follows the same pose.
        this.addLayer(new BuilderClothesLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(BuilderEntity builder) {
        return SKIN;
    }

    @Override
    protected void scale(BuilderEntity builder, PoseStack poseStack, float partialTick) {
        poseStack.scale(VILLAGER_SCALE, VILLAGER_SCALE, VILLAGER_SCALE);
    }
}
