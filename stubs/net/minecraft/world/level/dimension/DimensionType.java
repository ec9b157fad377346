// Stand-in for Minecraft's DimensionType: the facts of a dimension (fixed time, sky, heat, build height) (see README).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * Lacks Minecraft's infiniburn, effects, piglin, raid and monster fields.
 */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
                            boolean natural, double coordinateScale, boolean bedWorks, int minY, int height,
                            int logicalHeight, float ambientLight) {
    /** The overworld as the game defines it: -64..319, day cycle, sky light. */
    public static final DimensionType OVERWORLD_TYPE =
            new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, -64, 384, 384, 0.0F);
    /** The nether as the game defines it: 0..255, fixed time 18000, hot, ceiling, no sky light. */
    public static final DimensionType NETHER_TYPE =
            new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8.0, false, 0, 256, 128, 0.1F);

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }

    public float timeOfDay(long dayTime) {
        double d0 = frac((double) fixedTime.orElse(dayTime) / 24000.0 - 0.25);
        double d1 = 0.5 - Math.cos(d0 * Math.PI) / 2.0;
        return (float) (d0 * 2.0 + d1) / 3.0F;
    }

    public int moonPhase(long dayTime) {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
