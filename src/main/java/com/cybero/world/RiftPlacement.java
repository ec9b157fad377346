package com.cybero.world;

import com.cybero.entity.nether.NetherRiftEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Finds where a Nether rift can stand near a village bell.
 *
 * <p>{@link #find} first tries just beyond the end of one of the village's
 * dirt paths, then falls back to the ground 22 to 32 blocks around the bell,
 * allowing more height difference and rougher ground as the attempts run out.
 * {@code strict} gives up before the last, roughest tries.
 */
public final class RiftPlacement {

    private static final int MIN_DISTANCE = 22;
    private static final int MAX_DISTANCE = 32;
    /** How far from the bell path blocks are looked for. */
    private static final int ROAD_SEARCH = MAX_DISTANCE + 16;

    /** Where a rift will stand, and which way it will face. */
    public record Spot(Vec3 pos, float yaw) {}

    private RiftPlacement() {}

    /**
     * A spot for a rift near {@code center}, or null if there is nowhere fit
     * right now.
     */
    @Nullable
    public static Spot find(ServerLevel level, BlockPos center, NetherRiftEntity.Size size,
            RandomSource random, boolean strict) {
        // Prefer just beyond the end of one of the village's own paths.
        Spot onPath = atRoadEnd(level, center, size, random);
        if (onPath != null) return onPath;

        // The non-strict search adds 20 final tries that accept any roughness.
        int tries = strict ? 140 : 160;
        for (int attempt = 0; attempt < tries; attempt++) {
            // Tries 0 to 79 accept no rough steps and 6 blocks of height difference. Tries 80 to
            // 139 accept 2 rough steps and 12 blocks. Later tries accept any number of rough
            // steps.
            int roughAllowed = attempt < 80 ? 0 : attempt < 140 ? 2 : Integer.MAX_VALUE;
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            BlockPos at = center.offset(Mth.floor(Math.cos(angle) * distance), 0,
                    Mth.floor(Math.sin(angle) * distance));

            Spot candidate = spotAt(level, center, at, size);
            if (candidate == null) continue;
            if (Math.abs(candidate.pos().y - center.getY())
                    <= (roughAllowed == 0 ? 6 : 12)
                    && roughSteps(level, candidate.pos(), center, 0.6) <= roughAllowed) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A spot a few blocks beyond the far end of one of the village's paths,
     * level with it and reached over smooth ground. Null if no path is in
     * reach or none has such an end.
     */
    @Nullable
    private static Spot atRoadEnd(ServerLevel level, BlockPos center, NetherRiftEntity.Size size,
            RandomSource random) {
        List<BlockPos> roads = new ArrayList<>();
        for (int dx = -ROAD_SEARCH; dx <= ROAD_SEARCH; dx++) {
            for (int dz = -ROAD_SEARCH; dz <= ROAD_SEARCH; dz++) {
                int d2 = dx * dx + dz * dz;
                // Path blocks within 12 blocks of the bell are skipped, since they lie inside the
                // village rather than at a path's end.
                if (d2 < 12 * 12 || d2 > ROAD_SEARCH * ROAD_SEARCH) continue;
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                // Never force a chunk on the far side of the village to load.
                if (!level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
                    continue;
                // The heightmap gives the first free block, so minus one is the top solid block.
                BlockPos top = new BlockPos(x, level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
                if (level.getBlockState(top).is(Blocks.DIRT_PATH)) roads.add(top);
            }
        }
        if (roads.isEmpty()) return null;

        // The farthest fifth of the path blocks, shuffled; up to 24 are tried.
        roads.sort(Comparator.comparingDouble(p -> -p.distSqr(center)));
        // At least one end is kept even when there are fewer than five path blocks.
        List<BlockPos> ends = new ArrayList<>(roads.subList(0, Math.max(1, roads.size() / 5)));
        // Fisher–Yates shuffle using the level's random.
        for (int i = ends.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            BlockPos t = ends.get(i);
            ends.set(i, ends.get(j));
            ends.set(j, t);
        }
        for (BlockPos end : ends.subList(0, Math.min(ends.size(), 24))) {
            double ox = end.getX() - center.getX();
            double oz = end.getZ() - center.getZ();
            // length is never zero, since every path block kept lies at least 12 blocks from the
            // bell.
            double length = Math.sqrt(ox * ox + oz * oz);
            // 3 to 8 blocks further out from the bell than the path end.
            for (int k = 3; k <= 8; k++) {
                BlockPos at = new BlockPos(
                        Mth.floor(end.getX() + 0.5 + ox / length * k), end.getY(),
                        Mth.floor(end.getZ() + 0.5 + oz / length * k));
                Spot spot = spotAt(level, center, at, size);
                if (spot == null) continue;
                // The spot must stand on the path's walking level, give or take 2, with smooth
                // ground all the way back to the path end.
                if (Math.abs(spot.pos().y - (end.getY() + 1)) <= 2
                        && roughSteps(level, spot.pos(), end, 1.0) == 0)
                    return spot;
            }
        }
        return null;
    }

    /** The spot standing at {@code at}, turned by the bell's direction, if it is standable. */
    @Nullable
    private static Spot spotAt(ServerLevel level, BlockPos center, BlockPos at,
            NetherRiftEntity.Size size) {
        int x = at.getX();
        int z = at.getZ();
        // The direction from the bell, snapped to a quarter turn.
        float yaw = Math.round(
                (float) (Mth.atan2(z - center.getZ(), x - center.getX())
                        * Mth.RAD_TO_DEG - 90.0f) / 90.0f) * 90.0f;
        // Centre the position on the block across the rift's width only.
        Vec3 look = Vec3.directionFromRotation(0, yaw);
        // This flag marks a rift whose width runs along x; there x stays on the block edge and
        // only z is centred.
        boolean alongX = Math.abs(look.z) > Math.abs(look.x);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        Vec3 pos = new Vec3(alongX ? x : x + 0.5, y, alongX ? z + 0.5 : z);
        return fits(level, pos, yaw, size) ? new Spot(pos, yaw) : null;
    }

    /**
     * Counts the steps along the straight line from {@code from} towards
     * {@code to} (the given fraction of the way) where the ground changes by
     * more than one block or is covered by fluid.
     */
    private static int roughSteps(ServerLevel level, Vec3 from, BlockPos to, double fraction) {
        double dx = to.getX() + 0.5 - from.x;
        double dz = to.getZ() + 0.5 - from.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        int steps = (int) Math.ceil(length * fraction);
        int previous = Mth.floor(from.y);
        int rough = 0;
        for (int i = 1; i <= steps; i++) {
            // Dividing by ceil(length) rather than steps makes the fraction stop part way; with a
            // fraction of 1 the last step lands on the target.
            double f = i / Math.ceil(length);
            int x = Mth.floor(from.x + dx * f);
            int z = Mth.floor(from.z + dz * f);
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(h - previous) > 1
                    || !level.getFluidState(new BlockPos(x, h - 1, z)).isEmpty()) {
                rough++;
            }
            previous = h;
        }
        return rough;
    }

    /**
     * Whether a rift standing at (pos, rotated yaw) has solid ground under
     * every column and free space above them.
     */
    private static boolean fits(ServerLevel level, Vec3 pos, float yaw, NetherRiftEntity.Size size) {
        double cos = Mth.cos(yaw * Mth.DEG_TO_RAD);
        double sin = Mth.sin(yaw * Mth.DEG_TO_RAD);
        int baseY = Mth.floor(pos.y);
        for (int fx = size.minX(); fx <= size.maxX(); fx++) {
            // Width columns are offset along (cos, sin) of the yaw, centred on each column by the
            // 0.5.
            double wx = pos.x + (fx + 0.5) * cos;
            double wz = pos.z + (fx + 0.5) * sin;
            BlockPos column = BlockPos.containing(wx, baseY, wz);
            // Each column's ground must be within a block of the base height.
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            if (Math.abs(ground - baseY) > 1) return false;
            BlockPos below = column.below();
            BlockState floor = level.getBlockState(below);
            if (!floor.isFaceSturdy(level, below, Direction.UP) || !floor.getFluidState().isEmpty())
                return false;
            for (int h = 0; h < size.height; h++) {
                BlockPos at = column.above(h);
                BlockState state = level.getBlockState(at);
                // Replaceable blocks such as grass count as free, but any fluid blocks the space.
                if (!state.getFluidState().isEmpty() || (!state.isAir() && !state.canBeReplaced()))
                    return false;
            }
        }
        return true;
    }
}
