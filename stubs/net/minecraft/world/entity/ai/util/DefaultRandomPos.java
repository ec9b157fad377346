// Stand-in for Minecraft's DefaultRandomPos: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        boolean restricted = GoalUtils.mobRestricted(mob, horizontal);
        return RandomPos.generateRandomPos(mob, () -> {
            BlockPos direction = RandomPos.generateRandomDirection(mob.getRandom(), horizontal, vertical);
            return generateRandomPosTowardDirection(mob, horizontal, restricted, direction);
        });
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 target, double maxAngle) {
        Vec3 direction = target.subtract(mob.getX(), mob.getY(), mob.getZ());
        boolean restricted = GoalUtils.mobRestricted(mob, horizontal);
        return RandomPos.generateRandomPos(mob, () -> {
            BlockPos pos = RandomPos.generateRandomDirectionWithinRadians(mob.getRandom(), horizontal, vertical, 0,
                    direction.x, direction.z, maxAngle);
            return pos == null ? null : generateRandomPosTowardDirection(mob, horizontal, restricted, pos);
        });
    }

    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 direction = mob.position().subtract(avoid);
        boolean restricted = GoalUtils.mobRestricted(mob, horizontal);
        return RandomPos.generateRandomPos(mob, () -> {
            BlockPos pos = RandomPos.generateRandomDirectionWithinRadians(mob.getRandom(), horizontal, vertical, 0,
                    direction.x, direction.z, Math.PI / 2);
            return pos == null ? null : generateRandomPosTowardDirection(mob, horizontal, restricted, pos);
        });
    }

    @Nullable
    private static BlockPos generateRandomPosTowardDirection(PathfinderMob mob, int horizontal, boolean restricted, BlockPos direction) {
        BlockPos pos = RandomPos.generateRandomPosTowardDirection(mob, horizontal, mob.getRandom(), direction);
        return !GoalUtils.isOutsideLimits(pos, mob)
                && !GoalUtils.isRestricted(restricted, mob, pos)
                && !GoalUtils.isNotStable(mob.getNavigation(), pos)
                && !GoalUtils.hasMalus(mob, pos) ? pos : null;
    }
}
