/*
 * Draws a living GeckoLib entity's main-hand and off-hand items at two named bones; GeckoLib calls
 * renderForBone once per bone during the render. Each call checks the bone name and the caller's
 * predicate, then picks the matching hand's stack. It moves the pose to the bone's pivot, rotates
 * into the item renderer's hand frame and renders the item inside a pushed pose, so nothing
 * carries over to later bones.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Renders the main-hand and off-hand items on the "right_item" and "left_item" bones,
 * whenever the given predicate allows it.
 */
public class HeldItemsLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {

    /**
     * Tested on every item bone each frame; callers use it to hide items, for example after a
     * death tick.
     */
    private final Predicate<T> shown;

    public HeldItemsLayer(GeoRenderer<T> renderer, Predicate<T> shown) {
        super(renderer);
        this.shown = shown;
    }

    @Override
    public void renderForBone(PoseStack poseStack, T entity, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        boolean right = bone.getName().equals("right_item");
        // Parsed as (not right and not left) or not shown. For any other bone the first part is
        // true, so the predicate is never evaluated.
        if (!right && !bone.getName().equals("left_item") || !shown.test(entity)) {
            return;
        }
        ItemStack stack = right ? entity.getMainHandItem() : entity.getOffhandItem();
        // Empty hands return before pushPose, so every push is matched by the pop below.
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();

        // Where the bone stands in the mob's space; everything after happens around it.
        RenderUtil.translateToPivotPoint(poseStack, bone);

        // Turns the bone's frame into the orientation the item renderer expects for a held item.
        poseStack.mulPose(Axis.ZP.rotationDegrees(180));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        poseStack.mulPose(Axis.YP.rotationDegrees(180));

        // The left hand is flagged as left-handed so its item is mirrored. The seed is the entity
        // id for the right hand and id + 1 for the left, so the two hands don't share one random
        // value.
        Minecraft.getInstance().getItemRenderer().renderStatic(entity, stack,
                right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                !right, poseStack, bufferSource, entity.level(), packedLight,
                OverlayTexture.NO_OVERLAY, entity.getId() + (right ? 0 : 1));
        // Restores the matrix so the next bone renders from its own transform.
        poseStack.popPose();
    }
}
