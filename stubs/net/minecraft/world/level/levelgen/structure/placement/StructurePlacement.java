// Stand-in for Minecraft's StructurePlacement: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Decides in which chunks the structures of a set may start. */
public abstract class StructurePlacement {
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected Vec3i locateOffset() {
        return this.locateOffset;
    }

    protected FrequencyReductionMethod frequencyReductionMethod() {
        return this.frequencyReductionMethod;
    }

    protected float frequency() {
        return this.frequency;
    }

    protected int salt() {
        return this.salt;
    }

    protected Optional<ExclusionZone> exclusionZone() {
        return this.exclusionZone;
    }

    /** The placement's own chunk test, then the frequency roll, then the exclusion zone. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return this.isPlacementChunk(state, chunkX, chunkZ)
                && this.applyAdditionalChunkRestrictions(chunkX, chunkZ, state.getLevelSeed())
                && this.applyInteractionsWithOtherStructures(state, chunkX, chunkZ);
    }

    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return this.frequency >= 1.0F
                || this.frequencyReductionMethod.shouldGenerate(seed, this.salt, chunkX, chunkZ, this.frequency);
    }

    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return this.exclusionZone.isEmpty() || !this.exclusionZone.get().isPlacementForbidden(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ()).offset(this.locateOffset());
    }

    public abstract StructurePlacementType<?> type();

    /** How a frequency below 1 thins out the placement chunks (the game's seeded rolls). */
    public enum FrequencyReductionMethod {
        DEFAULT,
        LEGACY_TYPE_1,
        LEGACY_TYPE_2,
        LEGACY_TYPE_3;

        public boolean shouldGenerate(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            WorldgenRandom random = new WorldgenRandom(0L);
            switch (this) {
                case LEGACY_TYPE_1 -> {
                    int rx = chunkX >> 4;
                    int rz = chunkZ >> 4;
                    random.setSeed((long) (rx ^ rz << 4) ^ seed);
                    random.nextInt();
                    return random.nextInt((int) (1.0F / frequency)) == 0;
                }
                case LEGACY_TYPE_2 -> {
                    random.setLargeFeatureWithSalt(seed, chunkX, chunkZ, 10387320);
                    return random.nextFloat() < frequency;
                }
                case LEGACY_TYPE_3 -> {
                    random.setLargeFeatureSeed(seed, chunkX, chunkZ);
                    return random.nextDouble() < frequency;
                }
                default -> {
                    random.setLargeFeatureWithSalt(seed, salt, chunkX, chunkZ);
                    return random.nextFloat() < frequency;
                }
            }
        }
    }

    /** Keeps this placement a number of chunks away from another set's structure chunks. */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        boolean isPlacementForbidden(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
            return state.hasStructureChunkInRange(this.otherSet, chunkX, chunkZ, this.chunkCount);
        }
    }
}
