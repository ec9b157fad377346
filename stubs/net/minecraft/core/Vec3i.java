// Stand-in for Minecraft's Vec3i: plain, only what the mod calls (see README).
package net.minecraft.core;

import net.minecraft.util.Mth;

/**
 * Mutable fields stay hidden behind protected setters, and offset, multiply and relative return
 * this when nothing changes.
 */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    // Only MutableBlockPos changes its coordinates.
    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public int get(Direction.Axis axis) {
        return axis.choose(this.x, this.y, this.z);
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(this.getX() + dx, this.getY() + dy, this.getZ() + dz);
    }

    public Vec3i offset(Vec3i other) {
        return this.offset(other.getX(), other.getY(), other.getZ());
    }

    public Vec3i subtract(Vec3i other) {
        return this.offset(-other.getX(), -other.getY(), -other.getZ());
    }

    public Vec3i multiply(int scale) {
        if (scale == 1) {
            return this;
        }
        return scale == 0 ? ZERO : new Vec3i(this.getX() * scale, this.getY() * scale, this.getZ() * scale);
    }

    public Vec3i relative(Direction direction, int distance) {
        return distance == 0 ? this : new Vec3i(this.getX() + direction.getStepX() * distance,
                this.getY() + direction.getStepY() * distance, this.getZ() + direction.getStepZ() * distance);
    }

    public Vec3i cross(Vec3i other) {
        return new Vec3i(this.getY() * other.getZ() - this.getZ() * other.getY(),
                this.getZ() * other.getX() - this.getX() * other.getZ(),
                this.getX() * other.getY() - this.getY() * other.getX());
    }

    public boolean closerThan(Vec3i other, double distance) {
        return this.distSqr(other) < Mth.square(distance);
    }

    public boolean closerToCenterThan(Position position, double distance) {
        return this.distToCenterSqr(position) < Mth.square(distance);
    }

    public double distSqr(Vec3i other) {
        return this.distToLowCornerSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distToCenterSqr(Position position) {
        return this.distToCenterSqr(position.x(), position.y(), position.z());
    }

    public double distToCenterSqr(double x, double y, double z) {
        double dx = (double) this.getX() + 0.5 - x;
        double dy = (double) this.getY() + 0.5 - y;
        double dz = (double) this.getZ() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToLowCornerSqr(double x, double y, double z) {
        double dx = (double) this.getX() - x;
        double dy = (double) this.getY() - y;
        double dz = (double) this.getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i other) {
        float dx = (float) Math.abs(other.getX() - this.getX());
        float dy = (float) Math.abs(other.getY() - this.getY());
        float dz = (float) Math.abs(other.getZ() - this.getZ());
        return (int) (dx + dy + dz);
    }

    public int distChessboard(Vec3i other) {
        int dx = Math.abs(this.getX() - other.getX());
        int dy = Math.abs(this.getY() - other.getY());
        int dz = Math.abs(this.getZ() - other.getZ());
        return Math.max(Math.max(dx, dy), dz);
    }

    public String toShortString() {
        return this.getX() + ", " + this.getY() + ", " + this.getZ();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vec3i other)) {
            return false;
        }
        return this.getX() == other.getX() && this.getY() == other.getY() && this.getZ() == other.getZ();
    }

    @Override
    public int hashCode() {
        return (this.getY() + this.getZ() * 31) * 31 + this.getX();
    }

    @Override
    public int compareTo(Vec3i other) {
        if (this.getY() == other.getY()) {
            return this.getZ() == other.getZ() ? this.getX() - other.getX() : this.getZ() - other.getZ();
        }
        return this.getY() - other.getY();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{x=" + this.getX() + ", y=" + this.getY() + ", z=" + this.getZ() + "}";
    }
}
