// Stand-in for Minecraft's RandomState: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

import javax.annotation.Nullable;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A level's generation state for one seed (its climate sampler); the noises themselves are not rebuilt. */
public final class RandomState {
    private final long seed;
    @Nullable
    private final NoiseGeneratorSettings settings;
    private final Climate.Sampler sampler;

    private RandomState(@Nullable NoiseGeneratorSettings settings, long seed) {
        this.settings = settings;
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    /**
     * Ignores noises; Minecraft builds its router and climate sampler from them.
     */
    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(settings, seed);
    }

    /** The state of a flat level, which has no noise settings. */
    public static RandomState forSeed(long seed) {
        return new RandomState(null, seed);
    }

    public Climate.Sampler sampler() {
        return this.sampler;
    }

    public long seed() {
        return this.seed;
    }

    @Nullable
    public NoiseGeneratorSettings settings() {
        return this.settings;
    }
}
