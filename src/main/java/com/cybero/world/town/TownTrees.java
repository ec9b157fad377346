/*
 * Clears natural trees from the ground of town and castle structures, one chunk at a time, spread
 * across server ticks. `loaded` adds each loaded chunk's 3x3 neighborhood to a per-dimension
 * queue, and `tick` takes entries from that queue under fixed limits. For each chunk that is
 * loaded, not yet flagged and fully surrounded, every matching town or castle start is passed to
 * `clean`. `clean` first strips tree blocks over the flattened footprint, sparing blocks the
 * building templates place there. It then runs a breadth-first distance search from logs and drops
 * the leaves left too far from any log. Both public entry points share `QUEUED` and are
 * synchronized on the class.
 */
package com.cybero.world.town;

import com.cybero.CybeRo;
import com.cybero.registry.ModAttachments;
import com.cybero.registry.ModStructures;
import com.cybero.world.village.VillageBuildingPiece;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Removes natural trees from town and castle grounds. For every queued chunk that holds town
 * ground, once it and its 3x3 neighborhood are all loaded, the tree blocks over the flattened
 * footprint are removed and leaves no longer attached to any log are dropped. Each cleaned chunk
 * is marked with the {@code TOWN_TREES_CLEARED} attachment so it is handled only once.
 */
public final class TownTrees {

    /** Chunks cleaned/checked per server tick. */
    private static final int CLEAN_PER_TICK = 2;
    private static final int CHECK_PER_TICK = 64;
    /** Leaves within this many steps (through leaves) of a log count as attached to a tree and are kept. */
    private static final int LEAF_REACH = 6;

    /**
     * Pending chunks per dimension, stored as packed chunk longs; the linked set removes
     * duplicates, so a chunk queued by several neighbors appears once and is taken oldest first.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> QUEUED = new HashMap<>();

    private TownTrees() {}

    /** Queues the 3x3 neighborhood of a loaded chunk: one of them may hold the town. */
    public static synchronized void loaded(ServerLevel level, ChunkPos pos) {
        Set<Long> queue = QUEUED.computeIfAbsent(level.dimension(), key -> new LinkedHashSet<>());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Loading chunk (4,7), for example, queues the nine chunks (3..5, 6..8).
                queue.add(ChunkPos.asLong(pos.x + dx, pos.z + dz));
            }
        }
    }

    /**
     * Takes entries in queue order and stops once 2 chunks have been cleaned or 64 entries have
     * been examined, whichever comes first.
     */
    public static synchronized void tick(ServerLevel level) {
        Set<Long> queue = QUEUED.get(level.dimension());
        if (queue == null || queue.isEmpty()) {
            return;
        }
        int cleaned = 0;
        Iterator<Long> it = queue.iterator();
        for (int checked = 0; it.hasNext() && cleaned < CLEAN_PER_TICK && checked < CHECK_PER_TICK; checked++) {
            ChunkPos pos = new ChunkPos(it.next());
            // The entry is removed before any check, so a chunk skipped here drops out and only
            // returns if `loaded` queues it again.
            it.remove();
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            // `getChunkNow` never loads a chunk; a missing chunk, one already flagged, or one
            // without all eight neighbors loaded is skipped.
            if (chunk == null || chunk.getData(ModAttachments.TOWN_TREES_CLEARED) || !surrounded(level, pos)) {
                continue;
            }
            boolean inTown = false;
            for (StructureStart town : level.structureManager().startsForStructure(pos,
                    s -> s.type() == ModStructures.TOWN.get() || s.type() == ModStructures.CASTLE.get())) {
                // `|=` still calls `clean` for every start, even after an earlier start has
                // already returned true.
                inTown |= clean(level, pos, town);
            }
            if (inTown) {
                chunk.setData(ModAttachments.TOWN_TREES_CLEARED, true);
                // Marks the chunk unsaved so the new flag is written to disk with it.
                chunk.setUnsaved(true);
                // Only chunks that lie in a town count toward `CLEAN_PER_TICK`; the others count
                // only as checked.
                cleaned++;
            }
        }
    }

    /**
     * True only when all nine chunks of the 3x3 block are loaded, which the leaf scan needs
     * because it reads up to 14 blocks past this chunk.
     */
    private static boolean surrounded(ServerLevel level, ChunkPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(pos.x + dx, pos.z + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Clean this chunk against one town start; returns whether the chunk is inside the town at all. */
    public static boolean clean(ServerLevel level, ChunkPos pos, StructureStart town) {
        // If several ground pieces exist, the last one in piece order is used.
        TownGroundPiece ground = null;
        for (StructurePiece piece : town.getPieces()) {
            if (piece instanceof TownGroundPiece g) {
                ground = g;
            }
        }
        // Covers the chunk's full column from the minimum build height up to the top buildable
        // block.
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        if (ground == null || !ground.getBoundingBox().intersects(chunkBox)) {
            return false;
        }
        int top = ground.level();
        // vertical range scanned for loose leaves
        int y0 = Math.max(level.getMinBuildHeight(), top - 24);
        // Leaf scan height: from 24 below the ground level up to 8 above the tree-clearing slab,
        // clamped to the build limits; a ground level of 64 gives y0 = 40.
        int y1 = Math.min(level.getMaxBuildHeight() - 1, top + TownGroundPiece.TREES + 8);

        // Trees go first, so that logs removed here no longer anchor leaves in the distance
        // search.
        int trees = clearGround(level, pos, town, ground, top);
        int leaves = dropLooseLeaves(level, pos, ground.getBoundingBox(), y0, y1);
        if (trees + leaves > 0) {
            CybeRo.LOGGER.debug("Town trees: chunk {} cleaned, {} tree blocks over the town, {} loose leaves",
                    pos, trees, leaves);
        }
        // Returns true even when nothing was removed, so the caller still flags the chunk.
        return true;
    }

    private static int clearGround(ServerLevel level, ChunkPos pos, StructureStart town, TownGroundPiece ground,
                                   int top) {
        BoundingBox area = ground.area();
        // Clips the ground area to this chunk's columns; no overlap leaves x0 > x1 or z0 > z1.
        int x0 = Math.max(area.minX(), pos.getMinBlockX());
        int x1 = Math.min(area.maxX(), pos.getMaxBlockX());
        int z0 = Math.max(area.minZ(), pos.getMinBlockZ());
        int z1 = Math.min(area.maxZ(), pos.getMaxBlockZ());
        if (x0 > x1 || z0 > z1) {
            return 0;
        }
        // Slab from one block above ground level up to `TREES` blocks above it.
        BoundingBox here = new BoundingBox(x0, top + 1, z0, x1, top + TownGroundPiece.TREES, z1);
        // tree blocks that belong to the buildings' own templates are kept: gather the
        // expected blocks of the buildings crossing this chunk's part of the footprint
        Map<Long, Block> ours = new HashMap<>();
        for (StructurePiece piece : town.getPieces()) {
            if (piece instanceof VillageBuildingPiece building && building.getBoundingBox().intersects(here)) {
                for (StructureTemplate.StructureBlockInfo info : building.expectedBlocks(level)) {
                    if (here.isInside(info.pos())) {
                        // Keyed by packed position; only blocks inside the slab are recorded.
                        ours.put(info.pos().asLong(), info.state().getBlock());
                    }
                }
            }
        }
        int removed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = here.maxY(); y >= here.minY(); y--) {
                    BlockState state = level.getBlockState(p.set(x, y, z));
                    // A tree block survives only if the template expects exactly that block at
                    // that position; any other expected block there does not save it.
                    if (!state.isAir() && TownGroundPiece.tree(state) && ours.get(p.asLong()) != state.getBlock()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    private static int dropLooseLeaves(ServerLevel level, ChunkPos pos, BoundingBox piece, int y0, int y1) {
        // A margin of 14 gives a window width w = 16 + 28 = 44 that still fits inside the 3x3
        // chunks, since 16 + 14 < 32.
        int margin = LEAF_REACH + 8; // enough surrounding blocks to measure distances in
        int ox = pos.getMinBlockX() - margin;
        int oz = pos.getMinBlockZ() - margin;
        int w = 16 + 2 * margin;
        int h = y1 - y0 + 1;
        // Cell index is ((y - y0) * w + (z - oz)) * w + (x - ox), so x varies fastest and y
        // slowest.
        byte[] kind = new byte[w * w * h]; // 0 other, 1 leaf, 2 log
        byte[] dist = new byte[w * w * h]; // BFS distance to the nearest log
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x + cx, pos.z + cz);
                if (chunk == null) {
                    // Normally unreachable after `surrounded`, but kept so that no leaf is removed
                    // from partial data.
                    return 0; // cannot measure distances: touch nothing
                }
                // Clips the window to this chunk's columns, so each block is read from the chunk
                // that owns it.
                for (int x = Math.max(ox, chunk.getPos().getMinBlockX());
                     x <= Math.min(ox + w - 1, chunk.getPos().getMaxBlockX()); x++) {
                    for (int z = Math.max(oz, chunk.getPos().getMinBlockZ());
                         z <= Math.min(oz + w - 1, chunk.getPos().getMaxBlockZ()); z++) {
                        for (int y = y0; y <= y1; y++) {
                            BlockState state = chunk.getBlockState(p.set(x, y, z));
                            int i = ((y - y0) * w + (z - oz)) * w + (x - ox);
                            if (state.is(BlockTags.LOGS)) {
                                kind[i] = 2;
                                // Logs seed the search with distance 0; leaves start at 127,
                                // meaning not yet reached.
                                todo.add(i);
                            } else if (state.is(BlockTags.LEAVES)) {
                                kind[i] = 1;
                                dist[i] = Byte.MAX_VALUE;
                            }
                        }
                    }
                }
            }
        }
        // Offsets for ±x, ±z and ±y in the flat array.
        int[] steps = {1, -1, w, -w, w * w, -w * w};
        while (!todo.isEmpty()) {
            int i = todo.poll();
            // Cells at distance 6 do not spread further, so any leaf more than 6 steps from a log
            // keeps the value 127.
            if (dist[i] >= LEAF_REACH) {
                continue;
            }
            int x = i % w;
            int z = (i / w) % w;
            for (int s : steps) {
                int j = i + s;
                // Blocks steps that would wrap across an x or z row edge; steps past the y ends
                // fall outside the array and are caught by the bounds test.
                if (j < 0 || j >= kind.length || (s == 1 && x == w - 1) || (s == -1 && x == 0)
                        || (s == w && z == w - 1) || (s == -w && z == 0)) {
                    continue;
                }
                // Only leaves carry the distance onward, so a path from a log runs through leaves
                // alone.
                if (kind[j] == 1 && dist[j] > dist[i] + 1) {
                    dist[j] = (byte) (dist[i] + 1);
                    todo.add(j);
                }
            }
        }
        int removed = 0;
        for (int y = y0; y <= y1; y++) {
            // Checks the chunk plus 7 blocks on each side (indices 7 to 36 when the margin is 14);
            // any log within 6 steps of those cells still lies inside the window.
            for (int z = margin - 7; z < margin + 16 + 7; z++) {
                for (int x = margin - 7; x < margin + 16 + 7; x++) {
                    int i = ((y - y0) * w + z) * w + x;
                    if (kind[i] != 1 || dist[i] <= LEAF_REACH || !piece.isInside(p.set(ox + x, y, oz + z))) {
                        continue;
                    }
                    BlockState state = level.getBlockState(p);
                    // Re-reads the live block state and removes only leaves whose `PERSISTENT`
                    // property is false.
                    if (state.getBlock() instanceof LeavesBlock && !state.getValue(LeavesBlock.PERSISTENT)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }
}
