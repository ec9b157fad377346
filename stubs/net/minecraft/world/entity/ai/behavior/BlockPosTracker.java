// Stand-in for Minecraft's BlockPosTracker: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos blockPos;
    private final Vec3 centerPosition;

    public BlockPosTracker(BlockPos pos) {
        this.blockPos = pos.immutable();
        this.centerPosition = Vec3.atCenterOf(pos);
    }

    public BlockPosTracker(Vec3 pos) {
        this.blockPos = BlockPos.containing(pos);
        this.centerPosition = pos;
    }

    @Override
    public Vec3 currentPosition() {
        return centerPosition;
    }

    @Override
    public BlockPos currentBlockPosition() {
        return blockPos;
    }

    @Override
    public boolean isVisibleBy(LivingEntity entity) {
        return true;
    }

    @Override
    public String toString() {
        return "BlockPosTracker{blockPos=" + blockPos + ", centerPosition=" + centerPosition + "}";
    }
}
