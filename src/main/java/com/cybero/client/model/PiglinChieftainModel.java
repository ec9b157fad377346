/*
 * Draws the chieftain with its GeckoLib geometry and animations under the vanilla piglin brute
 * texture. While it is alive, each frame turns the head bone by the look angles on top of the
 * animated pose.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.nether.PiglinChieftainEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The "piglin_chieftain" geometry wears the vanilla piglin brute texture.
 */
public class PiglinChieftainModel extends DefaultedEntityGeoModel<PiglinChieftainEntity> {

    /**
     * This is the same vanilla path that PiglinBerserkerModel uses.
     */
    private static final ResourceLocation BRUTE_TEXTURE = ResourceLocation
            .withDefaultNamespace("textures/entity/piglin/piglin_brute.png");

    public PiglinChieftainModel() {
        super(CybeRo.id("piglin_chieftain"));
    }

    @Override
    public ResourceLocation getTextureResource(PiglinChieftainEntity chieftain) {
        return BRUTE_TEXTURE;
    }

    @Override
    public void setCustomAnimations(PiglinChieftainEntity chieftain, long uniqueID,
            AnimationState<PiglinChieftainEntity> animationState) {
        super.setCustomAnimations(chieftain, uniqueID, animationState);
        GeoBone head = getAnimationProcessor().getBone("head");
        // Once the chieftain is dying, the head is left to the animation alone.
        if (head != null && !chieftain.isDeadOrDying()) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            // Angles arrive in degrees and are added in radians; wrapping keeps the yaw in
            // −180..180, so −190° becomes 170°, about 2.97 rad.
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD);
            head.resetStateChanges();
        }
    }
}
