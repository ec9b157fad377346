// Stand-in for Minecraft's RandomSpreadStructurePlacement: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * The world is cut into square cells of {@code spacing} chunks; in each cell one chunk, drawn from
 * the seed, the cell and the salt, keeps at least {@code separation} chunks from the next cell's.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * Only these four fields are read; Minecraft's codec also reads locate offset, frequency,
     * frequency reduction method and exclusion zone, which here always take the defaults of the
     * four-argument constructor.
     */
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(RandomSpreadStructurePlacement::spreadType),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(RandomSpreadStructurePlacement::salt)
    ).apply(instance, (spacing, separation, spreadType, salt) -> new RandomSpreadStructurePlacement(spacing, separation, spreadType, salt)));

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<StructurePlacement.ExclusionZone> exclusionZone, int spacing, int separation,
            RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        // Minecraft puts this check in the codec as an error result and lets the constructor
        // accept any pair; this stub throws from the constructor instead.
        if (spacing <= separation) {
            throw new IllegalArgumentException("Spacing (" + spacing + ") has to be larger than separation (" + separation + ")");
        }
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0F, salt, Optional.empty(), spacing, separation, spreadType);
    }

    public int spacing() {
        return this.spacing;
    }

    public int separation() {
        return this.separation;
    }

    public RandomSpreadType spreadType() {
        return this.spreadType;
    }

    /** The chunk this placement picks in the cell that holds the given chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, this.spacing);
        int cellZ = Math.floorDiv(chunkZ, this.spacing);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureWithSalt(seed, cellX, cellZ, this.salt());
        int room = this.spacing - this.separation;
        int dx = this.spreadType.evaluate(random, room);
        int dz = this.spreadType.evaluate(random, room);
        return new ChunkPos(cellX * this.spacing + dx, cellZ * this.spacing + dz);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos chunk = this.getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return chunk.x == chunkX && chunk.z == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
