// Stand-in for Minecraft's BlockGetter: reads block states, fluids and block entities; a plain block clip (see README).
package net.minecraft.world.level;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity != null && blockEntity.getType() == type ? Optional.of((T) blockEntity) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /** Walks the blocks the segment passes through, in order, and hits the first shape (or fluid) the context picks. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Direction missDirection = Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z);
        BlockHitResult miss = BlockHitResult.miss(to, missDirection, BlockPos.containing(to));
        if (from.equals(to)) {
            return miss;
        }
        // Nudged as the game does so a ray along a block face counts the block it starts in.
        double x1 = lerp(-1.0E-7, to.x, from.x);
        double y1 = lerp(-1.0E-7, to.y, from.y);
        double z1 = lerp(-1.0E-7, to.z, from.z);
        double x0 = lerp(-1.0E-7, from.x, to.x);
        double y0 = lerp(-1.0E-7, from.y, to.y);
        double z0 = lerp(-1.0E-7, from.z, to.z);
        int bx = floor(x0);
        int by = floor(y0);
        int bz = floor(z0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(bx, by, bz);
        BlockHitResult hit = clipBlock(context, cursor);
        if (hit != null) {
            return hit;
        }
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        int sx = (int) Math.signum(dx);
        int sy = (int) Math.signum(dy);
        int sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - frac(x0) : frac(x0));
        double ty = tdy * (sy > 0 ? 1.0 - frac(y0) : frac(y0));
        double tz = tdz * (sz > 0 ? 1.0 - frac(z0) : frac(z0));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) {
                    bx += sx;
                    tx += tdx;
                } else {
                    bz += sz;
                    tz += tdz;
                }
            } else if (ty < tz) {
                by += sy;
                ty += tdy;
            } else {
                bz += sz;
                tz += tdz;
            }
            hit = clipBlock(context, cursor.set(bx, by, bz));
            if (hit != null) {
                return hit;
            }
        }
        return miss;
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        // Positions outside the build height are skipped here, where the game's clip reads their
        // state like any other position.
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult blockHit = shape.isEmpty() ? null : shape.clip(from, to, pos.immutable());
        BlockHitResult fluidHit = null;
        if (context.getFluid().canPick(fluid)) {
            // A fluid is taken as its whole block.
            fluidHit = net.minecraft.world.phys.AABB.clip(java.util.List.of(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1)),
                    from, to, pos.immutable());
        }
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
