package com.cybero.client.renderer;

import com.cybero.CybeRo;
import com.cybero.client.model.KnightModel;
import com.cybero.client.model.MountedKnightModel;
import com.cybero.entity.village.MountedKnightEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the mounted knight and his warhorse. The horse wears the vanilla
 * iron horse armour sheet as barding and a drape tinted in the knight's
 * colours; the rider reuses the knight's passes and held items.
 */
public class MountedKnightRenderer extends LayeredGeoRenderer<MountedKnightEntity> {

    /**
     * Horse bones prefixed "barding_" sample the vanilla iron horse armour sheet, so their UVs
     * must follow that sheet's layout.
     */
    private static final ResourceLocation BARDING = ResourceLocation.withDefaultNamespace("textures/entity/horse/armor/horse_armor_iron.png");

    private static final ResourceLocation DRAPE = CybeRo.id("textures/entity/warhorse/cloth.png");
    private static final ResourceLocation DRAPE_TRIM = CybeRo.id("textures/entity/warhorse/trim.png");

    public MountedKnightRenderer(EntityRendererProvider.Context context) {
        super(context, new MountedKnightModel());

        this.shadowRadius = 0.8F;
        withScale(MountedKnightModel.HORSE_SCALE);

        // the barding, untinted
        addPass(bone -> bone.startsWith("barding_"), knight -> BARDING, knight -> WHITE);

        // the drape in the knight's main colour, with his trim over it
        addPass(bone -> bone.equals("drape"), knight -> DRAPE, knight -> argb(knight.getMainColor()));
        // Same bone as the pass above, added after it so the trim is drawn over the main-coloured
        // cloth.
        addPass(bone -> bone.equals("drape"), knight -> DRAPE_TRIM, knight -> argb(knight.getTrimColor()));

        // villager skin on the rider's bones that show it
        addPass(bone -> isRider(bone) && KnightRenderer.villagerSkin(bone), knight -> KnightModel.VILLAGER_SKIN, knight -> WHITE);
        // Added after the horse passes; the knight's own passes are shared with the standing
        // knight, so its bone names must match the rider's.
        KnightRenderer.addKnightPasses(this);

        addRenderLayer(new HeldItemsLayer<>(this, MountedKnightEntity::riderShown));
    }

    /**
     * The rider's cubes, as opposed to the horse's own.
     */
    private static boolean isRider(String bone) {
        // Any bone not claimed by the horse, barding or drape counts as the rider, so a new horse
        // bone needs its prefix added here or it will take the villager skin.
        return !bone.startsWith("horse_") && !bone.startsWith("barding_") && !bone.equals("drape");
    }

    @Override
    protected boolean inBase(String bone) {
        // Only the bare horse cubes use the base texture; barding and drape are drawn by their own
        // passes.
        return bone.startsWith("horse_");
    }

    @Override
    protected float getDeathMaxRotation(MountedKnightEntity knight) {
        // Zero stops the death tilt, so horse and rider do not roll onto their side.
        return 0.0F;
    }
}
