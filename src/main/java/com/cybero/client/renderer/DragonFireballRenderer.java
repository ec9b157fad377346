/*
 * Renders a fireball entity as two camera-facing textured quads at full brightness. The entity's
 * kind picks the ball size and isSoul picks the texture. render moves to the middle of the
 * bounding box and aligns with the camera, then draws a larger additive outer quad rotating one
 * way and the main emissive quad rotating the other. The quad and vertex helpers emit a unit
 * square at the current pose, so all sizing comes from the scale applied before them.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cybero.CybeRo;
import com.cybero.entity.dragon.DragonFireballEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a dragon fireball as two counter-rotating, camera-facing quads: an
 * additive outer corona and the emissive ball itself, sized by the fireball's
 * kind. Soul fireballs use their own texture.
 */
public class DragonFireballRenderer extends EntityRenderer<DragonFireballEntity> {

    private static final ResourceLocation TEXTURE =
            CybeRo.id("textures/entity/dragon/fireball.png");
    private static final ResourceLocation SOUL_TEXTURE =
            CybeRo.id("textures/entity/dragon/fireball_soul.png");

    public DragonFireballRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected int getBlockLightLevel(DragonFireballEntity entity, BlockPos pos) {
        // A fireball is a light source in its own right
        return 15;
    }

    @Override
    public void render(DragonFireballEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ResourceLocation texture = getTextureLocation(entity);
        // Kind values other than 1, 2 and 3 fall to the default size of 2.3.
        float ballSize = switch (entity.kind()) {
            case 1 -> 4.2F;
            case 2 -> 8.5F;
            case 3 -> 1.2F;
            default -> 2.3F;
        };
        // The main quad is twice the ball size: kind 2 gives a quad 17 blocks wide and a corona
        // 27.2 blocks wide.
        float size = ballSize * 2.0F;
        float age = entity.tickCount + partialTick;

        poseStack.pushPose();
        poseStack.translate(0.0F, entity.getBbHeight() / 2.0F, 0.0F);
        // Applying the camera rotation turns the quads to face the viewer.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());

        // Outer additive corona, spinning the opposite way
        poseStack.pushPose();
        // The corona is 1.6 times the main quad; its own push and pop keep this scale and spin off
        // the ball.
        poseStack.scale(size * 1.6F, size * 1.6F, size * 1.6F);
        // Spins at -9 degrees per tick against the ball's +14.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-age * 9.0F));
        // 0xF000F0 is full block and sky light; the eyes type blends additively, and color
        // 0x70707070 scales each channel to about 44%.
        quad(buffer.getBuffer(RenderType.eyes(texture)), poseStack, 0xF000F0, 0x70707070);
        poseStack.popPose();

        // The fireball itself
        poseStack.scale(size, size, size);
        poseStack.mulPose(Axis.ZP.rotationDegrees(age * 14.0F));
        // Full opaque white leaves the texture unchanged.
        quad(buffer.getBuffer(RenderType.entityTranslucentEmissive(texture)), poseStack,
                0xF000F0, 0xFFFFFFFF);
        poseStack.popPose();

        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** A camera-facing unit quad, upright, at the current pose scale. */
    private static void quad(VertexConsumer consumer, PoseStack poseStack, int light, int color) {
        PoseStack.Pose pose = poseStack.last();
        // Vertices run counter-clockwise from bottom-left, with v = 1 at the bottom so the texture
        // appears upright.
        vertex(consumer, pose, light, color, -0.5F, -0.5F, 0, 1);
        vertex(consumer, pose, light, color, 0.5F, -0.5F, 1, 1);
        vertex(consumer, pose, light, color, 0.5F, 0.5F, 1, 0);
        vertex(consumer, pose, light, color, -0.5F, 0.5F, 0, 0);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, int light, int color,
                               float x, float y, int u, int v) {
        // z is 0 so the quad lies flat in the camera-facing plane.
        consumer.addVertex(pose, x, y, 0.0F)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(DragonFireballEntity entity) {
        return entity.isSoul() ? SOUL_TEXTURE : TEXTURE;
    }
}
