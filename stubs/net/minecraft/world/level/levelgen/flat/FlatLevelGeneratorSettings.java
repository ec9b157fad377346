// Stand-in for Minecraft's FlatLevelGeneratorSettings: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** A flat world's layers (from the bottom up), its one biome and the structure sets it allows. */
public class FlatLevelGeneratorSettings {
    private final Optional<HolderSet<StructureSet>> structureOverrides;
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layersInfo;
    private final List<BlockState> layers = new ArrayList<>();

    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome,
            List<FlatLayerInfo> layersInfo) {
        this.structureOverrides = structureOverrides;
        this.biome = biome;
        this.layersInfo = List.copyOf(layersInfo);
        for (FlatLayerInfo layer : this.layersInfo) {
            for (int i = 0; i < layer.getHeight(); i++) {
                this.layers.add(layer.getBlockState());
            }
        }
    }

    /** The classic superflat: bedrock, two dirt, grass block (top at y=-61 from a -64 floor), plains. */
    public static FlatLevelGeneratorSettings getDefault(HolderGetter<Biome> biomes) {
        // The game's default also allows strongholds and villages and adds lakes; here it has no
        // structure overrides.
        return new FlatLevelGeneratorSettings(Optional.empty(), biomes.getOrThrow(Biomes.PLAINS), List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(2, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)));
    }

    /** A flat nether floor: bedrock and three netherrack, nether wastes. */
    public static FlatLevelGeneratorSettings nether(HolderGetter<Biome> biomes) {
        return new FlatLevelGeneratorSettings(Optional.empty(), biomes.getOrThrow(Biomes.NETHER_WASTES), List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(3, Blocks.NETHERRACK)));
    }

    public Optional<HolderSet<StructureSet>> structureOverrides() {
        return this.structureOverrides;
    }

    public Holder<Biome> getBiome() {
        return this.biome;
    }

    public List<FlatLayerInfo> getLayersInfo() {
        return this.layersInfo;
    }

    /** One state per y, upward from the level's floor. */
    public List<BlockState> getLayers() {
        return this.layers;
    }
}
