/*
 * GeckoLib render layer that draws a golden axe item at the berserker's hand bones. For each bone
 * it is called with, it acts only on the bones named right_item and left_item, and skips the right
 * one while the entity reports its axe as thrown. Otherwise it moves to that bone's pivot, rotates
 * into hand orientation and renders the shared stack for the matching hand.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cybero.entity.nether.PiglinBerserkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Holds a golden axe in each of the Berserker's hands; the right one is
 * hidden while it is thrown.
 */
public class BerserkerAxesLayer extends GeoRenderLayer<PiglinBerserkerEntity> {

    private static final ItemStack GOLDEN_AXE = new ItemStack(Items.GOLDEN_AXE);

    public BerserkerAxesLayer(GeoRenderer<PiglinBerserkerEntity> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, PiglinBerserkerEntity berserker, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // Bone names must match the model's bone names exactly; every other bone is ignored.
        boolean right = bone.getName().equals("right_item");
        if (!right && !bone.getName().equals("left_item")) {
            return;
        }
        if (right && berserker.isAxeThrown()) {
            return; // the right axe is in flight; the hand stays empty
        }

        poseStack.pushPose();
        RenderUtil.translateToPivotPoint(poseStack, bone);
        // These three rotations turn the bone's frame into the frame the item renderer expects for
        // a held item; their order matters because rotations do not commute.
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // The boolean is true for the left hand so the item is mirrored, and the seed differs by
        // one between the hands.
        Minecraft.getInstance().getItemRenderer().renderStatic(berserker, GOLDEN_AXE,
                right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                        : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                !right, poseStack, bufferSource, berserker.level(), packedLight, OverlayTexture.NO_OVERLAY,
                berserker.getId() + (right ? 0 : 1));
        poseStack.popPose();
    }
}
