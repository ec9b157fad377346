// Stand-in for Minecraft's DoorInteractGoal: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/** Finds a door on the mob's path within reach (every door block counts as a wooden one here). */
public abstract class DoorInteractGoal extends Goal {
    protected Mob mob;
    protected BlockPos doorPos = BlockPos.ZERO;
    protected boolean hasDoor;
    private boolean passed;
    private float doorOpenDirX;
    private float doorOpenDirZ;

    public DoorInteractGoal(Mob mob) {
        this.mob = mob;
        if (!GoalUtils.hasGroundPathNavigation(mob)) {
            throw new IllegalArgumentException("Unsupported mob type for DoorInteractGoal");
        }
    }

    protected boolean isOpen() {
        if (!hasDoor) return false;
        BlockState state = mob.level().getBlockState(doorPos);
        if (!(state.getBlock() instanceof DoorBlock)) {
            hasDoor = false;
            return false;
        }
        return state.getValue(DoorBlock.OPEN);
    }

    /** Opens or closes both halves of the door at doorPos. */
    protected void setOpen(boolean open) {
        if (!hasDoor) return;
        BlockState state = mob.level().getBlockState(doorPos);
        if (!(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.OPEN) == open) return;
        // This stub sets both halves itself, with no sound or game event; Minecraft calls
        // DoorBlock.setOpen, which plays both and lets the other half follow by shape update.
        mob.level().setBlock(doorPos, state.setValue(DoorBlock.OPEN, open), 10);
        BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? doorPos.above() : doorPos.below();
        BlockState otherState = mob.level().getBlockState(other);
        if (otherState.getBlock() instanceof DoorBlock) {
            mob.level().setBlock(other, otherState.setValue(DoorBlock.OPEN, open), 10);
        }
    }

    @Override
    public boolean canUse() {
        if (!GoalUtils.hasGroundPathNavigation(mob)) return false;
        // Minecraft also returns false unless mob.horizontalCollision is set; this stub skips that
        // check, so it can start whenever a door lies near the path.
        GroundPathNavigation navigation = (GroundPathNavigation) mob.getNavigation();
        Path path = navigation.getPath();
        if (path != null && !path.isDone() && navigation.canOpenDoors()) {
            for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++) {
                Node node = path.getNode(i);
                doorPos = new BlockPos(node.x, node.y + 1, node.z);
                if (mob.distanceToSqr(doorPos.getX(), mob.getY(), doorPos.getZ()) <= 2.25) {
                    hasDoor = isDoor(doorPos);
                    if (hasDoor) return true;
                }
            }
            doorPos = mob.blockPosition().above();
            hasDoor = isDoor(doorPos);
            return hasDoor;
        }
        return false;
    }

    private boolean isDoor(BlockPos pos) {
        return mob.level().getBlockState(pos).getBlock() instanceof DoorBlock;
    }

    @Override
    public boolean canContinueToUse() {
        return !passed;
    }

    @Override
    public void start() {
        passed = false;
        doorOpenDirX = (float) (doorPos.getX() + 0.5 - mob.getX());
        doorOpenDirZ = (float) (doorPos.getZ() + 0.5 - mob.getZ());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        float dx = (float) (doorPos.getX() + 0.5 - mob.getX());
        float dz = (float) (doorPos.getZ() + 0.5 - mob.getZ());
        float dot = doorOpenDirX * dx + doorOpenDirZ * dz;
        if (dot < 0.0F) passed = true;
    }
}
