/*
 * Adds three cutout passes over the prisoner model for villager prisoners only: clothes picked by
 * villager type, then the scarf and its trim tinted from the prisoner's two dye colours. Clothes
 * textures are built from the type's registry key and cached per layer instance.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.CybeRo;
import com.cybero.client.model.PrisonerModel;
import com.cybero.entity.village.PrisonerEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * Draws a villager prisoner's biome clothes and his tinted scarf.
 */
public class PrisonerClothesLayer extends RenderLayer<PrisonerEntity, PrisonerModel> {
    private static final ResourceLocation SCARF = CybeRo.id("textures/entity/prisoner/scarf.png");
    private static final ResourceLocation SCARF_TRIM = CybeRo.id("textures/entity/prisoner/scarf_trim.png");

    /**
     * Opaque white tint, so the clothes keep their own texture colours.
     */
    private static final int UNTINTED = 0xFFFFFFFF;

    private final Map<VillagerType, ResourceLocation> clothes = new HashMap<>();

    public PrisonerClothesLayer(RenderLayerParent<PrisonerEntity, PrisonerModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, PrisonerEntity prisoner, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible prisoners and every kind other than villager get no clothes or scarf.
        if (prisoner.isInvisible() || prisoner.kind() != PrisonerEntity.Kind.VILLAGER) {
            return;
        }

        PrisonerModel model = getParentModel();
        renderColoredCutoutModel(model, clothesFor(prisoner.getVillagerData().getType()), poseStack, buffer, packedLight, prisoner, UNTINTED);
        // Scarf and trim share the parent model; each pass multiplies its sheet by the dye's
        // diffuse colour.
        renderColoredCutoutModel(model, SCARF, poseStack, buffer, packedLight, prisoner, prisoner.scarfColor().getTextureDiffuseColor());
        renderColoredCutoutModel(model, SCARF_TRIM, poseStack, buffer, packedLight, prisoner, prisoner.scarfTrim().getTextureDiffuseColor());
    }

    private ResourceLocation clothesFor(VillagerType type) {
        // The registry key keeps its namespace and only its path changes, so minecraft:plains
        // becomes minecraft:textures/entity/villager/type/plains.png.
        return clothes.computeIfAbsent(type, t -> BuiltInRegistries.VILLAGER_TYPE.getKey(t).withPath(path -> "textures/entity/villager/type/" + path + ".png"));
    }
}
