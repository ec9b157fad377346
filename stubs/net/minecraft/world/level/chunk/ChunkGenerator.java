// Stand-in for Minecraft's ChunkGenerator: plain, only what the mod calls (see README).
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A level's generator: its biome source, its ground (a column of block states per x, z) and its
 * structure starts. Terrain carving and features are not rebuilt.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return this.biomeSource;
    }

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        return ChunkGeneratorStructureState.createForNormal(randomState, seed, this.biomeSource, structureSets);
    }

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    /** The first free y above the column's blocks of the heightmap's kind. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return this.getBaseHeight(x, z, type, level, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return this.getBaseHeight(x, z, type, level, randomState) - 1;
    }

    /**
     * Starts, in this chunk, the structures whose sets place here (first valid plan of the set wins),
     * as the game's structure-starts step does.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
            StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templates) {
        ChunkPos chunkPos = chunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            StructurePlacement placement = set.value().placement();
            List<StructureSet.StructureSelectionEntry> entries = set.value().structures();
            boolean started = false;
            for (StructureSet.StructureSelectionEntry entry : entries) {
                StructureStart start = structureManager.getStartForStructure(sectionPos, entry.structure().value(), chunk);
                if (start != null && start.isValid()) {
                    started = true;
                    break;
                }
            }
            if (started || !placement.isStructureChunk(state, chunkPos.x, chunkPos.z)) {
                continue;
            }
            if (entries.size() == 1) {
                this.tryGenerateStructure(entries.get(0), structureManager, registryAccess, state.randomState(), templates,
                        state.getLevelSeed(), chunk, chunkPos, sectionPos);
                continue;
            }
            // Several structures share the set: draw by weight, dropping the ones that fail, as the game does.
            java.util.ArrayList<StructureSet.StructureSelectionEntry> left = new java.util.ArrayList<>(entries);
            WorldgenRandom random = new WorldgenRandom(0L);
            random.setLargeFeatureSeed(state.getLevelSeed(), chunkPos.x, chunkPos.z);
            int total = 0;
            for (StructureSet.StructureSelectionEntry entry : left) {
                total += entry.weight();
            }
            while (!left.isEmpty()) {
                int roll = random.nextInt(total);
                int index = 0;
                for (StructureSet.StructureSelectionEntry entry : left) {
                    roll -= entry.weight();
                    if (roll < 0) {
                        break;
                    }
                    index++;
                }
                StructureSet.StructureSelectionEntry picked = left.get(index);
                if (this.tryGenerateStructure(picked, structureManager, registryAccess, state.randomState(), templates,
                        state.getLevelSeed(), chunk, chunkPos, sectionPos)) {
                    break;
                }
                left.remove(index);
                total -= picked.weight();
            }
        }
    }

    private boolean tryGenerateStructure(StructureSet.StructureSelectionEntry entry, StructureManager structureManager,
            RegistryAccess registryAccess, RandomState randomState, StructureTemplateManager templates, long seed,
            ChunkAccess chunk, ChunkPos chunkPos, SectionPos sectionPos) {
        Structure structure = entry.structure().value();
        StructureStart old = structureManager.getStartForStructure(sectionPos, structure, chunk);
        int references = old != null ? old.getReferences() : 0;
        StructureStart start = structure.generate(registryAccess, this, this.biomeSource, randomState, templates, seed,
                chunkPos, references, chunk, structure.biomes()::contains);
        if (start.isValid()) {
            structureManager.setStartForStructure(sectionPos, structure, start, chunk);
            return true;
        }
        return false;
    }

    /** Records, in this chunk, every start within 8 chunks whose box reaches into it. */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        for (int x = chunkPos.x - 8; x <= chunkPos.x + 8; x++) {
            for (int z = chunkPos.z - 8; z <= chunkPos.z + 8; z++) {
                long from = ChunkPos.asLong(x, z);
                for (StructureStart start : level.getChunk(x, z).getAllStarts().values()) {
                    // Minecraft also sends a debug structure packet here and wraps any exception
                    // in a crash report; this stub does neither, so an exception propagates as it
                    // is.
                    if (start.isValid() && start.getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15)) {
                        structureManager.addReferenceForStructure(sectionPos, start.getStructure(), from, chunk);
                    }
                }
            }
        }
    }

    /** Places the parts of the referenced structures that fall in this chunk (features are not rebuilt). */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos chunkPos = chunk.getPos();
        SectionPos sectionPos = SectionPos.of(chunkPos, level.getMinSection());
        BoundingBox box = new BoundingBox(chunkPos.getMinBlockX(), level.getMinBuildHeight() + 1, chunkPos.getMinBlockZ(),
                chunkPos.getMaxBlockX(), level.getMaxBuildHeight() - 1, chunkPos.getMaxBlockZ());
        WorldgenRandom random = new WorldgenRandom(0L);
        long decorationSeed = random.setDecorationSeed(level.getSeed(), chunkPos.getMinBlockX(), chunkPos.getMinBlockZ());
        int index = 0;
        for (Structure structure : chunk.getAllReferences().keySet()) {
            // Minecraft seeds each structure by its decoration step and its place among that
            // step's structures in the registry, and runs features in between. Here the index
            // follows the chunk's reference map order with step 0, so piece randomness can differ
            // from the game's.
            random.setFeatureSeed(decorationSeed, index++, 0);
            for (StructureStart start : structureManager.startsForStructure(sectionPos, structure)) {
                start.placeInChunk(level, structureManager, this, random, box, chunkPos);
            }
        }
    }

    /**
     * The nearest start of one of the structures within {@code searchRadius} placement cells, found
     * ring by ring over random-spread placements (concentric rings are not rebuilt); null if none.
     */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Map<StructurePlacement, Set<Holder<Structure>>> byPlacement = new LinkedHashMap<>();
        for (Holder<Structure> structure : structures) {
            for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
                byPlacement.computeIfAbsent(placement, p -> new LinkedHashSet<>()).add(structure);
            }
        }
        if (byPlacement.isEmpty()) {
            return null;
        }
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDistance = Double.MAX_VALUE;
        StructureManager structureManager = level.structureManager();
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        // Each random-spread placement here searches all its rings up to its first hit, and the
        // nearest of those hits wins. Minecraft steps the ring for all placements together and
        // stops at the first ring where any placement finds a start, so the two can return
        // different starts.
        for (Map.Entry<StructurePlacement, Set<Holder<Structure>>> entry : byPlacement.entrySet()) {
            if (!(entry.getKey() instanceof RandomSpreadStructurePlacement spread)) {
                continue;
            }
            Pair<BlockPos, Holder<Structure>> found = nearestGenerated(entry.getValue(), level, state, structureManager,
                    chunkX, chunkZ, searchRadius, skipKnownStructures, spread);
            if (found != null) {
                double distance = pos.distSqr(found.getFirst());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = found;
                }
            }
        }
        return best;
    }

    @Nullable
    private static Pair<BlockPos, Holder<Structure>> nearestGenerated(Set<Holder<Structure>> structures, ServerLevel level,
            ChunkGeneratorStructureState state, StructureManager structureManager, int chunkX, int chunkZ, int radius,
            boolean skipKnownStructures, RandomSpreadStructurePlacement placement) {
        int spacing = placement.spacing();
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                boolean edgeX = dx == -ring || dx == ring;
                for (int dz = -ring; dz <= ring; dz++) {
                    boolean edgeZ = dz == -ring || dz == ring;
                    if (!edgeX && !edgeZ) {
                        continue;
                    }
                    ChunkPos candidate = placement.getPotentialStructureChunk(state.getLevelSeed(),
                            chunkX + spacing * dx, chunkZ + spacing * dz);
                    if (!placement.isStructureChunk(state, candidate.x, candidate.z)) {
                        continue;
                    }
                    // Minecraft first asks the structure manager's presence check and loads the
                    // chunk only to structure-starts status. Here every candidate chunk comes from
                    // level.getChunk(x, z) with no presence check.
                    ChunkAccess chunk = level.getChunk(candidate.x, candidate.z);
                    for (Holder<Structure> structure : structures) {
                        StructureStart start = structureManager.getStartForStructure(SectionPos.bottomOf(chunk), structure.value(), chunk);
                        if (start != null && start.isValid()
                                && (!skipKnownStructures || tryAddReference(structureManager, start))) {
                            return Pair.of(placement.getLocatePos(start.getChunkPos()), structure);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean tryAddReference(StructureManager structureManager, StructureStart start) {
        if (start.canBeReferenced()) {
            structureManager.addReference(start);
            return true;
        }
        return false;
    }
}
