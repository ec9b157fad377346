/*
 * Runs the berserker's fight on the server, one call to tick per game tick. Each tick counts down
 * the shared and per-move cooldowns, then either advances the move in progress or chooses a new
 * one from horizontal distance, height overlap, line of sight and whether the axe is out. begin
 * stores the chosen move as current and fires its client animation. tickMove then times damage,
 * leap motion and the throw against the tick count minus ANIM_DELAY, and clears current once the
 * move's length has passed. When no move fits, the berserker paths toward the target or turns to
 * face it.
 */
package com.cybero.entity.ai;

import com.cybero.entity.nether.BerserkerAxeEntity;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.PiglinBerserkerEntity;
import com.cybero.entity.village.VillageSide;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Brains and muscle of the Berserker. Rotates between a right axe swing, a left axe swing, a leap smash that
 * shakes the ground, a full spin when surrounded, and hurls his axe at enemies in sight at medium range. Each
 * move is a server-timed animation; this goal also moves him into range of his target.
 */
public class BerserkerAttackGoal extends Goal {

    /**
     * Animation controller name passed to triggerAnim together with each move's trigger.
     */
    public static final String CONTROLLER = "attacks";
    public static final int BLEND_TICKS = 2;
    /** Hits land a little after the animation reaches its power pose. */
    public static final int ANIM_DELAY = 3;

    /**
     * Multipliers on the ATTACK_DAMAGE attribute: with 10 attack damage, the leap smash deals 16
     * and each spin hit deals 8.
     */
    private static final float LEAP_DAMAGE = 1.6F;
    private static final float SPIN_DAMAGE = 0.8F;

    /**
     * Besides being the swing's hit range, this is the distance beyond which tick keeps walking
     * instead of stopping.
     */
    private static final double SWING_REACH = 1.8;
    /**
     * Degrees allowed on either side of the body's facing, so a swing covers a 150 degree cone; an
     * arc of 180 or more skips the check.
     */
    private static final double SWING_ARC = 75;
    private static final double SPIN_REACH = 2.4;
    /**
     * Also the distance within which tick picks a swing or a spin.
     */
    private static final double LEAP_RADIUS = 2.2;
    /** The tick the leap lifts off the ground. */
    private static final int LEAP_TAKEOFF = 7;
    /** The leap lands this far short of the target. */
    private static final double LEAP_SHORT = 0.4;
    /** Never leap farther than this. */
    private static final double MAX_LEAP = 9;

    // {trigger, animation, length in ticks, damage tick}
    public enum Move {
        /**
         * Both counts run from ANIM_DELAY ticks after begin. A swing hits at delayed ticks 5 to 7,
         * which are raw ticks 8 to 10, and it ends at delayed tick 13, raw tick 16.
         */
        SWING_RIGHT("swing_right", "attack.swing_right", 13, 6),
        SWING_LEFT("swing_left", "attack.swing_left", 13, 6),
        LEAP("leap_smash", "attack.leap_smash", 34, 13),
        SPIN("spin", "attack.spin", 44, 10),
        THROW("throw", "attack.throw", 22, 10),
        CATCH("catch", "attack.catch", 29, 11);

        public final String trigger;
        public final String animation;
        public final int length;
        public final int hit;

        Move(String trigger, String animation, int length, int hit) {
            this.trigger = trigger;
            this.animation = animation;
            this.length = length;
            this.hit = hit;
        }
    }

    private final PiglinBerserkerEntity berserker;
    /**
     * Entity ids already damaged in the current hit window. begin clears it, and the spin clears
     * it again mid-move, so one window never damages an entity twice.
     */
    private final Set<Integer> alreadyHit = new HashSet<>();

    /**
     * Null when no move is running; tick counts the ticks since begin.
     */
    private Move current;
    private int tick;
    /**
     * Gap after any move ends. The per-move cooldowns start above zero, so a new goal waits 40, 60
     * and 20 ticks before it can first leap, spin or throw.
     */
    private int cooldown;
    private int leapCooldown = 40;
    private int spinCooldown = 60;
    private int throwCooldown = 20;
    /**
     * Makes swings alternate between right and left.
     */
    private boolean nextIsLeft;
    private int pathDelay;
    /**
     * Fixed one tick before takeoff and then kept, so the leap does not follow a target that moves
     * mid-air.
     */
    private Vec3 leapTarget;

    public BerserkerAttackGoal(PiglinBerserkerEntity berserker) {
        this.berserker = berserker;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = berserker.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps running after the target is lost while a move is still playing or the axe is out,
        // so the move can finish and the axe can be caught.
        return berserker.isAlive() && (current != null || canUse() || berserker.isAxeThrown());
    }

    @Override
    public void start() {
        pathDelay = 0;
        berserker.setAggressive(true);
    }

    @Override
    public void stop() {
        berserker.getNavigation().stop();
        berserker.setAggressive(false);
        // Clearing current means an interrupted move is not resumed the next time the goal starts.
        current = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = berserker.getTarget();

        // Cooldowns keep counting down during a move, so they partly run out while it plays.
        cooldown = Math.max(0, cooldown - 1);
        leapCooldown = Math.max(0, leapCooldown - 1);
        spinCooldown = Math.max(0, spinCooldown - 1);
        throwCooldown = Math.max(0, throwCooldown - 1);

        if (current != null) {
            tickMove(target);
            return;
        }

        BerserkerAxeEntity axe = berserker.getThrownAxe();
        // The catch starts once the returning axe is within CATCH.hit + ANIM_DELAY = 14 ticks.
        // catchIn gets the same count, so the axe arrives on the animation's catch pose.
        if (axe != null && axe.isReturning() && axe.ticksToOwner(berserker) <= Move.CATCH.hit + ANIM_DELAY) {
            begin(Move.CATCH);
            axe.catchIn(Move.CATCH.hit + ANIM_DELAY);
            return;
        }

        if (target == null || !target.isAlive()) {
            berserker.getNavigation().stop();
            return;
        }
        berserker.getLookControl().setLookAt(target, 30, 30);

        double distance = horizontalDistance(target);
        boolean twoAxes = !berserker.isAxeThrown();
        RandomSource random = berserker.getRandom();

        // A failed 50% roll still sets a short cooldown: 40 ticks for the throw, 30 for the leap.
        // A move that gets through its roll gets the longer cooldown instead.
        if (cooldown <= 0 && sameHeight(target)) {
            if (twoAxes && throwCooldown <= 0 && distance >= 5 && distance <= 12 && berserker.hasLineOfSight(target)) {
                throwCooldown = 40;
                if (random.nextFloat() < 0.5F) {
                    throwCooldown = 120;
                    begin(Move.THROW);
                    return;
                }
            }

            if (twoAxes && leapCooldown <= 0 && distance >= 3.5 && distance <= MAX_LEAP) {
                leapCooldown = 30;
                if (random.nextFloat() < 0.5F) {
                    leapCooldown = 100;
                    begin(Move.LEAP);
                    return;
                }
            }

            if (distance <= LEAP_RADIUS) {
                // The spin needs both axes, plus either a 20% roll or at least two enemies close
                // by.
                if (twoAxes && spinCooldown <= 0 && (random.nextFloat() < 0.2F || enemiesAround() >= 2)) {
                    spinCooldown = 160;
                    begin(Move.SPIN);
                } else {
                    // With the axe thrown only the left swing is used, but nextIsLeft still flips.
                    begin(nextIsLeft || !twoAxes ? Move.SWING_LEFT : Move.SWING_RIGHT);
                    nextIsLeft = !nextIsLeft;
                }
                return;
            }
        }

        // Paths are recomputed every 4 to 8 ticks, because nextInt(5) gives 0 to 4.
        if (distance > SWING_REACH) {
            if (--pathDelay <= 0) {
                pathDelay = 4 + berserker.getRandom().nextInt(5);
                berserker.getNavigation().moveTo(target, 1.0);
            }
        } else {
            berserker.getNavigation().stop();
            faceTarget(target, 20);
        }
    }

    private void tickMove(LivingEntity target) {
        tick++;
        int t = tick - ANIM_DELAY;
        Move move = current;

        // Turning stops two ticks before the hit, so the strike's direction is locked just before
        // damage lands. The catch turns toward the axe instead.
        if (target != null && t < move.hit - 2 && move != Move.CATCH) {
            faceTarget(target, 30);
        }

        switch (move) {
            case SWING_RIGHT, SWING_LEFT -> {
                if (t == move.hit - 1) {
                    berserker.axeWhoosh(1);
                }
                // Damage is checked on three ticks around the hit; alreadyHit keeps this to one
                // hit per entity.
                if (t >= move.hit - 1 && t <= move.hit + 1) {
                    hitAround(SWING_REACH, SWING_ARC, 1.0F, 0.4F);
                }
            }
            case LEAP -> {
                // Pick the landing spot one tick before takeoff.
                if (t == LEAP_TAKEOFF - 1 && target != null) {
                    Vec3 me = berserker.position();
                    // Horizontal vector to the target. For a target 6 blocks away the jump is 6 -
                    // 0.4 = 5.6, and it is capped at 9. If the target is almost exactly on top,
                    // the landing spot is the berserker's own position, so a zero vector is never
                    // normalized.
                    Vec3 to = new Vec3(target.getX() - me.x, 0, target.getZ() - me.z);
                    double jump = Mth.clamp(to.length() - LEAP_SHORT, 0, MAX_LEAP);
                    leapTarget = to.lengthSqr() < 0.0001 ? me : me.add(to.normalize().scale(jump));
                }
                if (t >= LEAP_TAKEOFF && t < move.hit && leapTarget != null) {
                    Vec3 left = leapTarget.subtract(berserker.position());
                    // Each tick the velocity covers the remaining gap divided by the ticks left
                    // before the hit. From takeoff at 7 to the hit at 13 that is 6 ticks, the
                    // first covering one sixth, so the berserker reaches the spot at the hit.
                    // Vertical velocity is left alone.
                    Vec3 step = new Vec3(left.x, 0, left.z).scale(1.0 / (move.hit - t));
                    berserker.setDeltaMovement(step.x, berserker.getDeltaMovement().y, step.z);
                }
                if (t == move.hit) {
                    // Zeroing velocity on landing stops him from sliding past the smash point.
                    berserker.setDeltaMovement(Vec3.ZERO);
                    berserker.leapSmash(LEAP_RADIUS, (float) berserker.getAttributeValue(Attributes.ATTACK_DAMAGE) * LEAP_DAMAGE);
                }
            }
            case SPIN -> {
                // The spin deals damage on delayed ticks 10 to 23, with a whoosh at 10, 15 and 20.
                // alreadyHit is cleared at 10 and at 17, so each enemy can be hit twice per spin.
                if (t >= move.hit && t <= 23) {
                    if ((t - move.hit) % 5 == 0) {
                        berserker.axeWhoosh(1.2F);
                    }
                    if (t == move.hit || t == 17) {
                        alreadyHit.clear();
                    }
                    hitAround(SPIN_REACH, 180, SPIN_DAMAGE, 0.6F);
                }
            }
            case THROW -> {
                if (t == move.hit && target != null && target.isAlive()) {
                    berserker.throwAxe(target);
                }
            }
            case CATCH -> {
                BerserkerAxeEntity axe = berserker.getThrownAxe();
                if (axe != null) {
                    faceTowards(axe.position(), 30);
                }
            }
            default -> {
            }
        }

        if (t >= move.length) {
            current = null;
            // Swings allow a quick follow-up after 2 ticks; every other move waits 8.
            cooldown = move == Move.SWING_LEFT || move == Move.SWING_RIGHT ? 2 : 8;
        }
    }

    /**
     * Stops navigation so the berserker stands still for the move. A war cry accompanies only the
     * leap, the spin and the throw.
     */
    private void begin(Move move) {
        current = move;
        tick = 0;
        alreadyHit.clear();
        berserker.getNavigation().stop();
        berserker.triggerAnim(CONTROLLER, move.trigger);
        if (move == Move.LEAP || move == Move.SPIN || move == Move.THROW) {
            berserker.warCry();
        }
    }

    private void hitAround(double reach, double arc, float damageScale, float knockback) {
        float damage = (float) berserker.getAttributeValue(Attributes.ATTACK_DAMAGE) * damageScale;
        List<LivingEntity> nearby = berserker.level().getEntitiesOfClass(LivingEntity.class,
                berserker.getBoundingBox().inflate(reach + 0.5, 0.5, reach + 0.5),
                e -> e != berserker && e.isAlive() && !NetherInvaders.isAlly(e) && !alreadyHit.contains(e.getId()));

        for (LivingEntity entity : nearby) {
            // Half the victim's width is subtracted, so reach is measured to its edge. A mob 0.6
            // wide whose center is 2.1 away has a gap of 1.8 and is just within swing reach.
            double gap = horizontalDistance(entity) - entity.getBbWidth() / 2;
            if (gap <= reach && sameHeight(entity) && inFront(entity, arc)) {
                alreadyHit.add(entity.getId());
                berserker.axeHit(entity, damage, knockback);
            }
        }
    }

    /** Counts enemies within spin reach: the target, players and village defenders. */
    private int enemiesAround() {
        // Used only to decide on a spin. Allies are excluded, and only the target, players and
        // entities VillageSide.isDefender accepts are counted.
        return berserker.level().getEntitiesOfClass(LivingEntity.class,
                berserker.getBoundingBox().inflate(SPIN_REACH, 0.5, SPIN_REACH),
                e -> e != berserker && e.isAlive() && !NetherInvaders.isAlly(e)
                        && (e == berserker.getTarget() || e instanceof Player || VillageSide.isDefender(e))).size();
    }

    private double horizontalDistance(LivingEntity entity) {
        double dx = entity.getX() - berserker.getX();
        double dz = entity.getZ() - berserker.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean sameHeight(LivingEntity entity) {
        // True when the vertical spans overlap, with half a block of slack above and below.
        return entity.getY() < berserker.getY() + berserker.getBbHeight() + 0.5
                && entity.getY() + entity.getBbHeight() > berserker.getY() - 0.5;
    }

    private boolean inFront(LivingEntity entity, double arcDegrees) {
        if (arcDegrees >= 180) {
            return true;
        }
        // Body yaw with pitch 0 gives a flat facing vector. The dot product is clamped before
        // acos, so rounding just past plus or minus 1 cannot give NaN.
        Vec3 look = Vec3.directionFromRotation(0, berserker.yBodyRot);
        Vec3 to = new Vec3(entity.getX() - berserker.getX(), 0, entity.getZ() - berserker.getZ());
        // An entity at the same horizontal spot counts as in front.
        if (to.lengthSqr() < 0.0001) {
            return true;
        }
        double angle = Math.toDegrees(Math.acos(Mth.clamp(look.dot(to.normalize()), -1, 1)));
        return angle <= arcDegrees;
    }

    private void faceTarget(LivingEntity target, float maxStep) {
        faceTowards(target.position(), maxStep);
        berserker.getLookControl().setLookAt(target, 30, 30);
    }

    private void faceTowards(Vec3 point, float maxStep) {
        double dx = point.x - berserker.getX();
        double dz = point.z - berserker.getZ();
        // When the point is almost exactly overhead, no direction can be taken, so the yaw is left
        // unchanged.
        if (dx * dx + dz * dz < 0.0001) {
            return;
        }
        // Converts the atan2 angle to yaw with 0 facing +Z: a point straight along +Z gives 90 -
        // 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Turning is capped at maxStep degrees per tick. Body and head are set to the same yaw, so
        // inFront, which reads body yaw, matches where he looks.
        float newYaw = Mth.approachDegrees(berserker.getYRot(), yaw, maxStep);
        berserker.setYRot(newYaw);
        berserker.setYBodyRot(newYaw);
        berserker.setYHeadRot(newYaw);
    }
}
