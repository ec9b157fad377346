package com.cybero.client.renderer;

import com.cybero.CybeRo;
import com.cybero.client.model.KingModel;
import com.cybero.entity.village.KingEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * The king: the base skin dressed in robe, ermine and regalia passes. The robe is tinted
 * with his main colour; the other passes are untinted.
 */
public class KingRenderer extends LayeredGeoRenderer<KingEntity> {

    public static final ResourceLocation ROBE =
            CybeRo.id("textures/entity/king/robe.png");
    public static final ResourceLocation ROBE_GOLD =
            CybeRo.id("textures/entity/king/robe_gold.png");
    public static final ResourceLocation ERMINE =
            CybeRo.id("textures/entity/king/ermine.png");
    public static final ResourceLocation REGALIA =
            CybeRo.id("textures/entity/king/regalia.png");
    // Death tick from which held items are no longer drawn.
    private static final int DROP_SWORD_AT = 31;

    public KingRenderer(EntityRendererProvider.Context context) {
        super(context, new KingModel());
        shadowRadius = 0.5f;
        // The robe bones get two passes: the dyed robe, then the untinted gold over it.
        addPass(name -> name.startsWith("robe_"), king -> ROBE,
                king -> argb(king.getMainColor()));
        // Added after the dyed robe so the gold draws over it on the same bones; passes draw in
        // the order they are added.
        addPass(name -> name.startsWith("robe_"), king -> ROBE_GOLD, king -> KnightRenderer.WHITE);
        addPass(name -> name.startsWith("ermine_"), king -> ERMINE, king -> KnightRenderer.WHITE);
        addPass(name -> name.startsWith("regalia_"), king -> REGALIA, king -> KnightRenderer.WHITE);
        // Held items show only while armed and early enough in the death animation.
        addRenderLayer(new HeldItemsLayer<>(this, king -> king.isArmed() && king.deathTime < DROP_SWORD_AT));
    }

    /**
     * Must exclude every prefix a pass claims, or those bones would also get the base skin.
     */
    @Override
    protected boolean inBase(String bone) {
        // The base skin draws every bone no pass claims.
        return !bone.startsWith("robe_") && !bone.startsWith("ermine_") && !bone.startsWith("regalia_");
    }

    @Override
    protected float getDeathMaxRotation(KingEntity king) {
        // No sideways death roll.
        return 0f;
    }
}
