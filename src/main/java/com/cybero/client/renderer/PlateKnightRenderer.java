package com.cybero.client.renderer;

import com.cybero.CybeRo;
import com.cybero.client.model.PlateKnightModel;
import com.cybero.entity.village.PlateKnightEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the plate knight. Each armour part has its own texture, bright
 * steel for a captain and black otherwise; plate and limbs may be etched or
 * close, and the cloak and heraldry are tinted in the knight's colours.
 */
public class PlateKnightRenderer extends LayeredGeoRenderer<PlateKnightEntity> {
    // every armour cube's texture prefix; everything else belongs to the base
    static final String[] PREFIXES = {
        "plate_", "platelimb_", "mail_", "kite_", "armet_", "cloak_", "heraldry_",
        "close_", "closeb_"
    };

    // cloak tint for knights that are not captains
    private static final int BLACK_CLOAK = 0xFF2A2A30;

    private static final ResourceLocation CLOAK = CybeRo.id("textures/entity/plate_knight/cloak.png");
    private static final ResourceLocation HERALDRY = CybeRo.id("textures/entity/plate_knight/heraldry.png");
    private static final ResourceLocation HERALDRY_TRIM = CybeRo.id("textures/entity/plate_knight/heraldry_trim.png");

    public PlateKnightRenderer(EntityRendererProvider.Context context) {
        super(context, new PlateKnightModel());

        this.shadowRadius = 0.5F;
        // Scales the model to 15/16 of its size.
        withScale(0.9375F);

        // the armour parts; only plate and limbs take the etched or close variants
        addPass(bone -> bone.startsWith("plate_"), knight -> texture("plate", knight, true), knight -> WHITE);
        addPass(bone -> bone.startsWith("platelimb_"), knight -> texture("limbs", knight, true), knight -> WHITE);
        addPass(bone -> bone.startsWith("mail_"), knight -> texture("mail", knight, false), knight -> WHITE);
        addPass(bone -> bone.startsWith("kite_"), knight -> texture("kite", knight, false), knight -> WHITE);
        // Only the standing knight has an armet pass; the mounted renderer wears close helms
        // instead.
        addPass(bone -> bone.startsWith("armet_"), knight -> texture("armet", knight, false), knight -> WHITE);
        addPass(bone -> bone.startsWith("close_"), knight -> texture("close", knight, false), knight -> WHITE);
        addPass(bone -> bone.startsWith("closeb_"), knight -> texture("closeb", knight, false), knight -> WHITE);

        // a captain's cloak takes his main colour; the heraldry takes main colour and trim
        addPass(bone -> bone.startsWith("cloak_"), knight -> CLOAK, knight -> knight.isCaptain() ? argb(knight.getMainColor()) : BLACK_CLOAK);
        addPass(bone -> bone.startsWith("heraldry_"), knight -> HERALDRY, knight -> argb(knight.getMainColor()));
        addPass(bone -> bone.startsWith("heraldry_"), knight -> HERALDRY_TRIM, knight -> argb(knight.getTrimColor()));

        addRenderLayer(new HeldItemsLayer<>(this, knight -> true));
    }

    /**
     * Caches sheets by name and is filled lazily, so there is one entry per distinct name.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    private static ResourceLocation texture(String part, PlateKnightEntity knight, boolean engraves) {
        // Parts that do not take variants always get plain sheets, even on an etched or close
        // knight.
        return texture(part, knight.isCaptain(), engraves && knight.isEngraved(), engraves && knight.isClose());
    }

    static ResourceLocation texture(String part, boolean captain, boolean etched, boolean close) {
        // Close wins over etched; for example plate, captain, close gives "plate_bright_close".
        String name = part + (captain ? "_bright" : "_black") + (close ? "_close" : (etched ? "_etched" : ""));
        return TEXTURES.computeIfAbsent(name, n -> CybeRo.id("textures/entity/plate_knight/" + n + ".png"));
    }

    @Override
    protected boolean inBase(String bone) {
        for (String prefix : PREFIXES) {
            if (bone.startsWith(prefix)) {
                return false;
            }
        }

        // Any bone without an armour prefix counts as the base.
        return true;
    }

    @Override
    protected float getDeathMaxRotation(PlateKnightEntity knight) {
        return 0.0F;
    }
}
