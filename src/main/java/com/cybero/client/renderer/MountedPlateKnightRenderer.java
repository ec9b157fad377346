/*
 * Draws the mounted plate knight as a layered model in which each bone is matched by name prefix
 * to texture passes. Steel sheets go bright or black by the captain flag. The lance cloth, cloak
 * and heraldry are tinted from the knight's colours. Any bone that riderSkin leaves over takes the
 * villager skin. Only horse_ bones count as base.
 */
package com.cybero.client.renderer;

import com.cybero.CybeRo;
import com.cybero.client.model.KnightModel;
import com.cybero.client.model.MountedPlateKnightModel;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the mounted plate knight and his warhorse. He shares the Plate
 * Knight's armour textures; his barding and lance iron are steel sheets, his
 * lance cloth picks up his main colour and trim.
 */
public class MountedPlateKnightRenderer extends LayeredGeoRenderer<MountedPlateKnightEntity> {

    /**
     * Prefixes of the horse's own bones and the gear hung on it; riderSkin reads them to keep
     * these bones off the villager skin.
     */
    private static final String[] HORSE = { "horse_", "bard_", "bardb_", "lancec_", "lancei_" };

    private static final int BLACK_CLOAK = 0xFF2A2A30;

    private static final ResourceLocation CLOAK = CybeRo.id("textures/entity/plate_knight/cloak.png");
    private static final ResourceLocation HERALDRY = CybeRo.id("textures/entity/plate_knight/heraldry.png");
    private static final ResourceLocation HERALDRY_TRIM = CybeRo.id("textures/entity/plate_knight/heraldry_trim.png");
    private static final ResourceLocation LANCE = CybeRo.id("textures/entity/plate_knight/lancec.png");
    private static final ResourceLocation LANCE_TRIM = CybeRo.id("textures/entity/plate_knight/lancec_trim.png");

    /**
     * Resolved sheets keyed by file name, filled lazily by steel so each name builds its location
     * once.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    public MountedPlateKnightRenderer(EntityRendererProvider.Context context) {
        super(context, new MountedPlateKnightModel());

        this.shadowRadius = 0.8F;
        withScale(1.1F);

        // the barding and the lance's iron, bright for a captain, black otherwise
        addPass(bone -> bone.startsWith("bard_"), knight -> steel("bard", knight), knight -> WHITE);
        addPass(bone -> bone.startsWith("bardb_"), knight -> steel("bardb", knight), knight -> WHITE);
        addPass(bone -> bone.startsWith("lancei_"), knight -> steel("lancei", knight), knight -> WHITE);

        // the lance picks up the knight's main colour and trim
        addPass(bone -> bone.startsWith("lancec_"), knight -> LANCE, knight -> argb(knight.getMainColor()));
        // A second pass over the same lancec_ bones lays the trim sheet, tinted in the trim
        // colour, on the cloth coloured by the pass above.
        addPass(bone -> bone.startsWith("lancec_"), knight -> LANCE_TRIM, knight -> argb(knight.getTrimColor()));

        // villager skin on the rider's bare bones
        addPass(MountedPlateKnightRenderer::riderSkin, knight -> KnightModel.VILLAGER_SKIN, knight -> WHITE);

        // the Plate Knight's armour, with the close variant for plate and limbs
        addPass(bone -> bone.startsWith("plate_"), knight -> PlateKnightRenderer.texture("plate", knight.isCaptain(), false, true), knight -> WHITE);
        // Close is forced on and etched off, so plate and limbs always read the close sheets, e.g.
        // limbs_black_close for a knight who is not a captain.
        addPass(bone -> bone.startsWith("platelimb_"), knight -> PlateKnightRenderer.texture("limbs", knight.isCaptain(), false, true), knight -> WHITE);
        addPass(bone -> bone.startsWith("mail_"), knight -> PlateKnightRenderer.texture("mail", knight.isCaptain(), false, false), knight -> WHITE);
        addPass(bone -> bone.startsWith("kite_"), knight -> PlateKnightRenderer.texture("kite", knight.isCaptain(), false, false), knight -> WHITE);
        addPass(bone -> bone.startsWith("close_"), knight -> PlateKnightRenderer.texture("close", knight.isCaptain(), false, false), knight -> WHITE);
        addPass(bone -> bone.startsWith("closeb_"), knight -> PlateKnightRenderer.texture("closeb", knight.isCaptain(), false, false), knight -> WHITE);
        // Only a captain's cloak follows his main colour; every other knight's cloak gets the
        // fixed dark tint.
        addPass(bone -> bone.startsWith("cloak_"), knight -> CLOAK, knight -> knight.isCaptain() ? argb(knight.getMainColor()) : BLACK_CLOAK);
        addPass(bone -> bone.startsWith("heraldry_"), knight -> HERALDRY, knight -> argb(knight.getMainColor()));
        addPass(bone -> bone.startsWith("heraldry_"), knight -> HERALDRY_TRIM, knight -> argb(knight.getTrimColor()));

        addRenderLayer(new HeldItemsLayer<>(this, MountedKnightEntity::riderShown));
    }

    private static ResourceLocation steel(String part, MountedPlateKnightEntity knight) {
        // For example part bard on a captain gives bard_bright, read from
        // textures/entity/plate_knight/bard_bright.png.
        String name = part + (knight.isCaptain() ? "_bright" : "_black");
        return TEXTURES.computeIfAbsent(name, n -> CybeRo.id("textures/entity/plate_knight/" + n + ".png"));
    }

    // everything that is neither horse nor armour is the rider's skin
    private static boolean riderSkin(String bone) {
        for (String prefix : HORSE) {
            if (bone.startsWith(prefix)) {
                return false;
            }
        }

        // Armour bones are excluded through the Plate Knight's shared prefix list, so a prefix
        // added there also stops taking skin here.
        for (String prefix : PlateKnightRenderer.PREFIXES) {
            if (bone.startsWith(prefix)) {
                return false;
            }
        }

        // Any bone matching neither list falls through to here and takes the villager skin.
        return true;
    }

    /**
     * Only horse_ bones are reported as base; barding, lance, armour and rider bones are left to
     * the passes.
     */
    @Override
    protected boolean inBase(String bone) {
        return bone.startsWith("horse_");
    }

    /**
     * Zero keeps horse and rider upright through the death animation rather than tipping them onto
     * their side.
     */
    @Override
    protected float getDeathMaxRotation(MountedPlateKnightEntity knight) {
        return 0.0F;
    }
}
