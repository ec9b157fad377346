/*
 * Draws the berserker with its GeckoLib geometry and animations under the vanilla piglin brute
 * texture. While it is alive, each frame adds the entity's look angles to the head bone.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.nether.PiglinBerserkerEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The berserker wears the vanilla piglin brute texture.
 */
public class PiglinBerserkerModel extends DefaultedEntityGeoModel<PiglinBerserkerEntity> {

    /**
     * PiglinChieftainModel declares the same vanilla path.
     */
    private static final ResourceLocation BRUTE_TEXTURE = ResourceLocation
            .withDefaultNamespace("textures/entity/piglin/piglin_brute.png");

    public PiglinBerserkerModel() {
        super(CybeRo.id("piglin_berserker"));
    }

    @Override
    public ResourceLocation getTextureResource(PiglinBerserkerEntity berserker) {
        return BRUTE_TEXTURE;
    }

    @Override
    public void setCustomAnimations(PiglinBerserkerEntity berserker, long uniqueID,
            AnimationState<PiglinBerserkerEntity> animationState) {
        super.setCustomAnimations(berserker, uniqueID, animationState);
        GeoBone head = getAnimationProcessor().getBone("head");
        // A dying berserker keeps only the animated head pose.
        if (head != null && !berserker.isDeadOrDying()) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            // Yaw is wrapped to −180°..180° before the degrees-to-radians conversion, so 200°
            // becomes −160°, about −2.79 rad; pitch is added as given.
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD);
            head.resetStateChanges();
        }
    }
}
