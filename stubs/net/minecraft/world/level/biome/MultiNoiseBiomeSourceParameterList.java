// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: plain, only what the mod calls (see README).
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

/**
 * The biomes a multi-noise source may answer. The climate parameters that pick among them are not
 * rebuilt, so the stand-in lists (bootstrap) hold the biomes in order of preference.
 */
public class MultiNoiseBiomeSourceParameterList {
    private final List<Holder<Biome>> biomes;

    public MultiNoiseBiomeSourceParameterList(List<Holder<Biome>> biomes) {
        if (biomes.isEmpty()) {
            throw new IllegalArgumentException("A biome parameter list needs at least one biome");
        }
        this.biomes = List.copyOf(biomes);
    }

    public List<Holder<Biome>> biomes() {
        return this.biomes;
    }
}
