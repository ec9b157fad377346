// Stand-in for Minecraft's PathNavigation: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Navigation without a search: a path is the straight line (in x and z) from the mob to its target, one
 * block per node, following the ground with steps of at most one block up and a few down, and ending where
 * the way is blocked. Following the path hands the next node to the mob's MoveControl each tick.
 */
public abstract class PathNavigation {
    private static final int MAX_FALL_DISTANCE = 3;
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean canOpenDoors;
    protected boolean canPassDoors = true;
    protected boolean canFloat;
    @Nullable
    private BlockPos targetPos;
    private int reachRange;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return targetPos;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    /**
     * Recomputes at once on every call; the game recomputes at most once per 20 game ticks and
     * otherwise defers the recomputation to its next tick.
     */
    public void recomputePath() {
        if (targetPos != null) {
            path = null;
            path = createPath(targetPos, reachRange);
        }
    }

    @Nullable
    public final Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return createPath(pos, accuracy, followRange());
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy, followRange());
    }

    private float followRange() {
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        // Without a follow-range attribute this stub falls back to 16; the game reads the
        // attribute value directly, which throws when the mob lacks it.
        return range != null ? (float) range.getValue() : 16.0F;
    }

    @Nullable
    protected Path createPath(BlockPos target, int accuracy, float followRange) {
        if (mob.getY() < level.getMinBuildHeight()) return null;
        if (!canUpdatePath()) return null;
        if (path != null && !path.isDone() && target.equals(targetPos)) return path;
        Path created = walkStraight(target, accuracy, (int) (followRange + 8.0F));
        targetPos = created.getTarget();
        reachRange = accuracy;
        return created;
    }

    /** The straight walk toward the target, as far as the ground allows. */
    private Path walkStraight(BlockPos target, int accuracy, int maxSteps) {
        Node current = getStart();
        List<Node> nodes = new ArrayList<>();
        boolean reached = current.distanceManhattan(target) <= accuracy;
        int steps = 0;
        while (!reached && steps++ < maxSteps && (current.x != target.getX() || current.z != target.getZ())) {
            int sx = Integer.signum(target.getX() - current.x);
            int sz = Integer.signum(target.getZ() - current.z);
            // Step along the line from the mob to the target: diagonal when the line is closer to diagonal.
            int remainingX = Math.abs(target.getX() - current.x);
            int remainingZ = Math.abs(target.getZ() - current.z);
            int stepX = remainingX * 2 >= remainingZ ? sx : 0;
            int stepZ = remainingZ * 2 >= remainingX ? sz : 0;
            Node next = null;
            if (stepX != 0 && stepZ != 0) {
                Node viaX = step(current, current.x + stepX, current.z);
                Node viaZ = step(current, current.x, current.z + stepZ);
                if (viaX != null && viaZ != null && viaX.y == current.y && viaZ.y == current.y) {
                    next = step(current, current.x + stepX, current.z + stepZ);
                }
                if (next == null) next = viaX != null ? viaX : viaZ;
            } else {
                next = step(current, current.x + stepX, current.z + stepZ);
            }
            if (next == null || nodes.contains(next)) break;
            nodes.add(next);
            current = next;
            reached = current.distanceManhattan(target) <= accuracy;
        }
        if (nodes.isEmpty()) nodes.add(current);
        return new Path(nodes, target, reached);
    }

    /** The node to stand on in column (x, z) coming from {@code from}: same level, one up, or a short drop. */
    @Nullable
    private Node step(Node from, int x, int z) {
        Node same = standAt(x, from.y, z);
        if (same != null) return same;
        PathType there = WalkNodeEvaluator.getPathTypeStatic(mob, new BlockPos(x, from.y, z));
        if (there == PathType.OPEN) {
            for (int drop = 1; drop <= MAX_FALL_DISTANCE; drop++) {
                PathType below = WalkNodeEvaluator.getPathTypeStatic(mob, new BlockPos(x, from.y - drop, z));
                Node landing = standAt(x, from.y - drop, z);
                if (landing != null) return landing;
                if (below != PathType.OPEN) return null;
            }
            return null;
        }
        // One block up, if the head has room to rise where the mob stands now.
        int headroom = Math.max(1, Mth.ceil(mob.getBbHeight()));
        PathType aboveHead = WalkNodeEvaluator.getPathTypeFromState(level, new BlockPos(from.x, from.y + headroom, from.z));
        if (aboveHead == PathType.OPEN || aboveHead == PathType.DOOR_OPEN) {
            return standAt(x, from.y + 1, z);
        }
        return null;
    }

    @Nullable
    private Node standAt(int x, int y, int z) {
        PathType type = WalkNodeEvaluator.getPathTypeStatic(mob, new BlockPos(x, y, z));
        if (type == PathType.DOOR_WOOD_CLOSED && canOpenDoors) type = PathType.WALKABLE_DOOR;
        if (type == PathType.WATER && !canFloat && !mob.isInWater()) {
            // Wading through shallow water is fine; deep water needs a mob that can swim.
            PathType below = WalkNodeEvaluator.getPathTypeFromState(level, new BlockPos(x, y - 1, z));
            if (below == PathType.WATER) return null;
        }
        boolean stands = type == PathType.WALKABLE || type == PathType.WALKABLE_DOOR || type == PathType.WATER
                || type == PathType.DANGER_FIRE || type == PathType.DAMAGE_FIRE;
        if (!stands) return null;
        float malus = type == PathType.WALKABLE_DOOR ? 0.0F : mob.getPathfindingMalus(type);
        if (malus < 0.0F) return null;
        Node node = new Node(x, y, z);
        node.type = type;
        node.costMalus = malus;
        return node;
    }

    private Node getStart() {
        int x = mob.getBlockX();
        int z = mob.getBlockZ();
        int y;
        if (mob.isInWater()) {
            y = mob.getBlockY();
        } else if (mob.onGround()) {
            y = Mth.floor(mob.getY() + 0.5);
        } else {
            y = mob.getBlockY();
            while (y > level.getMinBuildHeight()
                    && WalkNodeEvaluator.getPathTypeStatic(mob, new BlockPos(x, y, z)) == PathType.OPEN) {
                y--;
            }
        }
        Node start = new Node(x, y, z);
        start.type = WalkNodeEvaluator.getPathTypeStatic(mob, new BlockPos(x, y, z));
        return start;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path created = createPath(entity, 1);
        return created != null && moveTo(created, speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        // The game trims the path (trimPath) before checking its node count; this stub keeps the
        // nodes as they were created.
        if (!newPath.sameAs(path)) path = newPath;
        if (isDone()) return false;
        if (path.getNodeCount() <= 0) return false;
        speedModifier = speed;
        Vec3 mobPos = getTempMobPos();
        lastStuckCheck = tick;
        lastStuckCheckPos = mobPos;
        return true;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    /** Advances along the path and hands the next node to the MoveControl. */
    public void tick() {
        tick++;
        if (!isDone()) {
            if (canUpdatePath()) {
                followThePath();
            } else if (path != null && !path.isDone()) {
                Vec3 mobPos = getTempMobPos();
                Vec3 next = path.getNextEntityPos(mob);
                if (mobPos.y > next.y && !mob.onGround()
                        && Mth.floor(mobPos.x) == Mth.floor(next.x) && Mth.floor(mobPos.z) == Mth.floor(next.z)) {
                    path.advance();
                }
            }
            if (!isDone()) {
                Vec3 next = path.getNextEntityPos(mob);
                // The game passes the floor level under the node as the wanted y unless the block
                // below it is air; this stub passes the node's own y.
                mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
            }
        }
    }

    protected void followThePath() {
        Vec3 mobPos = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos next = path.getNextNodePos();
        double dx = Math.abs(mob.getX() - (next.getX() + 0.5));
        double dy = Math.abs(mob.getY() - next.getY());
        double dz = Math.abs(mob.getZ() - (next.getZ() + 0.5));
        // The game also advances when the mob may cut the corner toward the following node; this
        // stub advances only on reaching the current one.
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0) {
            path.advance();
        }
        doStuckDetection(mobPos);
    }

    /** Every 100 ticks: a mob that moved less than a quarter of what its speed allows is stuck and stops. */
    protected void doStuckDetection(Vec3 mobPos) {
        // The game also drops the path when the mob spends too long on one node; this stub has
        // only this 100-tick check.
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            float expected = speed * 100.0F * 0.25F;
            if (mobPos.distanceToSqr(lastStuckCheckPos) < expected * expected) {
                isStuck = true;
                stop();
            } else {
                isStuck = false;
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = mobPos;
        }
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone() && path.getNextNodeIndex() > 0;
    }

    public void stop() {
        path = null;
    }

    public boolean isStuck() {
        return isStuck;
    }

    protected abstract Vec3 getTempMobPos();

    protected abstract boolean canUpdatePath();

    protected boolean isInLiquid() {
        return mob.isInWater() || mob.isInLava();
    }

    public boolean isStableDestination(BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isSolidRender(level, below);
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }
}
