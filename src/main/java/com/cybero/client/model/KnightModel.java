package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.KnightEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The knight on foot: villager skin over the knight geometry, with the lance
 * bone hidden.
 *
 * <p>The head skin is scaled down slightly while a helmet covers it.</p>
 */
public class KnightModel extends DefaultedEntityGeoModel<KnightEntity> {

    public static final ResourceLocation VILLAGER_SKIN = ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    // Scale of the head skin while a helmet covers it.
    public static final float HEAD_IN_HELMET = 0.85F;

    /**
     * The same scale is set on all three axes. Passing false restores 1, so a bone shrunk on an
     * earlier frame returns to full size.
     */
    public static void fitHeadInHelmet(GeoBone headSkin, boolean helm) {
        float s = helm ? HEAD_IN_HELMET : 1F;
        headSkin.setScaleX(s);
        headSkin.setScaleY(s);
        headSkin.setScaleZ(s);
    }

    public KnightModel() {
        super(CybeRo.id("knight"));
    }

    @Override
    public ResourceLocation getTextureResource(KnightEntity knight) {
        return VILLAGER_SKIN;
    }

    @Override
    public void setCustomAnimations(KnightEntity knight, long instanceId,
            AnimationState<KnightEntity> animationState) {
        // The rotations below are added to what the animation set, so the super call must come
        // first.
        super.setCustomAnimations(knight, instanceId, animationState);
        GeoBone lance = getAnimationProcessor().getBone("lance");
        if (lance != null) {
            // Never shown on foot.
            lance.setHidden(true);
        }
        GeoBone headSkin = getAnimationProcessor().getBone("head_skin");
        if (headSkin != null) {
            // On foot the head skin is always shrunk to fit inside the helmet.
            fitHeadInHelmet(headSkin, true);
        }
        // The bones do not turn themselves; Geo exposes the look angles to read.
        GeoBone head = getAnimationProcessor().getBone("head");
        if (head != null && !knight.isDeadOrDying()) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            // The look angles arrive in degrees and are converted to radians. The yaw is wrapped
            // into -180..180 first so the head never turns the long way round.
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD);
            // This clears the change flags the rotation just set.
            head.resetStateChanges();
        }
    }
}
