package com.cybero.entity.ai;

import com.cybero.CybeRo;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillageRepairs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

/**
 * During work time, builders walk to the damaged pieces of their village and mend them one fix at a time.
 */
public class BuilderRepairGoal extends Goal {

    private static final double SPEED = 0.55;
    /** Ticks spent on each fix. */
    private static final int WORK_TICKS = 20;
    private static final double REACH = 5.5;
    private static final double HEIGHT_REACH = 10;
    /** Ticks spent walking toward a fix before it is worked from where the builder stands, or given up. */
    private static final int WALK_LIMIT = 200;
    /** Farther than this is not a fix to work. */
    private static final double FAR_REACH = 9;
    /** Ticks spent trying to get our own body out of a fix's spot before it gets put back. */
    private static final int STEP_ASIDE = 60;
    /** Ticks a piece is skipped after every fix in it was blocked. */
    private static final int SET_ASIDE = 200;
    private static final int LOOK_EVERY = 100;

    private final BuilderEntity builder;
    private final List<VillageRepairs.Fix> todo = new ArrayList<>();
    @Nullable
    private VillageBuildingPiece piece;
    @Nullable
    private String building;
    private int work;
    private int walking;
    private int blocked;
    private int cooldown;
    private int stepping;

    /** Pieces skipped until the given game time. */
    private final Map<VillageBuildingPiece, Long> setAside = new HashMap<>();

    public BuilderRepairGoal(BuilderEntity builder) {
        this.builder = builder;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Damage is scanned at most every 100 ticks while idle. After stop, the next scan is 20
        // ticks away.
        if (--cooldown > 0 || !builder.isWorkTime() || builder.isAlarmed()) {
            return false;
        }
        cooldown = LOOK_EVERY;
        return findJob();
    }

    /** Finds the nearest piece that has any damage worth mending. */
    private boolean findJob() {
        todo.clear();
        piece = null;

        StructureStart village = builder.village();
        if (village == null || !(builder.level() instanceof ServerLevel level)) {
            return false;
        }

        // Boxes that other living builders near this village are mending now, so each builder
        // prefers its own piece.
        List<BoundingBox> taken = level.getEntitiesOfClass(BuilderEntity.class,
                        AABB.of(village.getBoundingBox()).inflate(16),
                        b -> b != builder && b.isAlive() && b.repairingBox() != null).stream()
                .map(BuilderEntity::repairingBox)
                .toList();

        // First the nearest damaged piece no other builder is working; failing that, share one and
        // work it from the other end.
        for (boolean share : new boolean[]{false, true}) {
            double best = Double.MAX_VALUE;
            for (StructurePiece p : village.getPieces()) {
                if (p instanceof VillageBuildingPiece b
                        && (share || !taken.contains(b.getBoundingBox()))
                        && setAside.getOrDefault(b, Long.MIN_VALUE) <= level.getGameTime()) {
                    double d = builder.distanceToSqr(b.getBoundingBox().getCenter().getCenter());
                    // Damage is scanned only for a piece nearer than the best so far, which saves
                    // scans of farther pieces.
                    if (d < best) {
                        List<VillageRepairs.Fix> damage = VillageRepairs.damage(level, b);
                        if (!damage.isEmpty()) {
                            best = d;
                            piece = b;
                            todo.clear();
                            todo.addAll(damage);
                        }
                    }
                }
            }
            if (piece != null) {
                if (share) {
                    // When sharing a piece, the fixes run in reverse order, so two builders work
                    // it from opposite ends.
                    Collections.reverse(todo);
                }
                break;
            }
        }

        if (piece == null) {
            builder.setRepairingBox(null);
            return false;
        }
        builder.setRepairingBox(piece.getBoundingBox());
        String name = piece.templateName();
        // Keeps only the part of the template name after the last slash, or the whole name if it
        // has none.
        building = name.substring(name.lastIndexOf('/') + 1);
        builder.setRepairing(building);
        CybeRo.LOGGER.debug("Builder {} mends the {}: {} spots", builder.getId(), building, todo.size());
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !todo.isEmpty() && builder.isWorkTime() && !builder.isAlarmed();
    }

    @Override
    public void start() {
        work = 0;
        walking = 0;
        blocked = 0;
    }

    @Override
    public void tick() {
        ServerLevel level = (ServerLevel) builder.level();
        // canContinueToUse guarantees the list is non-empty here.
        VillageRepairs.Fix fix = todo.get(0);

        if (!VillageRepairs.stillDamaged(level, fix)) {
            next();
            return;
        }
        // Fixes next to fire wait until later.
        if (VillageRepairs.fireNear(level, fix.pos())) {
            later(fix);
            return;
        }

        BlockPos pos = fix.pos();
        double dx = builder.getX() - (pos.getX() + 0.5);
        double dz = builder.getZ() - (pos.getZ() + 0.5);
        double across = Math.sqrt(dx * dx + dz * dz);
        double up = Math.abs(builder.getY() - pos.getY());

        if (across > REACH || up > HEIGHT_REACH) {
            // Walk to it. If the path ends or takes too long, give up unless it is close enough to
            // work from here.
            boolean pathEnded = walking > 10 && builder.getNavigation().isDone();
            if (walking >= WALK_LIMIT || pathEnded) {
                // After giving up on the walk, a fix within 9 across and 10 up is still worked
                // from where the builder stands.
                if (across > FAR_REACH || up > HEIGHT_REACH) {
                    CybeRo.LOGGER.debug("Builder {} gives up {} ({} across, {} up)",
                            builder.getId(), pos.toShortString(), (int) across, (int) up);
                    next();
                    return;
                }
            } else {
                // Repaths on walking tick 0, 40, 80 and so on, until WALK_LIMIT of 200.
                if (walking++ % 40 == 0) {
                    builder.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, SPEED);
                }
                return;
            }
        }

        // Nothing alive may stand where a block goes back. If only the builder itself is in the way, it
        // walks toward the front of the piece for a while; anything else puts the fix back in the list.
        if (!fix.state().isAir()) {
            List<Entity> inTheWay = level.getEntities((Entity) null, new AABB(pos),
                    e -> e instanceof LivingEntity && e.isAlive());
            if (!inTheWay.isEmpty()) {
                if (inTheWay.size() == 1 && inTheWay.contains(builder) && piece != null
                        && stepping++ < STEP_ASIDE) {
                    // While stepping aside, the builder repaths toward the piece's front on step
                    // 1, 21 and 41, up to 60 ticks. After that the fix is put back like any other
                    // blocked fix.
                    if (stepping % 20 == 1) {
                        BlockPos street = piece.front();
                        builder.getNavigation().moveTo(street.getX() + 0.5, street.getY(), street.getZ() + 0.5,
                                SPEED);
                    }
                    return;
                }
                CybeRo.LOGGER.debug("Builder {}: {} in the way at {}", builder.getId(),
                        inTheWay.stream().map(e -> e.getType().toShortString()).toList(), pos.toShortString());
                stepping = 0;
                later(fix);
                return;
            }
        }
        stepping = 0;

        builder.getNavigation().stop();
        builder.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (work == 0) {
            builder.holdToolFor(fix.state().isAir() ? level.getBlockState(pos) : fix.state());
        }
        if (work % 10 == 0) {
            builder.swing(InteractionHand.MAIN_HAND);
        }

        if (++work >= WORK_TICKS) {
            // apply may hand back a second fix it completed together with this one; that fix is
            // removed so it is not worked twice.
            VillageRepairs.Fix half = VillageRepairs.apply(level, fix, todo, true);
            if (half != null) {
                todo.remove(half);
            }
            next();
        }
    }

    /** This fix cannot be worked just now: move it to the end of the list. */
    private void later(VillageRepairs.Fix fix) {
        todo.remove(0);
        todo.add(fix);
        work = 0;
        // More put-backs in a row than there are fixes means every fix has been tried and blocked.
        // Each completed fix resets the count.
        if (++blocked > todo.size()) {
            // Every fix here is blocked: set the whole piece aside for a while and find work elsewhere.
            if (piece != null) {
                setAside.put(piece, builder.level().getGameTime() + SET_ASIDE);
            }
            blocked = 0;
            walking = 0;
            // findJob can choose a different piece, or none; with none the list is empty and the
            // goal stops at the next check.
            findJob();
        }
    }

    private void next() {
        todo.remove(0);
        work = 0;
        walking = 0;
        blocked = 0;
        if (todo.isEmpty()) {
            findJob();
        }
    }

    @Override
    public void stop() {
        CybeRo.LOGGER.debug("Builder {} stops mending ({} left, work time {}, alarmed {})",
                builder.getId(), todo.size(), builder.isWorkTime(), builder.isAlarmed());
        todo.clear();
        piece = null;
        builder.setRepairing(null);
        builder.setRepairingBox(null);
        builder.holdHammer();
        builder.getNavigation().stop();
        cooldown = 20;
    }
}
