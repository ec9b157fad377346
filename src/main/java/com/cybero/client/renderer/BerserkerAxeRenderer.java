/*
 * Renders a thrown axe entity as a golden axe item. Each frame it points the entity's yaw along
 * its horizontal motion, rotates the pose into that heading, then rolls it about the Z axis at a
 * steady rate driven by tick count. It then draws the shared item stack in the fixed display
 * context and hands off to the base renderer.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cybero.entity.nether.BerserkerAxeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the spinning golden axe thrown by a Piglin Berserker: the axe
 * turns into its flight direction and the blade tumbles.
 */
public class BerserkerAxeRenderer extends EntityRenderer<BerserkerAxeEntity> {

    private static final ItemStack GOLDEN_AXE = new ItemStack(Items.GOLDEN_AXE);
    /**
     * Degrees of tumble per tick; at 40 a full turn takes 9 ticks.
     */
    private static final float SPIN_SPEED = 40.0F;

    private final ItemRenderer itemRenderer;

    public BerserkerAxeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(BerserkerAxeEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Raises the axe a quarter block above the entity origin.
        poseStack.translate(0.0F, 0.25F, 0.0F);

        Vec3 motion = entity.getDeltaMovement();
        // Only updates the heading while there is horizontal motion, so a nearly stopped axe keeps
        // its last yaw.
        if (motion.horizontalDistanceSqr() > 1.0E-6) {
            // atan2(x, z) in radians times 180/pi gives degrees: motion along +z gives 0 and along
            // +x gives 90.
            entity.setYRot((float) (Mth.atan2(motion.x, motion.z) * (180.0F / Mth.PI)));
        }

        // Offsets the heading by 90 degrees to line the item model up with the direction of
        // flight.
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getYRot() - 90.0F));
        // Adding partialTick keeps the tumble smooth between ticks; the negative sign sets its
        // direction.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-(entity.tickCount + partialTick) * SPIN_SPEED));

        // The entity id is passed as the item render seed.
        this.itemRenderer.renderStatic(GOLDEN_AXE, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());

        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BerserkerAxeEntity entity) {
        // The axe is a block-atlas item; the item renderer binds its own texture.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
