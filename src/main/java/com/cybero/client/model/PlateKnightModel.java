/*
 * Renders the plate knight on foot with GeckoLib and the villager skin, choosing on each frame
 * which armour bones show. Armour comes in two sets, open-helm and close-helm; the set not worn is
 * hidden outright. The worn set's pieces are grouped by stage, so a higher stage strips away more
 * groups. showPieces is static and takes the show callback, which lets MountedPlateKnightModel
 * apply the same stage rule to its own bones.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.PlateKnightEntity;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * The plate knight on foot: villager skin under plate pieces grouped by
 * stage, in either the open-helm or the close-helm set.
 */
public class PlateKnightModel extends DefaultedEntityGeoModel<PlateKnightEntity> {

    /**
     * Open-helm groups by stage index: 0 holds the pauldrons, 1 the helm pieces, 2 the cuirass and
     * torso plates, and 3 the arm and leg plates. Group 1 is never driven by the stage in this
     * class.
     */
    private static final List<List<String>> PIECES = List.of(
            List.of("plate_pauldron_r", "plate_pauldron_l"),
            List.of("plate_helm", "armet_helm", "heraldry_plume"),
            List.of("plate_cuirass", "platelimb_gorget", "platelimb_faulds", "platelimb_tasset_r", "platelimb_tasset_l"),
            List.of("platelimb_arm_r", "platelimb_arm_l", "platelimb_forearm_r", "platelimb_forearm_l",
                    "platelimb_leg_r", "platelimb_leg_l", "platelimb_shin_r", "platelimb_shin_l")
    );

    /**
     * Close-helm groups follow the same order; the close helm and its collar sit in group 1, so
     * they follow the stage rather than hasHelm.
     */
    public static final List<List<String>> CLOSE_PIECES = List.of(
            List.of("closeb_pauldron_r", "closeb_pauldron_l"),
            List.of("close_helm", "closeb_collar", "heraldry_plume_close"),
            List.of("plate_cuirass", "platelimb_faulds", "platelimb_tasset_r", "platelimb_tasset_l"),
            List.of("platelimb_arm_r", "platelimb_arm_l", "platelimb_forearm_r", "platelimb_forearm_l",
                    "platelimb_leg_r", "platelimb_leg_l", "platelimb_shin_r", "platelimb_shin_l")
    );

    // Bones that belong to only one of the two armour sets.
    public static final List<String> NOT_IN_CLOSE = List.of("plate_helm", "armet_helm", "heraldry_plume",
            "plate_pauldron_r", "plate_pauldron_l", "platelimb_gorget");

    /**
     * Bones found only in the close-helm set, hidden while the open set is worn.
     */
    public static final List<String> CLOSE_ONLY = List.of("close_helm", "closeb_collar",
            "closeb_pauldron_r", "closeb_pauldron_l", "heraldry_plume_close");

    public PlateKnightModel() {
        super(CybeRo.id("plate_knight"));
    }

    @Override
    public ResourceLocation getTextureResource(PlateKnightEntity knight) {
        return KnightModel.VILLAGER_SKIN;
    }

    /** Shows each group whose index is at least the given stage and hides the
    rest; plume bones show only for the captain. */
    public static void showPieces(BiConsumer<String, Boolean> show, List<List<String>> stages,
            int stage, boolean captain) {
        for (int s = 0; s < stages.size(); s++) {
            for (String bone : stages.get(s)) {
                // A bone shows when stage ≤ s, so at stage 1 group 0 is hidden and groups 1 to 3
                // show. Any bone starting with heraldry_plume, heraldry_plume_close included, also
                // needs the captain.
                show.accept(bone, stage <= s && (captain || !bone.startsWith("heraldry_plume")));
            }
        }
    }

    /**
     * Hides or shows the bone and all its children together; names absent from the geometry have
     * no effect.
     */
    private void show(String bone, boolean visible) {
        GeoBone leaf = getAnimationProcessor().getBone(bone);
        if (leaf != null) {
            leaf.setHidden(!visible);
            leaf.setChildrenHidden(!visible);
        }
    }

    @Override
    public void setCustomAnimations(PlateKnightEntity knight, long instanceId,
            AnimationState<PlateKnightEntity> state) {
        super.setCustomAnimations(knight, instanceId, state);
        int stage = knight.getStage();
        boolean helm = knight.hasHelm();
        // The shield follows hasShield in both armour sets.
        show("kite_steel", knight.hasShield());
        if (knight.isClose()) {
            // Close-helm set.
            for (String bone : NOT_IN_CLOSE) {
                show(bone, false);
            }
            showPieces(this::show, CLOSE_PIECES, stage, knight.isCaptain());
        } else {
            for (String bone : CLOSE_ONLY) {
                show(bone, false);
            }
            // Open-helm set: the engraved knight wears the armet, the captain
            // the plume.
            show("plate_helm", helm && !knight.isEngraved());
            show("armet_helm", helm && knight.isEngraved());
            show("heraldry_plume", helm && knight.isCaptain());
            for (int s = 0; s < PIECES.size(); s++) {
                if (s == 1) {
                    continue; // the helm is its own bone group, handled above
                }
                for (String bone : PIECES.get(s)) {
                    // At stage 2 this hides the pauldrons and keeps the cuirass, gorget, faulds,
                    // tassets and limb plates.
                    show(bone, stage <= s);
                }
            }
        }
        // The head skin hides under a helm.
        GeoBone headSkin = getAnimationProcessor().getBone("head_skin");
        if (headSkin != null) {
            // The skin is hidden whenever hasHelm is true, in either set, and its scale is reset
            // to 1 because it only shows bareheaded.
            headSkin.setHidden(helm);
            KnightModel.fitHeadInHelmet(headSkin, false);
        }
        GeoBone head = getAnimationProcessor().getBone("head");
        if (head != null && !knight.isDeadOrDying()) {
            EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
            // While the knight is alive, the look angles are added on top of the animated pose,
            // with the yaw wrapped to −180..180 before conversion to radians.
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(head.getRotY() + Mth.wrapDegrees(data.netHeadYaw()) * Mth.DEG_TO_RAD);
            head.resetStateChanges();
        }
    }
}
