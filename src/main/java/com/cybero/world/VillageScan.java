package com.cybero.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

/**
 * What a village holds: its bell, its gold, its villagers and its beds.
 */
public final class VillageScan {
    /** Blocks around the center that count as the village when no radius is given. */
    private static final int VILLAGE_RADIUS = 64;

    /**
     * The gold of a village, in whole ingots (nuggets, ingots and blocks together), with the
     * containers that hold gold and the gold blocks.
     */
    public record Gold(int ingots, List<BlockPos> containers, List<BlockPos> blocks) {}

    private VillageScan() {}

    /**
     * The nearest bell within radius. Goes through the meeting points the level already indexes,
     * so it stays cheap enough for timers that run for every player.
     */
    public static Optional<BlockPos> findBell(ServerLevel level, BlockPos from, int radius) {
        // Meeting points come closest first, so the first one is the nearest bell.
        return level.getPoiManager().findAllClosestFirstWithType(type -> type.is(PoiTypes.MEETING),
                        pos -> true, from, radius, PoiManager.Occupancy.ANY)
                .findFirst()
                .map(Pair::getSecond);
    }

    /** The gold of the village around the center. */
    public static Gold scanGold(ServerLevel level, BlockPos center) {
        return scanGold(level, center, VILLAGE_RADIUS);
    }

    /**
     * The gold within radius of the center, in loaded chunks only: containers holding gold
     * through their block entities, gold blocks through the chunk sections that may hold them.
     */
    public static Gold scanGold(ServerLevel level, BlockPos center, int radius) {
        List<BlockPos> containers = new ArrayList<>();
        int nuggets = 0;
        // Shifting by 4 floors toward negative, so x = -1 falls in chunk -1, not 0.
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                // Unloaded chunks are skipped, never loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    // A chunk's block entities may lie outside the cube, so each is checked.
                    if (!within(pos, center, radius) || !(entry.getValue() instanceof Container container)) {
                        continue;
                    }
                    int held = nuggetsIn(container);
                    if (held > 0) {
                        nuggets += held;
                        // Copied with immutable() so the list keeps the position as it is now.
                        containers.add(pos.immutable());
                    }
                }
            }
        }
        // A gold block is 81 nuggets, nine ingots.
        List<BlockPos> blocks = findBlocks(level, center, radius, center.getY() - radius, center.getY() + radius,
                VillageScan::isGoldBlock);
        nuggets += 81 * blocks.size();
        // Leftover nuggets are dropped: 17 nuggets is 1 ingot.
        return new Gold(nuggets / 9, containers, blocks);
    }

    /**
     * The blocks around the center that match, in loaded chunks only: up to radius blocks to
     * each side, from minY to maxY. Sections that are empty, or whose palette holds no match,
     * are skipped whole, which keeps a scan of a whole village cheap.
     */
    static List<BlockPos> findBlocks(ServerLevel level, BlockPos center, int radius, int minY, int maxY,
                                     Predicate<BlockState> matches) {
        List<BlockPos> found = new ArrayList<>();
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    // A section's index becomes its lowest block Y: section -4 starts at y = -64.
                    int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
                    // Skips sections wholly outside minY..maxY, empty ones, and those whose
                    // palette cannot match.
                    if (baseY + 15 < minY || baseY > maxY || section.hasOnlyAir() || !section.maybeHas(matches)) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                int wx = (cx << 4) + x;
                                int wy = baseY + y;
                                int wz = (cz << 4) + z;
                                // The horizontal test is a square, not a circle.
                                if (wy >= minY && wy <= maxY && Math.abs(wx - center.getX()) <= radius
                                        && Math.abs(wz - center.getZ()) <= radius
                                        && matches.test(section.getBlockState(x, y, z))) {
                                    found.add(new BlockPos(wx, wy, wz));
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /** Living villagers within radius of the center. */
    public static int countVillagers(ServerLevel level, BlockPos center, int radius) {
        // The box of the center block grown by radius each way: a cube 2 × radius + 1 wide.
        return level.getEntitiesOfClass(Villager.class, new AABB(center).inflate(radius),
                Villager::isAlive).size();
    }

    /** Beds of the village around the center, each counted once by its head. */
    public static int countBeds(ServerLevel level, BlockPos center) {
        // A bed's HOME point sits on its head half only.
        return (int) level.getPoiManager().findAllClosestFirstWithType(type -> type.is(PoiTypes.HOME),
                pos -> true, center, VILLAGE_RADIUS, PoiManager.Occupancy.ANY).count();
    }

    /** The gold in a container, in nuggets. */
    public static int nuggetsIn(Container container) {
        int nuggets = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            nuggets += nuggetsOf(container.getItem(i));
        }
        return nuggets;
    }

    /** The gold in a stack, in nuggets: a nugget is one, an ingot nine, a block 81. */
    public static int nuggetsOf(ItemStack stack) {
        int each;
        if (stack.is(Items.GOLD_NUGGET)) {
            each = 1;
        } else if (stack.is(Items.GOLD_INGOT)) {
            each = 9;
        } else if (stack.is(Items.GOLD_BLOCK)) {
            each = 81;
        } else {
            return 0;
        }
        // A full stack of 64 gold blocks is 5184 nuggets.
        return each * stack.getCount();
    }

    /** Whether a block is stored gold. */
    public static boolean isGoldBlock(BlockState state) {
        return state.is(Blocks.GOLD_BLOCK);
    }

    private static boolean within(BlockPos pos, BlockPos center, int radius) {
        // Measures a cube, Y included.
        return Math.abs(pos.getX() - center.getX()) <= radius
                && Math.abs(pos.getY() - center.getY()) <= radius
                && Math.abs(pos.getZ() - center.getZ()) <= radius;
    }
}
