package com.cybero.entity.ai;

import com.cybero.entity.village.KingEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Walks to the throne and settles into it, and stands back up when threatened
 * or no longer wanting to sit.
 *
 * <p>The glide into and out of the seat is driven from Java.
 */
public class KingCourtGoal extends Goal {

    /** A king walks, it does not run to its seat. */
    private static final double SPEED = 0.5;
    /** Ticks into sitting down before the glide starts. */
    private static final int SIT_GLIDE_FROM = 3;
    /** Ticks into standing up before the glide starts. */
    private static final int RISE_GLIDE_FROM = 14;
    /** Long enough to read as someone settling in. */
    private static final int GLIDE_TICKS = 12;
    /** Give up on a path that has cost it this many ticks. */
    private static final int GIVE_UP = 400;

    private final KingEntity king;
    /** Ticks into the current glide. */
    private int timer;
    private int pathDelay;
    private int walking;
    /** When it may try again after giving up, so it does not loop on one spot. */
    private int retryAt;

    public KingCourtGoal(KingEntity king) {
        this.king = king;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Once seated or mid-glide it keeps running until standing again, even if it no longer
        // wants to sit.
        return king.getCourt() != KingEntity.Court.STANDING || wantsCourt();
    }

    private boolean wantsCourt() {
        // Waits out the retry delay set after giving up on an unreachable throne.
        return king.tickCount >= retryAt
                && king.throneFacing() != null
                && king.wantsToSit()
                && !king.threatened()
                && !king.isGesturing()
                && !king.isArmed();
    }

    @Override
    public boolean canContinueToUse() {
        if (!king.isAlive()) return false;
        // While standing, a walk longer than 400 ticks gives up.
        return king.getCourt() != KingEntity.Court.STANDING || (canUse() && walking < GIVE_UP);
    }

    @Override
    public void start() {
        walking = 0;
        pathDelay = 0;
        timer = 0;
    }

    @Override
    public void stop() {
        king.getNavigation().stop();
        // Could not reach it: wait a while before trying again.
        if (walking >= GIVE_UP) retryAt = king.tickCount + 600;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        BlockPos throne = king.getThrone();
        Direction facing = king.throneFacing();
        if (throne == null || facing == null) {
            // Without a throne it just stands up with no glide.
            king.setCourt(KingEntity.Court.STANDING);
            return;
        }
        Vec3 seat = KingEntity.seatPos(throne);
        Vec3 front = KingEntity.frontPos(throne, facing);

        switch (king.getCourt()) {
            case STANDING -> {
                if (wantsCourt()) approach(throne, facing, front);
            }
            case SITTING_DOWN -> {
                timer++;
                // The glide fraction is clamped, so for 3 ticks it holds at the front, then moves
                // over 12 ticks, then holds at the seat.
                glide(front, seat, (timer - SIT_GLIDE_FROM) / (float) GLIDE_TICKS);
                // 3 + 12 + 11 = 26 ticks leaves 11 ticks at the seat before it counts as seated.
                if (timer >= SIT_GLIDE_FROM + GLIDE_TICKS + 11) king.setCourt(KingEntity.Court.SEATED);
            }
            case SEATED -> {
                hold(seat);
                if (king.threatened() || !king.wantsToSit()) {
                    king.setCourt(KingEntity.Court.STANDING_UP);
                    timer = 0;
                }
            }
            case STANDING_UP -> {
                timer++;
                // Stays seated 14 ticks before rising; standing is reached at tick 37.
                glide(seat, front, (timer - RISE_GLIDE_FROM) / (float) GLIDE_TICKS);
                if (timer >= RISE_GLIDE_FROM + GLIDE_TICKS + 11) king.setCourt(KingEntity.Court.STANDING);
            }
        }
    }

    /** Walks to the front of the throne, turns to its facing, then starts sitting down. */
    private void approach(BlockPos throne, Direction facing, Vec3 front) {
        // Counts every approach tick, close or not, toward the give-up limit.
        walking++;
        double dx = front.x - king.getX(), dz = front.z - king.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > 1.6) {
            // Repaths every 10 ticks rather than every tick.
            if (--pathDelay <= 0) {
                pathDelay = 10;
                // Path to the block in front of the throne.
                BlockPos before = throne.relative(facing);
                king.getNavigation().moveTo(
                        king.getNavigation().createPath(before, 0), SPEED);
            }
            return;
        }
        // Within 1.6 blocks it steers directly, at 70% speed, until within 0.15.
        if (distance > 0.15) {
            king.getNavigation().stop();
            king.getMoveControl().setWantedPosition(front.x, front.y, front.z, SPEED * 0.7);
            return;
        }
        // At the front of the seat: turn square on it before sitting.
        king.getNavigation().stop();
        float yaw = facing.toYRot();
        // Turns at most 15 degrees a tick, so a half turn takes 12 ticks.
        float now = Mth.approachDegrees(king.getYRot(), yaw, 15.0F);
        king.setYRot(now);
        king.setYBodyRot(now);
        king.setYHeadRot(now);
        hold(new Vec3(front.x, king.getY(), front.z));
        // Sits only once square to within a degree.
        if (Math.abs(Mth.wrapDegrees(now - yaw)) < 1.0F) {
            king.setCourt(KingEntity.Court.SITTING_DOWN);
            timer = 0;
        }
    }

    /** Moves through a single smoothstep curve from one point to the other. */
    private void glide(Vec3 a, Vec3 b, float f) {
        float t = Mth.clamp(f, 0f, 1f);
        // Smoothstep: t = 0.5 gives 0.5, t = 0.25 gives about 0.16, slow at both ends.
        double eased = t * t * (3.0 - 2.0 * t);
        hold(a.lerp(b, eased));
    }

    private void hold(Vec3 pos) {
        king.getNavigation().stop();
        // Position is set directly each tick and motion zeroed, so gravity and pushing cannot
        // slide it off the path.
        king.setPos(pos.x, pos.y, pos.z);
        king.setDeltaMovement(Vec3.ZERO);
    }
}
