/*
 * Renders the guard with the vanilla humanoid mob renderer around a GuardModel, returning the
 * vanilla villager texture as its base skin and shrinking it in scale. Two layers are added on
 * top, in order: GuardClothesLayer for skin, dyed clothes and gear, and then armour. The armour
 * uses the zombie-villager armour models so the pieces fit the villager-shaped body.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.client.model.GuardModel;
import com.cybero.entity.village.GuardEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * A guard: the villager skin with clothes and armour layers on top.
 */
public class GuardRenderer extends HumanoidMobRenderer<GuardEntity, GuardModel> {

    private static final ResourceLocation SKIN =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    // Villager-sized.
    private static final float VILLAGER_SCALE = 0.9375f;

    public GuardRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius handed to the humanoid mob renderer.
        super(context, new GuardModel(context.bakeLayer(GuardModel.LAYER)), 0.5f);
        addLayer(new GuardClothesLayer(this));
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE_VILLAGER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE_VILLAGER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(GuardEntity guard) {
        return SKIN;
    }

    @Override
    protected void scale(GuardEntity guard, PoseStack poseStack, float partialTick) {
        // 0.9375 is 15/16 applied to all three axes, so every dimension shrinks by one sixteenth
        // while proportions stay the same.
        poseStack.scale(VILLAGER_SCALE, VILLAGER_SCALE, VILLAGER_SCALE);
    }
}
