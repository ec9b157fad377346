package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.KingEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The king: villager skin, with the regalia bones (scepter and crown)
 * toggled by his state.
 */
public class KingModel extends DefaultedEntityGeoModel<KingEntity> {

    public KingModel() {
        super(CybeRo.id("king"));
    }

    @Override
    public ResourceLocation getTextureResource(KingEntity king) {
        return KnightModel.VILLAGER_SKIN;
    }

    // Share of the look angles applied to the head while he is not standing.
    private static final float SEATED_LOOK = 0.35F;

    @Override
    public void setCustomAnimations(KingEntity king, long instanceId,
            AnimationState<KingEntity> animationState) {
        // The super call runs first so that the bone changes below go on top of the animated pose.
        super.setCustomAnimations(king, instanceId, animationState);
        GeoBone scepter = getAnimationProcessor().getBone("regalia_scepter");
        if (scepter != null) {
            // Hidden while armed, and late in the death animation.
            scepter.setHidden(king.isArmed() || (king.isDeadOrDying() && king.deathTime >= 41));
        }
        GeoBone crown = getAnimationProcessor().getBone("regalia_crown");
        if (crown != null) {
            // Hidden late in the death animation.
            crown.setHidden(king.isDeadOrDying() && king.deathTime >= 41);
        }
        GeoBone head = getAnimationProcessor().getBone("head");
        if (head != null && !king.isDeadOrDying()) {
            // Standing gives the full look. Any other court state scales both angles by
            // SEATED_LOOK, so a yaw of 40 degrees turns the head 14 degrees.
            float permitted = king.getCourt() == KingEntity.Court.STANDING ? 1 : SEATED_LOOK;
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            // The yaw is wrapped into -180..180 before it is clamped, so a raw 300 becomes -60
            // rather than 75.
            float yaw = Mth.clamp(Mth.wrapDegrees(data.netHeadYaw()), -75, 75);
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD * permitted);
            head.setRotY(head.getRotY() + yaw * Mth.DEG_TO_RAD * permitted);
            // Resetting state changes keeps the added rotation from being reported as an animation
            // change.
            head.resetStateChanges();
        }
    }
}
