package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cybero.client.model.FireDragonModel;
import com.cybero.entity.dragon.FireDragonEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The fire dragon as a scaled GeckoLib model, with glow and heat layers, and client-side
 * tracking of where its mouth is and which way its snout points.
 */
public class FireDragonRenderer extends GeoEntityRenderer<FireDragonEntity> {

    public FireDragonRenderer(EntityRendererProvider.Context context) {
        super(context, new FireDragonModel());
        withScale(2.6f);
        shadowRadius = 5.72f;
        addRenderLayer(new DragonGlowLayer(this));
        addRenderLayer(new DragonHeatLayer(this));
    }

    @Override
    protected void applyRotations(FireDragonEntity dragon, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(dragon, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);

        // Pitch and bank (including the spiral roll) are applied on top of the yaw.
        float pitch = Mth.lerp(partialTick, dragon.xRotO, dragon.getXRot());
        // Bank and spiral roll are summed so one Z rotation covers both.
        float bank = Mth.lerp(partialTick, dragon.bankO, dragon.bank)
                + Mth.lerp(partialTick, dragon.spiralO, dragon.spiral);
        // Skipping the translate pair when level keeps the pose untouched.
        if (pitch == 0f && bank == 0f) {
            return;
        }
        // Translating up, rotating, then translating back pivots pitch and bank around this height
        // instead of the feet; reversing the order would swing the body around its base.
        poseStack.translate(0f, 2.8125f, 0f); // Pivot above the entity's feet.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-bank));
        poseStack.translate(0f, -2.8125f, 0f);
    }

    @Override
    protected float getDeathMaxRotation(FireDragonEntity dragon) {
        // No sideways death roll.
        return 0f;
    }

    // Turns on matrix tracking for the mouth and head bones so their world positions can be read.
    @Override
    public void renderRecursively(PoseStack poseStack, FireDragonEntity dragon, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        // Only the first pass turns tracking on; layer re-renders reuse the same bones and must
        // not change their state.
        if (!isReRender && ("mouth".equals(bone.getName()) || "head".equals(bone.getName()))
                && !bone.isTrackingMatrices()) {
            bone.setTrackingMatrices(true);
        }
        super.renderRecursively(poseStack, dragon, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderFinal(PoseStack poseStack, FireDragonEntity dragon, BakedGeoModel model,
                            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                            int packedLight, int packedOverlay, int colour) {
        super.renderFinal(poseStack, dragon, model, bufferSource, buffer, partialTick,
                packedLight, packedOverlay, colour);
        // Records the mouth position and the head-to-mouth direction on the entity.
        model.getBone("mouth").ifPresent(bone -> {
            // The mouth is recorded only once tracking has been turned on by a full render, so the
            // first frame leaves the old value in place.
            if (bone.isTrackingMatrices()) {
                dragon.clientMouth = inWorld(dragon, bone.getWorldPosition());
            }
        });
        model.getBone("head").ifPresent(bone -> {
            // The snout needs this frame's mouth position, so the mouth bone is read first.
            if (bone.isTrackingMatrices() && dragon.clientMouth != null) {
                Vec3 snout = dragon.clientMouth
                        .subtract(inWorld(dragon, bone.getWorldPosition()));
                // A near-zero head-to-mouth vector has no usable direction; null is stored instead
                // of normalising it.
                dragon.clientSnout = snout.lengthSqr() > 1.0e-4 ? snout.normalize() : null;
            }
        });
    }

    // Scales a tracked bone position about the entity's position by the render scale.
    private static Vec3 inWorld(FireDragonEntity dragon, Vector3d p) {
        Vec3 base = dragon.position();
        // Tracked positions come out at model scale about the entity; the offset is multiplied by
        // the same 2.6 passed to withScale, so the two must change together.
        return base.add(new Vec3(p.x, p.y, p.z).subtract(base).scale(2.6f));
    }
}
