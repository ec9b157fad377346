/*
 * Renders the mounted knight with GeckoLib, taking the horse texture from the entity's coat index.
 * After the default animation pass on each frame, the rider bone is rescaled and shown or hidden,
 * the lance follows the charge state, and the head skin takes the helmet scale. The head follows
 * the look angles while someone rides.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.MountedKnightEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The mounted knight: a horse in one of the vanilla horse coats with the
 * rider bone on its back; the lance shows while charging.
 */
public class MountedKnightModel extends DefaultedEntityGeoModel<MountedKnightEntity> {

    public static final float HORSE_SCALE = 1.1F;

    // Scale applied to the rider bone.
    public static final float RIDER_SCALE = 0.8522727F;

    /**
     * Holds one vanilla horse texture for each entry of MountedKnightEntity.COATS, in the same
     * order, so a coat index picks its path directly; a coat name n maps to
     * textures/entity/horse/horse_n.png.
     */
    private static final ResourceLocation[] COATS = new ResourceLocation[MountedKnightEntity.COATS.length];

    static {
        for (int i = 0; i < COATS.length; i++) {
            COATS[i] = ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_" + MountedKnightEntity.COATS[i] + ".png");
        }
    }

    public MountedKnightModel() {
        super(CybeRo.id("knight_mounted"));
    }

    @Override
    public ResourceLocation getTextureResource(MountedKnightEntity knight) {
        // getCoat() must lie between 0 and COATS.length − 1, or the array lookup throws.
        return COATS[knight.getCoat()];
    }

    @Override
    public void setCustomAnimations(MountedKnightEntity knight, long instanceId,
            AnimationState<MountedKnightEntity> animationState) {
        super.setCustomAnimations(knight, instanceId, animationState);
        GeoBone rider = getAnimationProcessor().getBone("rider");
        if (rider != null) {
            rider.setScaleX(RIDER_SCALE);
            rider.setScaleY(RIDER_SCALE);
            rider.setScaleZ(RIDER_SCALE);
            rider.setHidden(!knight.riderShown());
        }
        GeoBone lance = getAnimationProcessor().getBone("lance");
        if (lance != null) {
            lance.setHidden(!knight.isCharging());
        }
        GeoBone headSkin = getAnimationProcessor().getBone("head_skin");
        if (headSkin != null) {
            KnightModel.fitHeadInHelmet(headSkin, true);
        }
        GeoBone head = getAnimationProcessor().getBone("head");
        // Without a rider, the head bone keeps only its animated pose.
        if (head != null && knight.hasRider()) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            // Adds the pitch and the wrapped yaw, in radians, on top of the animated rotation; a
            // yaw of 270° wraps to −90°, which is about −1.57 rad.
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD);
            head.resetStateChanges();
        }
    }
}
