// Stand-in for Minecraft's ChunkGeneratorStructureState: plain, only what the mod calls (see README).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * A level's structure placement state: its seed and the structure sets that can appear (those with
 * a structure whose biomes the level's biome source can answer).
 */
public class ChunkGeneratorStructureState {
    /**
     * Unlike Minecraft's, this state works out and keeps no concentric-ring positions for
     * concentric-rings placements.
     */
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<Structure, List<StructurePlacement>> placementsForStructure = new ConcurrentHashMap<>();

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long levelSeed, BiomeSource biomeSource,
            Stream<Holder<StructureSet>> structureSets) {
        return new ChunkGeneratorStructureState(randomState, biomeSource, levelSeed, possible(biomeSource, structureSets));
    }

    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long levelSeed, BiomeSource biomeSource,
            HolderLookup<StructureSet> structureSets) {
        return new ChunkGeneratorStructureState(randomState, biomeSource, levelSeed,
                possible(biomeSource, structureSets.listElements().map(holder -> (Holder<StructureSet>) holder)));
    }

    private static List<Holder<StructureSet>> possible(BiomeSource biomeSource, Stream<Holder<StructureSet>> sets) {
        Set<Holder<Biome>> biomes = biomeSource.possibleBiomes();
        return sets.filter(set -> set.value().structures().stream()
                        .anyMatch(entry -> entry.structure().value().biomes().stream().anyMatch(biomes::contains)))
                .collect(Collectors.toUnmodifiableList());
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return this.possibleStructureSets;
    }

    /** The placements of the sets (of this level) that hold the structure. */
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return this.placementsForStructure.computeIfAbsent(structure.value(), s -> {
            List<StructurePlacement> placements = new ArrayList<>();
            for (Holder<StructureSet> set : this.possibleStructureSets) {
                if (set.value().structures().stream().anyMatch(entry -> entry.structure().value() == s)) {
                    placements.add(set.value().placement());
                }
            }
            return List.copyOf(placements);
        });
    }

    /** Whether the set would start a structure within {@code range} chunks of the chunk. */
    public boolean hasStructureChunkInRange(Holder<StructureSet> structureSet, int chunkX, int chunkZ, int range) {
        StructurePlacement placement = structureSet.value().placement();
        for (int x = chunkX - range; x <= chunkX + range; x++) {
            for (int z = chunkZ - range; z <= chunkZ + range; z++) {
                if (placement.isStructureChunk(this, x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    public RandomState randomState() {
        return this.randomState;
    }

    public BiomeSource biomeSource() {
        return this.biomeSource;
    }

    public long getLevelSeed() {
        return this.levelSeed;
    }
}
