package com.cybero.entity.ai;

import com.cybero.entity.village.PrisonerEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a prisoner cycle through its acts inside its cell. Each act picks a free
 * block spot in the cell; the prisoner walks there and the act plays once it
 * arrives and faces the front of the cell.
 */
public class PrisonerActGoal extends Goal {

    /**
     * Walk speed, used both for pathing and for direct steering to the spot.
     */
    private static final double SPEED = 0.5;
    /**
     * Turning in degrees per tick; a half turn takes 20 ticks.
     */
    private static final float TURN = 9.0f;
    private final PrisonerEntity prisoner;
    /** The act a walk is heading into; {@code null} while not walking. */
    @Nullable
    private PrisonerEntity.Act next;
    @Nullable
    private BlockPos spot;
    /** Exact position to step to before the BARS act. */
    @Nullable
    private Vec3 stepTo;
    private long until;
    private int walking;

    public PrisonerActGoal(PrisonerEntity prisoner) {
        this.prisoner = prisoner;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Only prisoners with a known cell act.
        return prisoner.cell() != null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        Level level = prisoner.level();
        long now = level.getGameTime();
        if (next != null) {
            if (stepTo != null) {
                // Stepping up to the bars: settle on arrival or after 60 ticks.
                double ddx = stepTo.x - prisoner.getX();
                double ddz = stepTo.z - prisoner.getZ();
                // Settles within 0.05 blocks, or after 60 ticks so a blocked step can't stall the
                // act.
                if (ddx * ddx + ddz * ddz < 0.05 * 0.05 || ++walking > 60) {
                    settle(next);
                } else {
                    prisoner.getMoveControl().setWantedPosition(stepTo.x, prisoner.getY(), stepTo.z, SPEED);
                }
            } else if (arrived()) {
                prisoner.getNavigation().stop();
                if (next == PrisonerEntity.Act.BARS) {
                    // Step up to the bars before settling.
                    stepTo = barsStand();
                    walking = 0;
                    // No standing point can be worked out: the BARS act is taken on the spot
                    // itself.
                    if (stepTo == null) settle(next);
                } else if (face() || ++walking > 140) {
                    settle(next);
                }
            } else if (++walking > 100) {
                prisoner.getNavigation().stop();
                // A walk that timed out swaps BARS for SIT, since BARS only makes sense at the
                // front row.
                settle(next == PrisonerEntity.Act.BARS ? PrisonerEntity.Act.SIT : next);
            } else if (prisoner.getNavigation().isDone() && spot != null) {
                // The path ended short of the spot: steer straight at it.
                prisoner.getMoveControl().setWantedPosition(spot.getX() + 0.5, prisoner.getY(), spot.getZ() + 0.5, SPEED);
            }
            return;
        }
        if (now >= until) {
            choose(now);
        }
        face();
    }

    /** Pick the next act; walk to a spot for it, or take it where standing. */
    private void choose(long now) {
        List<PrisonerEntity.Act> acts = prisoner.acts();
        PrisonerEntity.Act current = prisoner.act();
        // BARS is weighted up while a player is near; STRAIN always is.
        boolean watched = prisoner.level().getNearestPlayer(prisoner, 10.0) != null;
        List<PrisonerEntity.Act> pick = new ArrayList<>();
        for (PrisonerEntity.Act act : acts) {
            // Skips the act being played so it changes, unless it is the only one.
            if (act == current && acts.size() > 1) continue;
            pick.add(act);
            // A second copy doubles the chance: STRAIN always, BARS only with a player within 10
            // blocks.
            if ((act == PrisonerEntity.Act.BARS && watched) || act == PrisonerEntity.Act.STRAIN) pick.add(act);
        }
        // With a single act, pick still holds it; acts.get(0) is reached only if acts is empty,
        // which would throw.
        PrisonerEntity.Act act = pick.isEmpty() ? acts.get(0) : pick.get(prisoner.getRandom().nextInt(pick.size()));
        BlockPos to = spotFor(act);
        if (to == null && act == PrisonerEntity.Act.BARS) {
            // No free spot at the bars: pick another act instead.
            pick.removeIf(a -> a == PrisonerEntity.Act.BARS);
            act = pick.isEmpty() ? PrisonerEntity.Act.SIT : pick.get(prisoner.getRandom().nextInt(pick.size()));
            to = spotFor(act);
        }
        // Each act lasts 240 to 599 ticks before the next choice.
        until = now + 240 + prisoner.getRandom().nextInt(360);
        spot = to;
        stepTo = null;
        walking = 0;
        // No free spot means acting where the prisoner stands rather than walking.
        if (to == null || (to.equals(prisoner.blockPosition()) && act != PrisonerEntity.Act.BARS)) {
            // Already on the spot, or no free spot: act right here. BARS always
            // walks, even when already on its spot.
            prisoner.setAct(act);
        } else {
            next = act;
            prisoner.setAct(PrisonerEntity.Act.WALK);
            // Path accuracy 0 asks for the exact block; the path may fall short, which tick()
            // handles by steering.
            prisoner.getNavigation().moveTo(prisoner.getNavigation().createPath(to, 0), SPEED);
        }
    }

    /** Switch to the act and clear the walk state. */
    private void settle(PrisonerEntity.Act act) {
        prisoner.setAct(act);
        next = null;
        stepTo = null;
    }

    /**
     * Where to stand for BARS: the spot's centre moved toward the front by
     * {@code 1 - prisoner.barsStand()}, or {@code null} without a facing or spot.
     */
    @Nullable
    private Vec3 barsStand() {
        Direction front = prisoner.front();
        BlockPos at = spot;
        if (front == null || at == null) return null;
        // With barsStand() at 0.3, the prisoner stands 0.7 blocks forward of the spot centre.
        double ahead = 1.0 - prisoner.barsStand();
        return new Vec3(at.getX() + 0.5 + front.getStepX() * ahead, at.getY(),
                at.getZ() + 0.5 + front.getStepZ() * ahead);
    }

    /** True once within 0.3 blocks of the spot's centre, or with no spot. */
    private boolean arrived() {
        BlockPos to = spot;
        // 0.09 is 0.3 squared; the prisoner's own Y is used so height differences are ignored.
        return to == null || prisoner.distanceToSqr(to.getX() + 0.5, prisoner.getY(), to.getZ() + 0.5) < 0.09;
    }

    /**
     * A free block spot for the act, in preference order. When chained or for
     * BARS: the front row, centre first. Otherwise: the back row (shuffled unless
     * the act is STAND), then the two sides, then the middle.
     */
    @Nullable
    private BlockPos spotFor(PrisonerEntity.Act act) {
        BlockPos middle = prisoner.cell();
        Direction front = prisoner.front();
        if (middle == null || front == null) return null;
        Direction side = front.getClockWise();
        List<BlockPos> wanted = new ArrayList<>();
        // A chained prisoner is always placed in the front row, whatever the act.
        if (prisoner.chain().isPresent()) {
            wanted.add(middle.relative(front));
            wanted.add(middle.relative(front).relative(side));
            wanted.add(middle.relative(front).relative(side.getOpposite()));
        } else if (act == PrisonerEntity.Act.BARS) {
            wanted.add(middle.relative(front));
            wanted.add(middle.relative(front).relative(side));
            wanted.add(middle.relative(front).relative(side.getOpposite()));
        } else {
            BlockPos back = middle.relative(front.getOpposite());
            List<BlockPos> backRow = new ArrayList<>(List.of(
                    back, back.relative(side), back.relative(side.getOpposite())));
            if (act != PrisonerEntity.Act.STAND) Collections.shuffle(backRow,
                    new Random(prisoner.getRandom().nextLong()));
            wanted.addAll(backRow);
            wanted.add(middle.relative(side));
            wanted.add(middle.relative(side.getOpposite()));
            wanted.add(middle);
        }
        for (BlockPos pos : wanted) {
            if (free(pos)) return pos;
        }
        return null;
    }

    /** Room to stand: clear feet and head, solid ground below — carpet counts as clear. */
    private boolean free(BlockPos pos) {
        Level level = prisoner.level();
        BlockState feet = level.getBlockState(pos);
        // Carpet has a thin collision shape but is counted as clear to stand on.
        boolean open = feet.getCollisionShape(level, pos).isEmpty() || feet.getBlock() instanceof CarpetBlock;
        return open && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
    }

    /** Turn toward the cell's front; true once squared to it. */
    private boolean face() {
        Direction front = prisoner.front();
        if (front == null) return true;
        float yaw = Mth.approachDegrees(prisoner.getYRot(), front.toYRot(), TURN);
        prisoner.setYRot(yaw);
        prisoner.yBodyRot = yaw;
        // Stops navigation so turning isn't undone by the path's own steering.
        if (spot != null) prisoner.getNavigation().stop();
        // Squared within 1 degree; yaws are wrapped so 359 and 0 count as close.
        return Math.abs(Mth.wrapDegrees(yaw - front.toYRot())) < 1.0f;
    }
}
