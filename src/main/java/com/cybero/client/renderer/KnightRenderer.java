package com.cybero.client.renderer;

import com.cybero.CybeRo;
import com.cybero.client.model.KnightModel;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.KnightEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * A knight: the base skin with armour, limb, cloth and trim passes, each picking its bones
 * by name prefix. Cloth and trim are dyed with the knight's colours.
 */
public class KnightRenderer extends LayeredGeoRenderer<KnightEntity> {

    public static final ResourceLocation ARMOR =
            CybeRo.id("textures/entity/knight/armor.png");
    public static final ResourceLocation ARMOR_VISOR =
            CybeRo.id("textures/entity/knight/armor_visor.png");
    public static final ResourceLocation LIMBS =
            CybeRo.id("textures/entity/knight/limbs.png");
    public static final ResourceLocation CLOTH =
            CybeRo.id("textures/entity/knight/cloth.png");
    public static final ResourceLocation TRIM =
            CybeRo.id("textures/entity/knight/trim.png");
    // Death tick from which held items are no longer drawn.
    private static final int DROP_ITEMS_AT = 31;

    public KnightRenderer(EntityRendererProvider.Context context) {
        super(context, new KnightModel());
        shadowRadius = 0.5f;
        // Same 0.9375 scale the guard uses for villager size.
        withScale(0.9375f);
        addKnightPasses(this);
        addRenderLayer(new HeldItemsLayer<>(this, knight -> knight.deathTime < DROP_ITEMS_AT));
    }

    /** The knight's armour and clothing passes, for any renderer of a knight. */
    static <T extends AbstractKnight> void addKnightPasses(LayeredGeoRenderer<T> renderer) {
        // Both cloth passes pick the same bones, so the trim is drawn on top of the dyed cloth.
        renderer.addPass(name -> name.startsWith("armor_"), k -> k.hasVisor() ? ARMOR_VISOR : ARMOR,
                k -> WHITE);
        renderer.addPass(name -> name.startsWith("limbs_"), k -> LIMBS, k -> WHITE);
        renderer.addPass(name -> name.startsWith("cloth_"), k -> CLOTH, k -> argb(k.getMainColor()));
        renderer.addPass(name -> name.startsWith("cloth_"), k -> TRIM, k -> argb(k.getTrimColor()));
    }

    /** The bones drawn with the base skin: those no knight pass claims. */
    static boolean villagerSkin(String bone) {
        // Must agree with the prefixes in addKnightPasses so no bone is drawn by both the base
        // skin and a pass.
        return !bone.startsWith("armor_") && !bone.startsWith("limbs_") && !bone.startsWith("cloth_");
    }

    @Override
    protected boolean inBase(String bone) {
        return villagerSkin(bone);
    }

    @Override
    protected float getDeathMaxRotation(KnightEntity knight) {
        // No sideways death roll.
        return 0f;
    }
}
