// Stand-in for Minecraft's TerrainAdjustment: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** How the terrain is shaped around a structure's pieces (recorded; the flat stand-in ground is not reshaped). */
public enum TerrainAdjustment {
    NONE("none"),
    BURY("bury"),
    BEARD_THIN("beard_thin"),
    BEARD_BOX("beard_box"),
    ENCAPSULATE("encapsulate");

    public static final Codec<TerrainAdjustment> CODEC = Codec.STRING.comapFlatMap(TerrainAdjustment::byName,
            TerrainAdjustment::getSerializedName);

    private final String id;

    TerrainAdjustment(String id) {
        this.id = id;
    }

    public String getSerializedName() {
        return this.id;
    }

    private static DataResult<TerrainAdjustment> byName(String name) {
        for (TerrainAdjustment value : values()) {
            // Any letter case is accepted here, while Minecraft's codec needs the exact lower-case
            // name.
            if (value.id.equals(name.toLowerCase(Locale.ROOT))) {
                return DataResult.success(value);
            }
        }
        return DataResult.error(() -> "Unknown terrain adjustment: " + name);
    }
}
