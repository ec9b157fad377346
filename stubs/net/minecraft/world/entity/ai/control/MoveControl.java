// Stand-in for Minecraft's MoveControl: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MoveControl implements Control {
    public static final float MIN_SPEED = 5.0E-4F;
    public static final float MIN_SPEED_SQR = 2.5000003E-7F;
    protected static final int MAX_TURN = 90;
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return operation == Operation.MOVE_TO;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forward, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = right;
        speedModifier = 0.25;
    }

    /**
     * Turns the mob toward the wanted position and sets its walking speed from MOVEMENT_SPEED × the speed
     * modifier; LivingEntity.travel then moves it. A wanted position lasts one tick: the caller sets it again.
     */
    public void tick() {
        if (operation == Operation.STRAFE) {
            float speed = (float) mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            float modified = (float) speedModifier * speed;
            float forward = strafeForwards;
            float right = strafeRight;
            float length = (float) Math.sqrt(forward * forward + right * right);
            if (length < 1.0F) length = 1.0F;
            length = modified / length;
            forward *= length;
            right *= length;
            float sin = (float) Math.sin(mob.getYRot() * (float) (Math.PI / 180.0));
            float cos = (float) Math.cos(mob.getYRot() * (float) (Math.PI / 180.0));
            float dx = forward * cos - right * sin;
            float dz = right * cos + forward * sin;
            if (!isWalkable(dx, dz)) {
                strafeForwards = 1.0F;
                strafeRight = 0.0F;
            }
            mob.setSpeed(modified);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            double dy = wantedY - mob.getY();
            double distSqr = dx * dx + dy * dy + dz * dz;
            if (distSqr < MIN_SPEED_SQR) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, MAX_TURN));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            BlockPos pos = mob.blockPosition();
            BlockState state = mob.level().getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(mob.level(), pos);
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())
                    || !shape.isEmpty()
                    && mob.getY() < shape.max(net.minecraft.core.Direction.Axis.Y) + pos.getY()
                    && !state.is(BlockTags.DOORS)
                    && !state.is(BlockTags.FENCES)) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    private boolean isWalkable(float dx, float dz) {
        PathNavigation navigation = mob.getNavigation();
        if (navigation != null) {
            BlockPos pos = BlockPos.containing(mob.getX() + dx, mob.getBlockY(), mob.getZ() + dz);
            // This stub always uses WalkNodeEvaluator.getPathTypeStatic; Minecraft asks the
            // navigation's own node evaluator and returns true when it has none, so non-walking
            // navigations may judge strafe steps differently.
            return WalkNodeEvaluator.getPathTypeStatic(mob, pos) == PathType.WALKABLE;
        }
        return true;
    }

    protected float rotlerp(float from, float to, float maxDelta) {
        float delta = LookControl.wrapDegrees(to - from);
        if (delta > maxDelta) delta = maxDelta;
        if (delta < -maxDelta) delta = -maxDelta;
        float result = from + delta;
        if (result < 0.0F) result += 360.0F;
        else if (result > 360.0F) result -= 360.0F;
        return result;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    protected enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
