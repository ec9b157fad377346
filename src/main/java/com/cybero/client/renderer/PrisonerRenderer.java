package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.client.model.PrisonerModel;
import com.cybero.entity.village.PrisonerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a prisoner with the body and skin of his kind: a pillager or vindicator on the illager
 * rig, a piglin, or a villager with his clothes and scarf from PrisonerClothesLayer.
 */
public class PrisonerRenderer extends MobRenderer<PrisonerEntity, PrisonerModel> {
    /**
     * These are the game's own skins under the default namespace, so no textures of this mod are
     * needed for the base body.
     */
    private static final ResourceLocation PILLAGER =
            ResourceLocation.withDefaultNamespace("textures/entity/illager/pillager.png");
    private static final ResourceLocation VINDICATOR =
            ResourceLocation.withDefaultNamespace("textures/entity/illager/vindicator.png");
    private static final ResourceLocation PIGLIN =
            ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin.png");
    private static final ResourceLocation VILLAGER =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public PrisonerRenderer(EntityRendererProvider.Context context) {
        // The model bakes all three rigs from the context; 0.5 is the shadow radius.
        super(context, new PrisonerModel(context), 0.5F);
        // The clothes layer draws over the base skin that getTextureLocation picks.
        addLayer(new PrisonerClothesLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(PrisonerEntity prisoner) {
        // The vindicator shares the pillager's rig and differs only in its skin.
        return switch (prisoner.kind()) {
            // The switch has no default, so adding a kind does not compile until it is given a
            // skin here.
            case PILLAGER -> PILLAGER;
            case VINDICATOR -> VINDICATOR;
            case PIGLIN -> PIGLIN;
            case VILLAGER -> VILLAGER;
        };
    }

    @Override
    protected void scale(PrisonerEntity prisoner, PoseStack poseStack, float partialTick) {
        // The model converts distances to the bars with the same scale, so both read it from one
        // place.
        float scale = PrisonerModel.scaleOf(prisoner.kind());
        // The scale is the same on all three axes, so proportions stay as modelled.
        poseStack.scale(scale, scale, scale);
    }
}
