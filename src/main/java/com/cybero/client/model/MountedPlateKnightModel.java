/*
 * Renders the armoured mounted knight with GeckoLib, reusing the mounted knight's coat textures,
 * animation file and rider scale. On each frame, after the default pass, it shows or hides the
 * rider and the lance and hides every open-helm bone. It then reveals the close-helm pieces by
 * rider stage through PlateKnightModel.showPieces, passing this class's show as the callback.
 * Finally it shows the steel shield unconditionally and turns the head while the horse is ridden.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The armoured mounted knight: the plate rider on the same horse and coats,
 * wearing the close-helm pieces for its stage and always the steel shield.
 */
public class MountedPlateKnightModel extends DefaultedEntityGeoModel<MountedPlateKnightEntity> {

    // Shares the mounted knight's animations.
    private static final ResourceLocation ANIMATIONS = CybeRo.id("animations/entity/knight_mounted.animation.json");

    /**
     * Built the same way as in MountedKnightModel, so one coat index gives the same horse texture
     * in both models.
     */
    private static final ResourceLocation[] COATS = new ResourceLocation[MountedKnightEntity.COATS.length];

    static {
        for (int i = 0; i < COATS.length; i++) {
            COATS[i] = ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_" + MountedKnightEntity.COATS[i] + ".png");
        }
    }

    public MountedPlateKnightModel() {
        super(CybeRo.id("plate_knight_mounted"));
    }

    @Override
    public ResourceLocation getAnimationResource(MountedPlateKnightEntity knight) {
        return ANIMATIONS;
    }

    @Override
    public ResourceLocation getTextureResource(MountedPlateKnightEntity knight) {
        return COATS[knight.getCoat()];
    }

    /**
     * Hides or shows a bone together with its children; a bone name missing from the geometry is
     * ignored.
     */
    private void show(String bone, boolean visible) {
        GeoBone leaf = getAnimationProcessor().getBone(bone);
        if (leaf != null) {
            leaf.setHidden(!visible);
            leaf.setChildrenHidden(!visible);
        }
    }

    @Override
    public void setCustomAnimations(MountedPlateKnightEntity knight, long instanceId,
            AnimationState<MountedPlateKnightEntity> animationState) {
        super.setCustomAnimations(knight, instanceId, animationState);
        GeoBone rider = getAnimationProcessor().getBone("rider");
        if (rider != null) {
            rider.setScaleX(MountedKnightModel.RIDER_SCALE);
            rider.setScaleY(MountedKnightModel.RIDER_SCALE);
            rider.setScaleZ(MountedKnightModel.RIDER_SCALE);
            rider.setHidden(!knight.riderShown());
        }
        GeoBone lance = getAnimationProcessor().getBone("lance");
        if (lance != null) {
            lance.setHidden(!knight.isCharging());
        }
        int stage = knight.getRiderStage();
        // None of the open-helm bone names appears in CLOSE_PIECES, so hiding them first cannot
        // undo anything showPieces shows.
        for (String plate : PlateKnightModel.NOT_IN_CLOSE) {
            show(plate, false);
        }
        // Group s shows while stage ≤ s. At stage 2, the pauldrons, close helm, collar and plume
        // are hidden, while the cuirass and limb plates remain; at stage 4 or above, nothing
        // shows. heraldry_plume_close also needs the captain.
        PlateKnightModel.showPieces(this::show, PlateKnightModel.CLOSE_PIECES, stage, knight.isCaptain());
        show("kite_steel", true);
        GeoBone headSkin = getAnimationProcessor().getBone("head_skin");
        if (headSkin != null) {
            // The head skin shows from stage two on, once the helm is gone.
            headSkin.setHidden(stage < 2);
            // Scale is set to 1 because the skin only shows once the helm is gone.
            KnightModel.fitHeadInHelmet(headSkin, false);
        }
        GeoBone head = getAnimationProcessor().getBone("head");
        if (head != null && knight.hasRider()) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD);
            head.resetStateChanges();
        }
    }
}
