// Stand-in for Minecraft's BiomeSource: plain, only what the mod calls (see README).
package net.minecraft.world.level.biome;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;

/** Answers the biome at a quart position (block coordinates / 4). */
public abstract class BiomeSource {
    private Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        if (this.possibleBiomes == null) {
            this.possibleBiomes = this.collectPossibleBiomes().distinct().collect(Collectors.toUnmodifiableSet());
        }
        return this.possibleBiomes;
    }

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
