package com.cybero.world.castle;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModStructures;
import com.cybero.world.kingdom.Kingdoms;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places a kingdom's heart only in the chunk that a villager kingdom has chosen for it, instead of
 * the usual random spread.
 */
public class KingdomHeartPlacement extends RandomSpreadStructurePlacement {

    /**
     * The codec carries no fields, because every setting is fixed in the constructor.
     */
    public static final MapCodec<KingdomHeartPlacement> CODEC = MapCodec.unit(KingdomHeartPlacement::new);

    /**
     * This spacing is in chunks, about 1488 blocks, which is close to the 1500-block kingdom cell.
     */
    private static final int SPACING = 93;

    public KingdomHeartPlacement() {
        super(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0f, 1388992286, Optional.empty(),
            SPACING, 1, RandomSpreadType.LINEAR);
    }

    /**
     * For a chunk, finds the kingdom cell whose 1500-block span holds the chunk's middle block.
     * For example, chunk 100 has middle block 1608, which lies in cell 1.
     */
    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        // Kingdom cells are 1500 blocks wide; use the castle chunk if known, otherwise the kingdom's seat.
        int gx = Math.floorDiv(chunkX * 16 + 8, Kingdoms.CELL);
        int gz = Math.floorDiv(chunkZ * 16 + 8, Kingdoms.CELL);
        var kept = RoyalCastles.castleChunk(seed, gx, gz);
        // This falls back to the seat when no source is registered for the seed or the kingdom is
        // not a villager one.
        return kept != null ? kept : new ChunkPos(Kingdoms.seat(seed, gx, gz));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Only the chunk that holds a villager kingdom's heart qualifies, so the random spread of
        // the parent class never picks a placement.
        return RoyalCastles.heartIn(state.getLevelSeed(), chunkX, chunkZ) != null;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModStructures.KINGDOM_HEART.get();
    }
}
