// Stand-in for Minecraft's AABB (axis-aligned box, max exclusive for contains): plain, only what the mod calls (see README).
package net.minecraft.world.phys;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this((double) pos.getX(), (double) pos.getY(), (double) pos.getZ(),
                (double) (pos.getX() + 1), (double) (pos.getY() + 1), (double) (pos.getZ() + 1));
    }

    public AABB(Vec3 start, Vec3 end) {
        this(start.x, start.y, start.z, end.x, end.y, end.z);
    }

    public static AABB of(BoundingBox box) {
        return new AABB((double) box.minX(), (double) box.minY(), (double) box.minZ(),
                (double) (box.maxX() + 1), (double) (box.maxY() + 1), (double) (box.maxZ() + 1));
    }

    public static AABB unitCubeFromLowerCorner(Vec3 corner) {
        return new AABB(corner.x, corner.y, corner.z, corner.x + 1.0, corner.y + 1.0, corner.z + 1.0);
    }

    public static AABB encapsulatingFullBlocks(BlockPos a, BlockPos b) {
        return new AABB((double) Math.min(a.getX(), b.getX()), (double) Math.min(a.getY(), b.getY()),
                (double) Math.min(a.getZ(), b.getZ()), (double) (Math.max(a.getX(), b.getX()) + 1),
                (double) (Math.max(a.getY(), b.getY()) + 1), (double) (Math.max(a.getZ(), b.getZ()) + 1));
    }

    public static AABB ofSize(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.x - xSize / 2.0, center.y - ySize / 2.0, center.z - zSize / 2.0,
                center.x + xSize / 2.0, center.y + ySize / 2.0, center.z + zSize / 2.0);
    }

    public AABB setMinY(double minY) {
        return new AABB(this.minX, minY, this.minZ, this.maxX, this.maxY, this.maxZ);
    }

    public AABB setMaxY(double maxY) {
        return new AABB(this.minX, this.minY, this.minZ, this.maxX, maxY, this.maxZ);
    }

    public double min(Direction.Axis axis) {
        return axis.choose(this.minX, this.minY, this.minZ);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(this.maxX, this.maxY, this.maxZ);
    }

    public AABB contract(double x, double y, double z) {
        double x1 = this.minX;
        double y1 = this.minY;
        double z1 = this.minZ;
        double x2 = this.maxX;
        double y2 = this.maxY;
        double z2 = this.maxZ;
        if (x < 0.0) {
            x1 -= x;
        } else if (x > 0.0) {
            x2 -= x;
        }
        if (y < 0.0) {
            y1 -= y;
        } else if (y > 0.0) {
            y2 -= y;
        }
        if (z < 0.0) {
            z1 -= z;
        } else if (z > 0.0) {
            z2 -= z;
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public AABB expandTowards(Vec3 vector) {
        return this.expandTowards(vector.x, vector.y, vector.z);
    }

    public AABB expandTowards(double x, double y, double z) {
        double x1 = this.minX;
        double y1 = this.minY;
        double z1 = this.minZ;
        double x2 = this.maxX;
        double y2 = this.maxY;
        double z2 = this.maxZ;
        if (x < 0.0) {
            x1 += x;
        } else if (x > 0.0) {
            x2 += x;
        }
        if (y < 0.0) {
            y1 += y;
        } else if (y > 0.0) {
            y2 += y;
        }
        if (z < 0.0) {
            z1 += z;
        } else if (z > 0.0) {
            z2 += z;
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB inflate(double value) {
        return this.inflate(value, value, value);
    }

    public AABB deflate(double x, double y, double z) {
        return this.inflate(-x, -y, -z);
    }

    public AABB deflate(double value) {
        return this.inflate(-value);
    }

    public AABB intersect(AABB other) {
        return new AABB(Math.max(this.minX, other.minX), Math.max(this.minY, other.minY), Math.max(this.minZ, other.minZ),
                Math.min(this.maxX, other.maxX), Math.min(this.maxY, other.maxY), Math.min(this.maxZ, other.maxZ));
    }

    public AABB minmax(AABB other) {
        return new AABB(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
                Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
    }

    public AABB move(double x, double y, double z) {
        return new AABB(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB move(BlockPos pos) {
        return this.move((double) pos.getX(), (double) pos.getY(), (double) pos.getZ());
    }

    public AABB move(Vec3 vec) {
        return this.move(vec.x, vec.y, vec.z);
    }

    public boolean intersects(AABB other) {
        return this.intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return this.minX < x2 && this.maxX > x1 && this.minY < y2 && this.maxY > y1 && this.minZ < z2 && this.maxZ > z1;
    }

    public boolean intersects(Vec3 min, Vec3 max) {
        return this.intersects(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z),
                Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z));
    }

    public boolean contains(Vec3 vec) {
        return this.contains(vec.x, vec.y, vec.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY && z >= this.minZ && z < this.maxZ;
    }

    public double getSize() {
        return (this.getXsize() + this.getYsize() + this.getZsize()) / 3.0;
    }

    public double getXsize() {
        return this.maxX - this.minX;
    }

    public double getYsize() {
        return this.maxY - this.minY;
    }

    public double getZsize() {
        return this.maxZ - this.minZ;
    }

    public double distanceToSqr(Vec3 vec) {
        double dx = Math.max(Math.max(this.minX - vec.x, vec.x - this.maxX), 0.0);
        double dy = Math.max(Math.max(this.minY - vec.y, vec.y - this.maxY), 0.0);
        double dz = Math.max(Math.max(this.minZ - vec.z, vec.z - this.maxZ), 0.0);
        return Mth.lengthSquared(dx, dy, dz);
    }

    public boolean hasNaN() {
        return Double.isNaN(this.minX) || Double.isNaN(this.minY) || Double.isNaN(this.minZ)
                || Double.isNaN(this.maxX) || Double.isNaN(this.maxY) || Double.isNaN(this.maxZ);
    }

    public Vec3 getCenter() {
        return new Vec3(Mth.lerp(0.5, this.minX, this.maxX), Mth.lerp(0.5, this.minY, this.maxY), Mth.lerp(0.5, this.minZ, this.maxZ));
    }

    public Vec3 getBottomCenter() {
        return new Vec3(Mth.lerp(0.5, this.minX, this.maxX), this.minY, Mth.lerp(0.5, this.minZ, this.maxZ));
    }

    public Vec3 getMinPosition() {
        return new Vec3(this.minX, this.minY, this.minZ);
    }

    public Vec3 getMaxPosition() {
        return new Vec3(this.maxX, this.maxY, this.maxZ);
    }

    // The first point where the segment from -> to enters the box, if it does.
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] nearest = new double[]{1.0};
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        Direction side = getDirection(this, from, nearest, null, dx, dy, dz);
        if (side == null) {
            return Optional.empty();
        }
        double t = nearest[0];
        return Optional.of(from.add(t * dx, t * dy, t * dz));
    }

    @Nullable
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 start, Vec3 end, BlockPos pos) {
        double[] nearest = new double[]{1.0};
        Direction side = null;
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        for (AABB box : boxes) {
            side = getDirection(box.move(pos), start, nearest, side, dx, dy, dz);
        }
        if (side == null) {
            return null;
        }
        double t = nearest[0];
        return new BlockHitResult(start.add(t * dx, t * dy, t * dz), side, pos, false);
    }

    @Nullable
    private static Direction getDirection(AABB box, Vec3 start, double[] nearest, @Nullable Direction side,
                                          double dx, double dy, double dz) {
        if (dx > EPSILON) {
            side = clipPoint(nearest, side, dx, dy, dz, box.minX, box.minY, box.maxY, box.minZ, box.maxZ, Direction.WEST, start.x, start.y, start.z);
        } else if (dx < -EPSILON) {
            side = clipPoint(nearest, side, dx, dy, dz, box.maxX, box.minY, box.maxY, box.minZ, box.maxZ, Direction.EAST, start.x, start.y, start.z);
        }
        if (dy > EPSILON) {
            side = clipPoint(nearest, side, dy, dz, dx, box.minY, box.minZ, box.maxZ, box.minX, box.maxX, Direction.DOWN, start.y, start.z, start.x);
        } else if (dy < -EPSILON) {
            side = clipPoint(nearest, side, dy, dz, dx, box.maxY, box.minZ, box.maxZ, box.minX, box.maxX, Direction.UP, start.y, start.z, start.x);
        }
        if (dz > EPSILON) {
            side = clipPoint(nearest, side, dz, dx, dy, box.minZ, box.minX, box.maxX, box.minY, box.maxY, Direction.NORTH, start.z, start.x, start.y);
        } else if (dz < -EPSILON) {
            side = clipPoint(nearest, side, dz, dx, dy, box.maxZ, box.minX, box.maxX, box.minY, box.maxY, Direction.SOUTH, start.z, start.x, start.y);
        }
        return side;
    }

    @Nullable
    private static Direction clipPoint(double[] nearest, @Nullable Direction previous, double along, double deltaA, double deltaB,
                                       double plane, double minA, double maxA, double minB, double maxB, Direction hitSide,
                                       double start, double startA, double startB) {
        double t = (plane - start) / along;
        double a = startA + t * deltaA;
        double b = startB + t * deltaB;
        if (0.0 < t && t < nearest[0] && minA - EPSILON < a && a < maxA + EPSILON && minB - EPSILON < b && b < maxB + EPSILON) {
            nearest[0] = t;
            return hitSide;
        }
        return previous;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AABB other)) {
            return false;
        }
        return Double.compare(other.minX, this.minX) == 0 && Double.compare(other.minY, this.minY) == 0
                && Double.compare(other.minZ, this.minZ) == 0 && Double.compare(other.maxX, this.maxX) == 0
                && Double.compare(other.maxY, this.maxY) == 0 && Double.compare(other.maxZ, this.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(this.minX);
        h = 31 * h + Double.hashCode(this.minY);
        h = 31 * h + Double.hashCode(this.minZ);
        h = 31 * h + Double.hashCode(this.maxX);
        h = 31 * h + Double.hashCode(this.maxY);
        return 31 * h + Double.hashCode(this.maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
