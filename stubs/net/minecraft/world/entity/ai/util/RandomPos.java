// Stand-in for Minecraft's RandomPos: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.util;

import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomPos {
    private static final int RANDOM_POS_ATTEMPTS = 10;

    public static BlockPos generateRandomDirection(RandomSource random, int horizontal, int vertical) {
        int x = random.nextInt(2 * horizontal + 1) - horizontal;
        int y = random.nextInt(2 * vertical + 1) - vertical;
        int z = random.nextInt(2 * horizontal + 1) - horizontal;
        return new BlockPos(x, y, z);
    }

    @Nullable
    public static BlockPos generateRandomDirectionWithinRadians(RandomSource random, int horizontal, int vertical,
            int yOffset, double x, double z, double maxAngle) {
        double angle = Math.atan2(z, x) - (Math.PI / 2) + (2.0 * random.nextDouble() - 1.0) * maxAngle;
        double distance = Math.sqrt(random.nextDouble()) * Math.sqrt(2.0) * horizontal;
        double dx = -distance * Math.sin(angle);
        double dz = distance * Math.cos(angle);
        if (Math.abs(dx) <= horizontal && Math.abs(dz) <= horizontal) {
            int dy = random.nextInt(2 * vertical + 1) - vertical + yOffset;
            return BlockPos.containing(dx, dy, dz);
        }
        return null;
    }

    public static BlockPos moveUpOutOfSolid(BlockPos pos, int maxY, Predicate<BlockPos> solid) {
        if (!solid.test(pos)) return pos;
        BlockPos up = pos.above();
        while (up.getY() < maxY && solid.test(up)) up = up.above();
        return up;
    }

    @Nullable
    public static Vec3 generateRandomPos(PathfinderMob mob, Supplier<BlockPos> candidates) {
        return generateRandomPos(candidates, mob::getWalkTargetValue);
    }

    /** The best of ten candidates by the given value, as the bottom centre of its block. */
    @Nullable
    public static Vec3 generateRandomPos(Supplier<BlockPos> candidates, ToDoubleFunction<BlockPos> value) {
        double best = Double.NEGATIVE_INFINITY;
        BlockPos result = null;
        for (int i = 0; i < RANDOM_POS_ATTEMPTS; i++) {
            BlockPos pos = candidates.get();
            if (pos != null) {
                double v = value.applyAsDouble(pos);
                if (v > best) {
                    best = v;
                    result = pos;
                }
            }
        }
        return result != null ? Vec3.atBottomCenterOf(result) : null;
    }

    public static BlockPos generateRandomPosTowardDirection(PathfinderMob mob, int horizontal, RandomSource random, BlockPos direction) {
        int x = direction.getX();
        int z = direction.getZ();
        if (mob.hasRestriction() && horizontal > 1) {
            BlockPos center = mob.getRestrictCenter();
            if (mob.getX() > center.getX()) x -= random.nextInt(horizontal / 2);
            else x += random.nextInt(horizontal / 2);
            if (mob.getZ() > center.getZ()) z -= random.nextInt(horizontal / 2);
            else z += random.nextInt(horizontal / 2);
        }
        return BlockPos.containing(x + mob.getX(), direction.getY() + mob.getY(), z + mob.getZ());
    }
}
