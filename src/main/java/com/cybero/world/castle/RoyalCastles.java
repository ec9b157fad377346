package com.cybero.world.castle;

import com.cybero.world.kingdom.Kingdoms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds where the hearts of villager kingdoms lie, per world seed, and which areas they keep free.
 */
public final class RoyalCastles {

    /**
     * Horizontal distance in blocks around a kingdom's heart that counts as reserved.
     */
    public static final int RESERVE = 160;

    /** The biome lookup and source id registered for a seed. */
    private record Source(Kingdoms.BiomeAt biomes, int id) {}

    /**
     * Keyed by world seed, so worlds that share a seed also share one biome lookup; the last
     * registration wins.
     */
    private static final Map<Long, Source> SOURCES = new ConcurrentHashMap<>();

    private RoyalCastles() {}

    /**
     * Registers the biome lookup and source id used for the kingdoms of the given seed.
     */
    public static void register(long seed, Kingdoms.BiomeAt biomes, int sourceId) {
        SOURCES.put(seed, new Source(biomes, sourceId));
    }

    /**
     * The chunk of the heart of the kingdom in cell (gx, gz), or null if nothing is registered for the
     * seed or the kingdom is not a villager one.
     */
    @Nullable
    public static ChunkPos castleChunk(long seed, int gx, int gz) {
        var source = SOURCES.get(seed);
        if (source == null) {
            return null;
        }
        var kingdom = Kingdoms.of(seed, source.biomes(), source.id(), gx, gz);
        return kingdom.isVillager() ? new ChunkPos(kingdom.heart()) : null;
    }

    /** The villager kingdom whose heart lies inside this chunk, or null. */
    @Nullable
    public static Kingdoms.Kingdom heartIn(long seed, int chunkX, int chunkZ) {
        var source = SOURCES.get(seed);
        if (source == null) {
            return null;
        }
        // Cell of the chunk's middle block, each cell being 1500 blocks wide.
        int gx = Math.floorDiv(chunkX * 16 + 8, Kingdoms.CELL);
        int gz = Math.floorDiv(chunkZ * 16 + 8, Kingdoms.CELL);
        // The eight neighbouring cells are also checked, because a heart is not assumed to lie in
        // the cell of the chunk it falls in.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                var kingdom = Kingdoms.of(seed, source.biomes(), source.id(), gx + dx, gz + dz);
                // Shifting right by 4 gives the chunk coordinate and rounds negative values down:
                // block -1 is in chunk -1.
                if (kingdom.isVillager() && (kingdom.heart().getX() >> 4) == chunkX &&
                    (kingdom.heart().getZ() >> 4) == chunkZ) {
                    return kingdom;
                }
            }
        }
        return null;
    }

    /** The villager kingdom whose heart lies inside the context's chunk, or null. */
    @Nullable
    public static Kingdoms.Kingdom heartIn(Structure.GenerationContext context) {
        var chunk = context.chunkPos();
        // This matches the cell formula that takes a seed, since getMiddleBlockX is chunkX * 16 +
        // 8.
        int gx = Math.floorDiv(chunk.getMiddleBlockX(), Kingdoms.CELL);
        int gz = Math.floorDiv(chunk.getMiddleBlockZ(), Kingdoms.CELL);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                var kingdom = Kingdoms.of(context, gx + dx, gz + dz);
                if (kingdom.isVillager() && new ChunkPos(kingdom.heart()).equals(chunk)) {
                    return kingdom;
                }
            }
        }
        return null;
    }

    /**
     * Whether the area comes within {@link #RESERVE} blocks of a villager kingdom's heart.
     */
    public static boolean reserved(Structure.GenerationContext context, BoundingBox area) {
        // The 3×3 cell search is centred on the area's middle, so a heart more than one cell away
        // from it is never found.
        int gx = Math.floorDiv(area.getCenter().getX(), Kingdoms.CELL);
        int gz = Math.floorDiv(area.getCenter().getZ(), Kingdoms.CELL);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                var kingdom = Kingdoms.of(context, gx + dx, gz + dz);
                if (kingdom.isVillager() && distance(area, kingdom.heart()) <= RESERVE) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Horizontal distance from a block to the nearest edge of an area; zero inside it. */
    public static double distance(BoundingBox area, BlockPos at) {
        // The gap on each axis is zero when the block lies between the edges. For example, a box
        // from x 0 to 10 and z 0 to 10 with a block at (13, 14) gives gaps of 3 and 4, so the
        // distance is 5.
        int dx = Math.max(0, Math.max(area.minX() - at.getX(), at.getX() - area.maxX()));
        int dz = Math.max(0, Math.max(area.minZ() - at.getZ(), at.getZ() - area.maxZ()));
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

}
