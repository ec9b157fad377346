// Stand-in for Minecraft's Biome: plain, only what the mod calls (see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate: temperature, downfall and whether it has precipitation (no features or spawns). */
public final class Biome {
    /** Above this height the air cools, as in the game (the game adds a noise term that is not rebuilt). */
    private static final int COOLING_START_Y = 80;

    private final ClimateSettings climateSettings;

    public Biome(ClimateSettings climateSettings) {
        this.climateSettings = climateSettings;
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this(new ClimateSettings(hasPrecipitation, temperature, downfall));
    }

    public ClimateSettings climateSettings() {
        return this.climateSettings;
    }

    public boolean hasPrecipitation() {
        return this.climateSettings.hasPrecipitation();
    }

    public float getBaseTemperature() {
        return this.climateSettings.temperature();
    }

    public float getDownfall() {
        return this.climateSettings.downfall();
    }

    /** The temperature at a position: the base temperature, lowered by 0.05 per 40 blocks above y 80. */
    public float getTemperature(BlockPos pos) {
        float base = this.getBaseTemperature();
        if (pos.getY() > COOLING_START_Y) {
            return base - (float) (pos.getY() - COOLING_START_Y) * 0.05F / 40.0F;
        }
        return base;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return this.getTemperature(pos) >= 0.15F;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return !this.warmEnoughToRain(pos);
    }

    /**
     * Unlike Minecraft's, there is no temperature modifier, so no frozen-biome adjustment.
     */
    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
    }
}
