// Stand-in for Minecraft's VoxelShape: a shape held as a list of boxes in block-local units (see README).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : this.boxes) {
            min = Math.min(min, box.min(axis));
        }
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : this.boxes) {
            max = Math.max(max, box.max(axis));
        }
        return max;
    }

    public AABB bounds() {
        if (this.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return new AABB(this.min(Direction.Axis.X), this.min(Direction.Axis.Y), this.min(Direction.Axis.Z),
                this.max(Direction.Axis.X), this.max(Direction.Axis.Y), this.max(Direction.Axis.Z));
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }

    public VoxelShape move(double x, double y, double z) {
        if (this.isEmpty()) {
            return this;
        }
        List<AABB> moved = new ArrayList<>(this.boxes.size());
        for (AABB box : this.boxes) {
            moved.add(box.move(x, y, z));
        }
        return new VoxelShape(moved);
    }

    /**
     * This returns the same shape unchanged, whereas the game's optimize rebuilds the shape with
     * its boxes merged into as few as it can.
     */
    public VoxelShape optimize() {
        return this;
    }

    // The hit of the segment on this shape placed at pos; inside the shape it is a hit at the start, as in the game.
    @Nullable
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        if (this.isEmpty()) {
            return null;
        }
        Vec3 delta = end.subtract(start);
        if (delta.lengthSqr() < 1.0E-7) {
            return null;
        }
        Vec3 nudged = start.add(delta.scale(0.001));
        for (AABB box : this.boxes) {
            if (box.move(pos).contains(nudged)) {
                return new BlockHitResult(nudged, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
        }
        return AABB.clip(this.boxes, start, end, pos);
    }

    @Override
    public String toString() {
        return "VoxelShape" + this.boxes;
    }
}
