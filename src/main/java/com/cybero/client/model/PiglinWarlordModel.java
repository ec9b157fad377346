/*
 * Draws the warlord from the default GeckoLib resources for its id. After the default animation
 * pass, it turns the head bone by a damped share of the look angles while the warlord is alive.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.nether.PiglinWarlordEntity;

import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The warlord uses the default geometry, texture and animations for its id.
 */
public class PiglinWarlordModel extends DefaultedEntityGeoModel<PiglinWarlordEntity> {

    public PiglinWarlordModel() {
        super(CybeRo.id("piglin_warlord"));
    }

    @Override
    public void setCustomAnimations(PiglinWarlordEntity warlord, long uniqueID,
            AnimationState<PiglinWarlordEntity> animationState) {
        super.setCustomAnimations(warlord, uniqueID, animationState);
        // The head follows only 70% of the look angles.
        GeoBone head = getAnimationProcessor().getBone("head");
        // The head gets no look turn while the warlord is dying.
        if (head != null && !warlord.isDeadOrDying()) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            // Each angle is scaled after conversion: a wrapped yaw of 60° adds 42°, about 0.73
            // rad, and a pitch of −30° adds −21°.
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD * 0.7F);
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD * 0.7F);
            head.resetStateChanges();
        }
    }
}
