// Stand-in for Minecraft's RandomSpreadType: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.RandomSource;

/** How a structure's chunk is picked inside its grid cell: evenly, or leaning to the middle. */
public enum RandomSpreadType {
    LINEAR("linear"),
    TRIANGULAR("triangular");

    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.comapFlatMap(RandomSpreadType::byName,
            RandomSpreadType::getSerializedName);

    private final String id;

    RandomSpreadType(String id) {
        this.id = id;
    }

    public String getSerializedName() {
        return this.id;
    }

    public int evaluate(RandomSource random, int bound) {
        return switch (this) {
            case LINEAR -> random.nextInt(bound);
            case TRIANGULAR -> (random.nextInt(bound) + random.nextInt(bound)) / 2;
        };
    }

    private static DataResult<RandomSpreadType> byName(String name) {
        for (RandomSpreadType type : values()) {
            if (type.id.equals(name)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown random spread type: " + name);
    }
}
