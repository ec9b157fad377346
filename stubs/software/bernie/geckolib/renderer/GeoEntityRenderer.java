// Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer that poses and draws a GeckoLib model and its layers (see README).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    @Nullable
    protected T animatable;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;
    // The pose at the entity's feet for the frame being drawn: bones that track matrices are placed relative to it.
    private Matrix4f entityRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public long getInstanceId(T animatable) {
        return animatable.getId();
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        this.animatable = entity;
        defaultRender(poseStack, entity, bufferSource, entityYaw, partialTick, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** The whole pass: model and render type, rotations and scale, the animation pass and bones, layers, final hook. */
    public void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, float yaw, float partialTick,
                              int packedLight) {
        // Unlike GeckoLib, which fires its pre- and post-render events around this pass and lets a
        // pre-render listener cancel the model and layers, this stub fires no events and always
        // draws everything.
        poseStack.pushPose();
        int overlay = getPackedOverlay(animatable, partialTick);
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(animatable));
        RenderType renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        VertexConsumer buffer = renderType == null ? null : bufferSource.getBuffer(renderType);
        preRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight, overlay, -1);
        actuallyRender(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, false, partialTick, packedLight,
                overlay, -1);
        applyRenderLayers(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        postRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight, overlay, -1);
        renderFinal(poseStack, animatable, bakedModel, bufferSource, buffer, partialTick, packedLight, overlay, -1);
        poseStack.popPose();
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
                          @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int colour) {
        this.entityRenderTranslations = new Matrix4f(poseStack.last().pose());
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
    }

    /** Turns the model to the entity, runs the animation pass (first pass only), then draws the bones. */
    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
                               MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
                               float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        LivingEntity living = animatable instanceof LivingEntity l ? l : null;
        float bodyYaw = living != null ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(partialTick, animatable.yRotO, animatable.getYRot());
        float headYaw = living != null ? Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot) : bodyYaw;
        // This stub makes no vehicle adjustment. GeckoLib, like vanilla's living renderer, clamps
        // the head yaw of an entity riding a living vehicle to the body and turns the body toward
        // the head; here netHeadYaw is the raw difference.
        float netHeadYaw = headYaw - bodyYaw;
        float headPitch = Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
        float ageInTicks = animatable.tickCount + partialTick;
        applyRotations(animatable, poseStack, ageInTicks, bodyYaw, partialTick, 1.0F);
        if (!isReRender) {
            // The stand-in keeps no walk animation state: the limbs follow this tick's horizontal movement.
            double dx = animatable.getX() - animatable.xo;
            double dz = animatable.getZ() - animatable.zo;
            float limbSwingAmount = living != null && living.isAlive() ? Math.min(1.0F, (float) Math.sqrt(dx * dx + dz * dz) * 4.0F) : 0.0F;
            float limbSwing = ageInTicks * 0.6F * limbSwingAmount;
            boolean moving = Math.abs(limbSwingAmount) >= 0.015F;
            AnimationState<T> state = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, moving);
            state.setData(DataTickets.TICK, (double) ageInTicks);
            state.setData(DataTickets.ENTITY, animatable);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(animatable.isPassenger(),
                    living != null && living.isBaby(), -netHeadYaw, -headPitch));
            this.model.handleAnimations(animatable, getInstanceId(animatable), state);
        }
        poseStack.translate(0.0F, 0.01F, 0.0F);
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * A tracked bone's pivot relative to the entity's feet, unscaled by the renderer's scale, added to the
     * entity's position: where the bone is in the world.
     */
    @Override
    public void trackBone(PoseStack poseStack, T animatable, GeoBone bone) {
        if (!bone.isTrackingMatrices()) {
            return;
        }
        // GeckoLib stores a tracked bone's model-space, local-space and world-space matrices on
        // the bone; this stub records only the world position worked out below.
        Matrix4f local = new Matrix4f(entityRenderTranslations).invert().mul(poseStack.last().pose());
        Vector4f pivot = local.transform(new Vector4f(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F,
                bone.getPivotZ() / 16.0F, 1.0F));
        Vec3 at = animatable.position();
        bone.setWorldPosition(at.x + pivot.x() / scaleWidth, at.y + pivot.y() / scaleHeight, at.z + pivot.z() / scaleWidth);
    }

    @Override
    public void renderFinal(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                            @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        GeoRenderer.super.renderFinal(poseStack, animatable, model, bufferSource, buffer, partialTick, packedLight, packedOverlay,
                colour);
    }

    /** Turns the body to its yaw and tips a dying entity over, as far as getDeathMaxRotation allows. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick,
                                  float nativeScale) {
        // This stub applies only the yaw turn and the death tilt. GeckoLib, following vanilla's
        // living renderer, also adds the freezing shake, lays sleeping entities along their bed,
        // spins entities in a riptide attack and flips entities named to be drawn upside down.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
        if (animatable instanceof LivingEntity living && living.deathTime > 0) {
            float fall = Math.min(1.0F, Mth.sqrt((living.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(fall * getDeathMaxRotation(animatable)));
        }
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90.0F;
    }

    public int getPackedOverlay(T animatable, float u) {
        if (animatable instanceof LivingEntity living) {
            return LivingEntityRenderer.getOverlayCoords(living, u);
        }
        return OverlayTexture.NO_OVERLAY;
    }
}
