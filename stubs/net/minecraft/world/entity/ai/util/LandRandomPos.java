// Stand-in for Minecraft's LandRandomPos: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.util;

import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return getPos(mob, horizontal, vertical, mob::getWalkTargetValue);
    }

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical, ToDoubleFunction<BlockPos> value) {
        boolean restricted = GoalUtils.mobRestricted(mob, horizontal);
        return RandomPos.generateRandomPos(() -> {
            BlockPos direction = RandomPos.generateRandomDirection(mob.getRandom(), horizontal, vertical);
            BlockPos pos = generateRandomPosTowardDirection(mob, horizontal, restricted, direction);
            return pos == null ? null : movePosUpOutOfSolid(mob, pos);
        }, value);
    }

    @Nullable
    public static BlockPos generateRandomPosTowardDirection(PathfinderMob mob, int horizontal, boolean restricted, BlockPos direction) {
        BlockPos pos = RandomPos.generateRandomPosTowardDirection(mob, horizontal, mob.getRandom(), direction);
        return !GoalUtils.isOutsideLimits(pos, mob)
                && !GoalUtils.isRestricted(restricted, mob, pos)
                && !GoalUtils.isNotStable(mob.getNavigation(), pos) ? pos : null;
    }

    @Nullable
    public static BlockPos movePosUpOutOfSolid(PathfinderMob mob, BlockPos pos) {
        BlockPos up = RandomPos.moveUpOutOfSolid(pos, mob.level().getMaxBuildHeight(), p -> GoalUtils.isSolid(mob, p));
        return !GoalUtils.isWater(mob, up) && !GoalUtils.hasMalus(mob, up) ? up : null;
    }
}
