/*
 * Draws a guard's clothing as four cutout passes of the parent model, in a fixed order so each
 * texture lands over the one before. The passes are the villager-type skin untinted, the surcoat
 * tinted with the guard's surcoat dye, the trim tinted with its trim dye, and then the gear
 * untinted. The skin texture for each villager type is built from the type's registry key and
 * cached in a map owned by this layer.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cybero.CybeRo;
import com.cybero.client.model.GuardModel;
import com.cybero.entity.village.GuardEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * Paints a guard: the villager type skin, a dyed surcoat over it, dyed trim over that,
 * and the gear on top.
 */
public class GuardClothesLayer extends RenderLayer<GuardEntity, GuardModel> {

    private static final ResourceLocation SURCOAT =
            CybeRo.id("textures/entity/guard/surcoat.png");
    private static final ResourceLocation TRIM =
            CybeRo.id("textures/entity/guard/surcoat_trim.png");
    private static final ResourceLocation GEAR =
            CybeRo.id("textures/entity/guard/gear.png");
    /**
     * Opaque white, passed as the tint when a texture's own colours should show unchanged.
     */
    private static final int UNTINTED = 0xFFFFFFFF;

    /**
     * One texture location per villager type, filled lazily by clothesFor, so it grows only with
     * the number of distinct types rendered.
     */
    private final Map<VillagerType, ResourceLocation> clothes = new HashMap<>();

    public GuardClothesLayer(RenderLayerParent<GuardEntity, GuardModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       GuardEntity guard, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible guards get none of the passes.
        if (guard.isInvisible()) {
            return;
        }
        GuardModel model = getParentModel();
        renderColoredCutoutModel(model, clothesFor(guard.getVillagerData().getType()),
                poseStack, buffer, packedLight, guard, UNTINTED);
        // Surcoat before trim, because later cutout passes over the same geometry cover the
        // earlier ones.
        renderColoredCutoutModel(model, SURCOAT, poseStack, buffer, packedLight, guard,
                guard.getSurcoatColor().getTextureDiffuseColor());
        renderColoredCutoutModel(model, TRIM, poseStack, buffer, packedLight, guard,
                guard.getTrimColor().getTextureDiffuseColor());
        renderColoredCutoutModel(model, GEAR, poseStack, buffer, packedLight, guard, UNTINTED);
    }

    /**
     * Keeps the key's namespace and rewrites its path: minecraft:plains becomes
     * minecraft:textures/entity/villager/type/plains.png. computeIfAbsent builds each type's
     * location only once.
     */
    private ResourceLocation clothesFor(VillagerType type) {
        return clothes.computeIfAbsent(type, t -> BuiltInRegistries.VILLAGER_TYPE.getKey(t)
                .withPath(path -> "textures/entity/villager/type/" + path + ".png"));
    }
}
