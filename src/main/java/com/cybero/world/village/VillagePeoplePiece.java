/*
 * Spawns the village's residents once, during generation of the chunk area holding the bell: up to
 * eight villagers, then one guard per guard kind, then a single builder. The bell position lives
 * only in the one-block bounding box, so a piece rebuilt from saved data recovers it from the box
 * without extra fields. Candidate spots come from a fixed list of offsets around the bell,
 * skipping any whose ground height strays too far from the bell's. Roles are handed out by how
 * many mobs have been placed so far, so skipped spots push later roles, the builder first, off the
 * end of the twenty-spot list.
 */
package com.cybero.world.village;

import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModStructures;
import com.cybero.world.kingdom.Kingdoms;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * The people of a generated village: villagers, one guard of each guard kind,
 * and a builder, placed on ground near the bell's level around it.
 */
public class VillagePeoplePiece extends StructurePiece implements PieceBeardifierModifier {

    /**
     * Villagers take placement indices 0 to 7; guards and the builder follow from index 8.
     */
    public static final int VILLAGERS = 8;

    /** Offsets from the bell, tried in order. */
    private static final int[][] SPOTS = {
            {2, 2}, {-2, -2}, {2, -2}, {-2, 2}, {4, 1}, {-4, -1}, {1, 4}, {-1, -4},
            {5, -2}, {-5, 2}, {2, 5}, {-2, -5}, {4, 4}, {-4, -4}, {4, -4}, {-4, 4},
            {6, 0}, {-6, 0}, {0, 6}, {0, -6}
    };

    public VillagePeoplePiece(BlockPos bell) {
        // The box is just the bell.
        super(ModStructures.VILLAGE_PEOPLE.get(), 0, new BoundingBox(bell));
    }

    /**
     * Restores the bounding box from the tag, which is all bell() needs.
     */
    public VillagePeoplePiece(CompoundTag tag) {
        super(ModStructures.VILLAGE_PEOPLE.get(), tag);
    }

    public BlockPos bell() {
        // Reads the bell back from the box's minimum corner, which equals the bell because the box
        // is that single block.
        return new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ());
    }

    /**
     * Nothing extra is saved, since the bell is already stored in the box.
     */
    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {}

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen,
                            RandomSource random, BoundingBox area, ChunkPos chunk, BlockPos origin) {
        BlockPos bell = bell();
        // The box holds only the bell, so this passes for exactly one generated area and people
        // are not spawned again for neighbouring chunks.
        if (!area.isInside(bell)) return;

        int placed = 0;
        GuardEntity.Kind[] guards = GuardEntity.Kind.values();
        Kingdoms.Kingdom kingdom = Kingdoms.at(level.getLevel(), bell);
        for (int[] spot : SPOTS) {
            // The cap is every villager, every guard kind and one builder; with n guard kinds it
            // is 9 + n.
            if (placed >= VILLAGERS + guards.length + 1) break;

            int x = bell.getX() + spot[0];
            int z = bell.getZ() + spot[1];
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // With the bell at y 70 the reference is 69: a surface height of 71 passes (difference
            // 2), while 66 is skipped (difference 3).
            if (Math.abs(y - (bell.getY() - 1)) > 2) continue; // a spot on the roof, or down a well

            BlockPos at = new BlockPos(x, y, z);
            Mob mob;
            if (placed < VILLAGERS) {
                mob = EntityType.VILLAGER.create(level.getLevel());
            } else if (placed < VILLAGERS + guards.length) {
                mob = ModEntityTypes.GUARD.get().create(level.getLevel());
            } else {
                mob = ModEntityTypes.BUILDER.get().create(level.getLevel());
            }
            // A failed create leaves placed unchanged, so the next spot retries the same role.
            if (mob == null) continue;

            mob.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            if (mob instanceof GuardEntity guard) {
                guard.setHome(bell);
                guard.takeKingdomColors();
                // placed minus VILLAGERS runs 0 to n-1 over the guard slots, giving each guard a
                // different kind in enum order.
                guard.equip(guards[placed - VILLAGERS]);
            } else if (mob instanceof BuilderEntity builder) {
                builder.setHome(bell);
                builder.takeKingdomColors();
            } else if (kingdom != null && kingdom.isVillager()) {
                mob.getPersistentData().putString(KINGDOM_TAG, kingdom.id());
            }
            level.addFreshEntityWithPassengers(mob);
            placed++;
        }
    }

    /** Persistent-data key holding a villager's kingdom id. */
    public static final String KINGDOM_TAG = "sundered_realms:kingdom";

    /**
     * The terrain box is just the bell block, with no adjustment and no ground offset.
     */
    @Override
    public BoundingBox getBeardifierBox() {
        return boundingBox;
    }
    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.NONE;
    }
    @Override
    public int getGroundLevelDelta() {
        return 0;
    }
}
