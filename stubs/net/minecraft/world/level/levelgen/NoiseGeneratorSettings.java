// Stand-in for Minecraft's NoiseGeneratorSettings: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A noise generator's height range, blocks and sea level. The noise router and surface rules are not
 * rebuilt: a noise generator lays flat ground of the default block up to the sea level.
 */
public record NoiseGeneratorSettings(int minY, int height, BlockState defaultBlock, BlockState defaultFluid, int seaLevel) {
    /**
     * Minecraft also has amplified, large biomes, caves, floating islands and end keys.
     */
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = register("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = register("nether");

    private static ResourceKey<NoiseGeneratorSettings> register(String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(name));
    }
}
