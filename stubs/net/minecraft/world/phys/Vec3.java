// Stand-in for Minecraft's Vec3: plain, only what the mod calls (see README).
package net.minecraft.world.phys;

import java.util.EnumSet;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f vector) {
        this((double) vector.x(), (double) vector.y(), (double) vector.z());
    }

    public static Vec3 atLowerCornerOf(Vec3i pos) {
        return new Vec3((double) pos.getX(), (double) pos.getY(), (double) pos.getZ());
    }

    public static Vec3 atLowerCornerWithOffset(Vec3i pos, double dx, double dy, double dz) {
        return new Vec3((double) pos.getX() + dx, (double) pos.getY() + dy, (double) pos.getZ() + dz);
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return atLowerCornerWithOffset(pos, 0.5, 0.5, 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return atLowerCornerWithOffset(pos, 0.5, 0.0, 0.5);
    }

    public static Vec3 upFromBottomCenterOf(Vec3i pos, double height) {
        return atLowerCornerWithOffset(pos, 0.5, height, 0.5);
    }

    // Pitch and yaw in degrees, as entities hold them: yaw 0 faces south (+z), pitch 90 faces down.
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        float cosYaw = Mth.cos(-yaw * (float) (Math.PI / 180.0) - (float) Math.PI);
        float sinYaw = Mth.sin(-yaw * (float) (Math.PI / 180.0) - (float) Math.PI);
        float cosPitch = -Mth.cos(-pitch * (float) (Math.PI / 180.0));
        float sinPitch = Mth.sin(-pitch * (float) (Math.PI / 180.0));
        return new Vec3((double) (sinYaw * cosPitch), (double) sinPitch, (double) (cosYaw * cosPitch));
    }

    public static Vec3 directionFromRotation(Vec2 rotation) {
        return directionFromRotation(rotation.x, rotation.y);
    }

    public Vec3 vectorTo(Vec3 other) {
        return new Vec3(other.x - this.x, other.y - this.y, other.z - this.z);
    }

    public Vec3 normalize() {
        double length = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        return length < 1.0E-5F ? ZERO : new Vec3(this.x / length, this.y / length, this.z / length);
    }

    public double dot(Vec3 other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public Vec3 cross(Vec3 other) {
        return new Vec3(this.y * other.z - this.z * other.y, this.z * other.x - this.x * other.z, this.x * other.y - this.y * other.x);
    }

    public Vec3 subtract(Vec3 other) {
        return this.subtract(other.x, other.y, other.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return this.add(-dx, -dy, -dz);
    }

    public Vec3 add(Vec3 other) {
        return this.add(other.x, other.y, other.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public boolean closerThan(Position position, double distance) {
        return this.distanceToSqr(position.x(), position.y(), position.z()) < distance * distance;
    }

    public double distanceTo(Vec3 other) {
        double dx = other.x - this.x;
        double dy = other.y - this.y;
        double dz = other.z - this.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(Vec3 other) {
        double dx = other.x - this.x;
        double dy = other.y - this.y;
        double dz = other.z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = x - this.x;
        double dy = y - this.y;
        double dz = z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 scale(double factor) {
        return this.multiply(factor, factor, factor);
    }

    public Vec3 reverse() {
        return this.scale(-1.0);
    }

    public Vec3 multiply(Vec3 other) {
        return this.multiply(other.x, other.y, other.z);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(this.x * fx, this.y * fy, this.z * fz);
    }

    public Vec3 offsetRandom(RandomSource random, float factor) {
        return this.add((double) ((random.nextFloat() - 0.5F) * factor), (double) ((random.nextFloat() - 0.5F) * factor),
                (double) ((random.nextFloat() - 0.5F) * factor));
    }

    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    public double lengthSqr() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public double horizontalDistance() {
        return Math.sqrt(this.x * this.x + this.z * this.z);
    }

    public double horizontalDistanceSqr() {
        return this.x * this.x + this.z * this.z;
    }

    public Vec3 lerp(Vec3 to, double delta) {
        return new Vec3(Mth.lerp(delta, this.x, to.x), Mth.lerp(delta, this.y, to.y), Mth.lerp(delta, this.z, to.z));
    }

    public Vec3 xRot(float pitch) {
        float cos = Mth.cos(pitch);
        float sin = Mth.sin(pitch);
        return new Vec3(this.x, this.y * (double) cos + this.z * (double) sin, this.z * (double) cos - this.y * (double) sin);
    }

    public Vec3 yRot(float yaw) {
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);
        return new Vec3(this.x * (double) cos + this.z * (double) sin, this.y, this.z * (double) cos - this.x * (double) sin);
    }

    public Vec3 zRot(float roll) {
        float cos = Mth.cos(roll);
        float sin = Mth.sin(roll);
        return new Vec3(this.x * (double) cos + this.y * (double) sin, this.y * (double) cos - this.x * (double) sin, this.z);
    }

    public Vec3 align(EnumSet<Direction.Axis> axes) {
        double ax = axes.contains(Direction.Axis.X) ? (double) Mth.floor(this.x) : this.x;
        double ay = axes.contains(Direction.Axis.Y) ? (double) Mth.floor(this.y) : this.y;
        double az = axes.contains(Direction.Axis.Z) ? (double) Mth.floor(this.z) : this.z;
        return new Vec3(ax, ay, az);
    }

    public double get(Direction.Axis axis) {
        return axis.choose(this.x, this.y, this.z);
    }

    public Vec3 with(Direction.Axis axis, double value) {
        double nx = axis == Direction.Axis.X ? value : this.x;
        double ny = axis == Direction.Axis.Y ? value : this.y;
        double nz = axis == Direction.Axis.Z ? value : this.z;
        return new Vec3(nx, ny, nz);
    }

    public Vec3 relative(Direction direction, double length) {
        return this.add((double) direction.getStepX() * length, (double) direction.getStepY() * length,
                (double) direction.getStepZ() * length);
    }

    @Override
    public final double x() {
        return this.x;
    }

    @Override
    public final double y() {
        return this.y;
    }

    @Override
    public final double z() {
        return this.z;
    }

    public Vector3f toVector3f() {
        return new Vector3f((float) this.x, (float) this.y, (float) this.z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vec3 other)) {
            return false;
        }
        return Double.compare(other.x, this.x) == 0 && Double.compare(other.y, this.y) == 0 && Double.compare(other.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(this.x);
        int h = (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.y);
        h = 31 * h + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.z);
        return 31 * h + (int) (bits ^ bits >>> 32);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
