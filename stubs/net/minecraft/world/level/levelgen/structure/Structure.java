// Stand-in for Minecraft's Structure: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    public HolderSet<Biome> biomes() {
        return this.settings.biomes();
    }

    public TerrainAdjustment terrainAdaptation() {
        return this.settings.terrainAdaptation();
    }

    /** A structure that reshapes the terrain claims 12 blocks around its pieces, as the game does. */
    public BoundingBox adjustBoundingBox(BoundingBox box) {
        return this.terrainAdaptation() != TerrainAdjustment.NONE ? box.inflatedBy(12) : box;
    }

    /**
     * Plans the structure for one chunk: finds its generation point, checks the biome there and
     * builds the pieces; INVALID_START when nothing fits.
     */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
            int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState,
                structureTemplateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = this.findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            StructureStart start = new StructureStart(this, chunkPos, references, builder.build());
            if (start.isValid()) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return this.findGenerationPoint(context).filter(stub -> isValidBiome(stub, context));
    }

    private static boolean isValidBiome(GenerationStub stub, GenerationContext context) {
        BlockPos pos = stub.position();
        Holder<Biome> biome = context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()),
                context.randomState().sampler());
        return context.validBiome().test(biome);
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Called after the pieces were placed into a chunk; nothing by default. */
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, PiecesContainer pieces) {
    }

    public abstract StructureType<?> type();

    public record StructureSettings(HolderSet<Biome> biomes, TerrainAdjustment terrainAdaptation) {
        /**
         * Only biomes and the optional terrain_adaptation are read; the game's settings codec also
         * requires spawn_overrides and step, which this record neither reads nor keeps.
         */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes),
                TerrainAdjustment.CODEC.optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                        .forGetter(StructureSettings::terrainAdaptation)
        ).apply(instance, StructureSettings::new));

        public StructureSettings(HolderSet<Biome> biomes) {
            this(biomes, TerrainAdjustment.NONE);
        }
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager structureTemplateManager, WorldgenRandom random, long seed,
            ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    makeRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        /** The per-chunk structure random the game uses: seeded from the world seed and the chunk. */
        private static WorldgenRandom makeRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(0L);
            random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
            return random;
        }
    }

    /** Where a structure starts and how to build its pieces; the builder is run afresh on each call. */
    public static final class GenerationStub {
        private final BlockPos position;
        private final Consumer<StructurePiecesBuilder> generator;

        /**
         * Only a builder callback is taken, so each getPiecesBuilder call builds a fresh builder;
         * the game's stub can also wrap a ready-made builder and then returns that same builder
         * every time.
         */
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this.position = position;
            this.generator = generator;
        }

        public BlockPos position() {
            return this.position;
        }

        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            this.generator.accept(builder);
            return builder;
        }
    }
}
