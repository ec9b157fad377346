/*
 * Render layer that draws the clothing textures over the builder model in three cutout passes. The
 * first pass hides the hat part and draws the clothes for the builder's villager type, looked up
 * once per type and cached. The hat is then shown again for the apron and cap passes, and only the
 * cap receives the builder's dye color.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.CybeRo;
import com.cybero.client.model.BuilderModel;
import com.cybero.entity.village.BuilderEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * Draws the Builder's villager-type clothes under the cap and apron.
 */
public class BuilderClothesLayer extends RenderLayer<BuilderEntity, BuilderModel> {

    private static final ResourceLocation APRON = CybeRo.id("textures/entity/builder/apron.png");
    private static final ResourceLocation COIF = CybeRo.id("textures/entity/builder/cap.png");
    /**
     * -1 is opaque white in packed ARGB, leaving textures untinted.
     */
    private static final int UNTINTED = -1;

    /**
     * Cache of type-to-texture lookups, filled lazily the first time each type is rendered.
     */
    private final Map<VillagerType, ResourceLocation> clothes = new HashMap<>();

    public BuilderClothesLayer(RenderLayerParent<BuilderEntity, BuilderModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, BuilderEntity builder,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (builder.isInvisible()) {
            return;
        }
        BuilderModel model = getParentModel();

        // Clothes portion by portion; only the coif takes the dye color
        model.hat.visible = false;
        // The hat part stays hidden during this pass so the type clothes are not drawn onto it.
        renderColoredCutoutModel(model, clothesFor(builder.getVillagerData().getType()),
                poseStack, buffer, packedLight, builder, UNTINTED);
        // Restored before the apron and cap passes, which do draw the hat part; the model belongs
        // to the parent renderer, so leaving it hidden would carry over to later draws.
        model.hat.visible = true;
        renderColoredCutoutModel(model, APRON, poseStack, buffer, packedLight, builder, UNTINTED);
        renderColoredCutoutModel(model, COIF, poseStack, buffer, packedLight, builder,
                builder.getCoifColor().getTextureDiffuseColor());
    }

    private ResourceLocation clothesFor(VillagerType type) {
        // Builds the path from the type's registry key: minecraft:plains maps to
        // minecraft:textures/entity/villager/type/plains.png.
        return clothes.computeIfAbsent(type, t -> BuiltInRegistries.VILLAGER_TYPE.getKey(t)
                .withPath(path -> "textures/entity/villager/type/" + path + ".png"));
    }
}
