// Stand-in for Minecraft's WalkNodeEvaluator: plain, only what the mod calls (see README).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Classifies block positions for walking mobs. The stand-in does not search (no A*): PathNavigation walks a
 * straight line and asks this class what each step would stand in and on.
 */
public class WalkNodeEvaluator {
    private WalkNodeEvaluator() {
    }

    /** What one block is for a walker: open air, a door, fluid, fire, leaves or a solid obstacle. */
    public static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock) {
            return state.getValue(DoorBlock.OPEN) ? PathType.DOOR_OPEN : PathType.DOOR_WOOD_CLOSED;
        }
        if (state.is(BlockTags.LEAVES)) return PathType.LEAVES;
        if (state.is(BlockTags.FIRE)) return PathType.DAMAGE_FIRE;
        FluidState fluid = level.getFluidState(pos);
        if (!fluid.isEmpty()) return fluid.is(FluidTags.WATER) ? PathType.WATER : PathType.LAVA;
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            return state.is(BlockTags.FENCES) ? PathType.FENCE : PathType.BLOCKED;
        }
        return PathType.OPEN;
    }

    /**
     * What standing with the feet at {@code pos} means for this mob: the worst block in its body's column,
     * or WALKABLE when that column is open and the block below carries it.
     */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        BlockGetter level = mob.level();
        int height = Math.max(1, Mth.ceil(mob.getBbHeight()));
        PathType worst = PathType.OPEN;
        for (int dy = 0; dy < height; dy++) {
            PathType type = getPathTypeFromState(level, pos.above(dy));
            if (type == PathType.OPEN || type == PathType.DOOR_OPEN) continue;
            if (worst == PathType.OPEN || rank(type) > rank(worst)) worst = type;
        }
        if (worst != PathType.OPEN) return worst;
        PathType below = getPathTypeFromState(level, pos.below());
        // Minecraft also turns a walkable spot beside fire or other harm into a danger type; here
        // only the block below counts.
        return switch (below) {
            case BLOCKED, FENCE, LEAVES, DOOR_WOOD_CLOSED, DOOR_OPEN -> PathType.WALKABLE;
            case LAVA -> PathType.LAVA;
            case DAMAGE_FIRE -> PathType.DANGER_FIRE;
            default -> PathType.OPEN;
        };
    }

    private static int rank(PathType type) {
        return switch (type) {
            case BLOCKED, FENCE, LEAVES -> 4;
            case LAVA -> 3;
            case DOOR_WOOD_CLOSED -> 2;
            case DAMAGE_FIRE, WATER -> 1;
            default -> 0;
        };
    }
}
