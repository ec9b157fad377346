// Stand-in plumbing (no vanilla counterpart): fills the data-driven world generation registries (see README).
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * What the game reads from its built-in data pack for world generation: the biomes the mod names
 * (with the game's climate values), the overworld and nether noise settings and biome lists, and
 * the normal and flat presets. Structures and structure sets are data the mod does not ship, so
 * those registries start empty.
 */
public final class WorldgenBootstrap {
    private WorldgenBootstrap() {
    }

    /** Fresh registries, filled; the server puts them in its RegistryAccess. */
    public static List<Registry<?>> registries() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        MappedRegistry<NoiseGeneratorSettings> noiseSettings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        MappedRegistry<NormalNoise.NoiseParameters> noises = new MappedRegistry<>(Registries.NOISE);
        MappedRegistry<MultiNoiseBiomeSourceParameterList> parameterLists = new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        fill(biomes, noiseSettings, parameterLists, presets);
        // The noise registry is returned empty too, since fill never receives it.
        return List.of(biomes, noiseSettings, noises, parameterLists, structures, structureSets, presets);
    }

    static void fill(Registry<Biome> biomes, Registry<NoiseGeneratorSettings> noiseSettings,
            Registry<MultiNoiseBiomeSourceParameterList> parameterLists, Registry<WorldPreset> presets) {
        // Climate per biome as the game's data gives it: precipitation, temperature, downfall.
        Holder<Biome> plains = biome(biomes, Biomes.PLAINS, true, 0.8F, 0.4F);
        biome(biomes, Biomes.DESERT, false, 2.0F, 0.0F);
        biome(biomes, Biomes.SWAMP, true, 0.8F, 0.9F);
        biome(biomes, Biomes.MANGROVE_SWAMP, true, 0.8F, 0.9F);
        biome(biomes, Biomes.WINDSWEPT_HILLS, true, 0.2F, 0.3F);
        biome(biomes, Biomes.WINDSWEPT_GRAVELLY_HILLS, true, 0.2F, 0.3F);
        biome(biomes, Biomes.MUSHROOM_FIELDS, true, 0.9F, 1.0F);
        biome(biomes, Biomes.ERODED_BADLANDS, false, 2.0F, 0.0F);
        biome(biomes, Biomes.MEADOW, true, 0.5F, 0.8F);
        biome(biomes, Biomes.CHERRY_GROVE, true, 0.5F, 0.8F);
        biome(biomes, Biomes.STONY_SHORE, true, 0.2F, 0.3F);
        Holder<Biome> netherWastes = biome(biomes, Biomes.NETHER_WASTES, false, 2.0F, 0.0F);

        Holder<NoiseGeneratorSettings> overworld = Registry.registerForHolder(noiseSettings, NoiseGeneratorSettings.OVERWORLD,
                new NoiseGeneratorSettings(-64, 384, Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), 63));
        Registry.registerForHolder(noiseSettings, NoiseGeneratorSettings.NETHER,
                new NoiseGeneratorSettings(0, 128, Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(), 32));

        // Climate noise is not rebuilt: each list answers its first biome everywhere.
        Holder<MultiNoiseBiomeSourceParameterList> overworldBiomes = Registry.registerForHolder(parameterLists,
                MultiNoiseBiomeSourceParameterLists.OVERWORLD, new MultiNoiseBiomeSourceParameterList(List.of(plains)));
        Registry.registerForHolder(parameterLists, MultiNoiseBiomeSourceParameterLists.NETHER,
                new MultiNoiseBiomeSourceParameterList(List.of(netherWastes)));

        Registry.register(presets, WorldPresets.NORMAL,
                new WorldPreset(new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.createFromPreset(overworldBiomes), overworld)));
        Registry.register(presets, WorldPresets.FLAT,
                new WorldPreset(new FlatLevelSource(FlatLevelGeneratorSettings.getDefault(biomes.asLookup()))));
    }

    private static Holder<Biome> biome(Registry<Biome> biomes, ResourceKey<Biome> key, boolean precipitation, float temperature,
            float downfall) {
        return Registry.registerForHolder(biomes, key, new Biome(precipitation, temperature, downfall));
    }
}
