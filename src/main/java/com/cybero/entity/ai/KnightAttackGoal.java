package com.cybero.entity.ai;

import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.VillageSide;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

/**
 * Melee combat for the knights. Unlike {@link net.minecraft.world.entity.ai.goal.MeleeAttackGoal}
 * this doesn't strike on a blind timer: every hit is a real swing that <b>plays an attack animation
 * and connects at a predefined frame of that animation</b>.
 *
 * <p>Each move reads as a {@link Move}:
 * <ul>
 *   <li>two alternating <b>broad swings</b> (right then left) sweeping a wide arc,</li>
 *   <li>an occasional <b>step-in thrust</b> with reach,</li>
 *   <li>a <b>shield bash</b> with a short reach, used as the up-close opener.</li>
 * </ul>
 * Every move carries a trigger and animation state name, and its {@code hit} tick marks the impact
 * frame.
 *
 * <p>The knight's equipped weapon feeds the enchantment damage modifiers and post-attack effects of
 * each strike.
 */
public class KnightAttackGoal extends Goal {

    /**
     * One combat move per animation clip. {@code hit} lands the impact inside the clip, {@code length}
     * is when the swing is over and the goal is free again, {@code reach}/{@code arc} shape which
     * enemies are in the swing, and the multipliers scale the knight's <i>base</i> attack damage.
     */
    public enum Move {
        SWING_RIGHT("swing_right", "attack.swing_right", 19, 9, 2.3, 80, 1.00f, 0.50f),
        SWING_LEFT ("swing_left",  "attack.swing_left",  18, 8, 2.3, 80, 1.00f, 0.50f),
        THRUST     ("thrust",      "attack.thrust",      19, 8, 3.4, 35, 1.15f, 0.90f),
        SHIELD_BASH("shield_bash", "attack.shield_bash", 17, 7, 1.9, 60, 0.50f, 1.30f);

        /** GeckoLib trigger animation name. */
        public final String trigger;
        /** The matching animation state name. */
        public final String animation;
        /** Move length in ticks. */
        public final int length;
        /** Tick within the clip at which the swing connects. */
        public final int hit;
        final double reach;
        final double arc; // half-angle in degrees
        final float damage; // * attribute ATTACK_DAMAGE
        final float knockback;

        Move(String trigger, String animation, int length, int hit, double reach, double arc, float damage, float knockback) {
            this.trigger = trigger;
            this.animation = animation;
            this.length = length;
            this.hit = hit;
            this.reach = reach;
            this.arc = arc;
            this.damage = damage;
            this.knockback = knockback;
        }
    }

    /** Ticks between triggering the animation and the start of the move's timeline. */
    public static final int ANIM_DELAY = 3;
    public static final int BLEND_TICKS = 2;
    /** GeckoLib animation controller the moves are triggered on. */
    public static final String CONTROLLER = "attacks";

    private static final double CHASE = 0.6;            // navigation speed when the target is far away
    private static final double CLOSE_IN = 0.5;        // navigation speed when closing the last few blocks
    private static final double SWING_REACH = 2.3;     // within this distance, hold ground instead of walking
    private static final double SHIELD_RANGE = 10.0;   // start holding the shield by this distance

    private final KnightEntity knight;
    private final Set<Integer> alreadyHit = new HashSet<>();

    private Move current;
    private int tick;
    private int cooldown;     // ticks until the next move may start
    private int bashCooldown; // the bash is reserved so it stays a punish, not a spam
    private int pathDelay;
    private boolean nextIsLeft; // alternate right/left for the broad swings

    public KnightAttackGoal(KnightEntity knight) {
        this.knight = knight;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = knight.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // A started move is always finished even if the target dies or is lost, so the animation
        // and timeline never get cut off.
        return knight.isAlive() && (current != null || canUse());
    }

    @Override
    public void start() {
        pathDelay = 0;
        knight.setAggressive(true);
    }

    @Override
    public void stop() {
        knight.getNavigation().stop();
        knight.setAggressive(false);
        knight.lowerShield();
        current = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = knight.getTarget();

        // Cooldowns run down during moves too, so time spent swinging counts toward the next bash.
        if (cooldown > 0) cooldown--;
        if (bashCooldown > 0) bashCooldown--;

        if (current != null) {
            tickMove(target);
            return;
        }

        if (target == null || !target.isAlive()) {
            return;
        }

        knight.getLookControl().setLookAt(target, 30f, 30f);
        double dist = horizontalDistance(target);
        boolean reachable = sameHeight(target) && knight.hasLineOfSight(target);

        if (cooldown <= 0 && reachable) {
            // Choose the right move for the range. The bash is the up-close opener, the broad swings
            // carry the body of the melee, and the thrust is an occasional longer probe when the
            // target idles just outside swing range.
            if (dist <= 1.6 && bashCooldown <= 0 && knight.hasShield()) {
                // The bash cooldown of 120 ticks is set before the move starts, so at most one
                // bash begins per 120 ticks.
                bashCooldown = 120;
                begin(Move.SHIELD_BASH);
                return;
            }
            // Swings are tried at up to 2.5 although their reach is 2.3; the hit test then uses
            // the edge distance, which makes up the difference for most targets.
            if (dist <= 2.5) {
                begin(nextIsLeft ? Move.SWING_LEFT : Move.SWING_RIGHT);
                nextIsLeft = !nextIsLeft;
                return;
            }
            // The thrust is only a 35% chance per eligible tick; on a miss the knight keeps
            // walking in this same tick.
            if (dist <= Move.THRUST.reach && knight.getRandom().nextFloat() < 0.35f) {
                begin(Move.THRUST);
                return;
            }
        }

        // Not committing: hold the shield if we're close enough to expect a swing, and close the gap.
        if (dist <= SHIELD_RANGE && dist > SWING_REACH) {
            knight.raiseShield();
        }
        // Losing sight or height keeps the knight pathing even when it is already within swing
        // reach.
        if (dist > SWING_REACH || !reachable) {
            if (--pathDelay <= 0) {
                // Repathing every 4 to 8 ticks, randomised, spreads the navigation cost across
                // knights.
                pathDelay = 4 + knight.getRandom().nextInt(5);
                knight.getNavigation().moveTo(target, dist > 8.0 ? CHASE : CLOSE_IN);
            }
        } else {
            knight.getNavigation().stop();
            faceTarget(target, 20f);
        }
    }

    private void tickMove(LivingEntity target) {
        tick++;
        // Move timing counts from ANIM_DELAY ticks after the trigger, so with ANIM_DELAY 3 and
        // SWING_RIGHT hit 9 the impact window opens at tick 11 and closes at tick 13.
        int t = tick - ANIM_DELAY;
        Move move = current;

        // Track the target through the wind-up so the swing lands on them, not where they were.
        if (target != null && t < move.hit - 2) {
            faceTarget(target, 30f);
        }

        // Thrust gets a little lunge as it extends so it actually closes the distance.
        if (move == Move.THRUST && t >= move.hit - 3 && t < move.hit) {
            Vec3 dir = Vec3.directionFromRotation(0, knight.getYRot());
            knight.setDeltaMovement(dir.x * 0.24, knight.getDeltaMovement().y, dir.z * 0.24);
        }

        if (t == move.hit - 1) {
            knight.playSound(move == Move.SHIELD_BASH
                    ? SoundEvents.SHIELD_BLOCK
                    : SoundEvents.PLAYER_ATTACK_SWEEP,
                    0.9f, 0.9f + knight.getRandom().nextFloat() * 0.15f);
        }

        // The hit check runs on three consecutive ticks (hit-1 to hit+1) so a target stepping into
        // the arc a tick late is still struck; alreadyHit keeps each entity to one strike per
        // move.
        if (t >= move.hit - 1 && t <= move.hit + 1) {
            hitAround(move);
        }

        // The move ends only when t reaches length, so the knight stays committed for length +
        // ANIM_DELAY ticks after begin, e.g. 22 ticks for SWING_RIGHT.
        if (t >= move.length) {
            current = null;
            cooldown = 4;
        }
    }

    /** Start a move: trigger its animation, freeze in place, and clear what it struck already. */
    private void begin(Move move) {
        current = move;
        tick = 0;
        alreadyHit.clear();
        knight.getNavigation().stop();
        knight.lowerShield();
        knight.triggerAnim(CONTROLLER, move.trigger);
    }

    /** Strike everything in the swing's arc at the impact frame. */
    private void hitAround(Move move) {
        float base = (float) knight.getAttributeValue(Attributes.ATTACK_DAMAGE) * move.damage;

        // The search box is padded by 0.5 beyond reach so wide entities whose centres lie outside
        // reach are still gathered; the exact edge test below trims them.
        List<LivingEntity> struck = knight.level().getEntitiesOfClass(LivingEntity.class,
                knight.getBoundingBox().inflate(move.reach + 0.5D, 0.5D, move.reach + 0.5D),
                e -> e != knight && e.isAlive() && !alreadyHit.contains(e.getId()) && foe(e));

        for (LivingEntity e : struck) {
            // Distance is measured to the near edge of the victim's box, so wide mobs are hit at
            // their side rather than at their centre.
            double distXZ = horizontalDistance(e) - e.getBbWidth() / 2.0;
            if (distXZ > move.reach) continue;
            // Both the height band and the facing arc must pass; an entity above or below the
            // knight is skipped even if it is within reach.
            if (!sameHeight(e) || !inFront(e, move.arc)) continue;
            alreadyHit.add(e.getId());
            strike(e, base, move.knockback, move == Move.SHIELD_BASH);
        }
    }

    /** Only swing at the current target, non-defender enemies, or entities the knight is angry at. */
    private boolean foe(LivingEntity entity) {
        // The current target is always a foe, even a defender or a non-enemy, so retaliation works
        // regardless of side.
        if (entity == knight.getTarget()) {
            return true;
        }
        return (!VillageSide.isDefender(entity)
                && VillageSide.isEnemy(entity))
                || knight.isAngryAt(entity);
    }

    /**
     * Apply the impact as a regular mob attack, with the equipped weapon's enchantments modifying the
     * damage and applying their post-attack effects, then play the matching impact sound.
     */
    private void strike(LivingEntity target, float base, float knockback, boolean bash) {
        DamageSource src = knight.damageSources().mobAttack(knight);
        if (knight.level() instanceof ServerLevel sl) {
            base = EnchantmentHelper.modifyDamage(sl, knight.getWeaponItem(), target, src, base);
        }
        // Flag the blow as a shield-breaking bash while it is being applied.
        knight.setBreakingShields(bash);
        try {
            // Knockback, enchantment effects and sounds apply only when hurt returns true, so
            // blocked or immune hits get none of them.
            if (target.hurt(src, base)) {
                target.knockback(knockback, knight.getX() - target.getX(), knight.getZ() - target.getZ());
                if (knight.level() instanceof ServerLevel sl) {
                    EnchantmentHelper.doPostAttackEffects(sl, target, src);
                }
                knight.setLastHurtMob(target);
                knight.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                        bash ? SoundEvents.SHIELD_BLOCK : SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.HOSTILE, 1.0f, 0.9f);
            }
        } finally {
            knight.setBreakingShields(false);
        }
    }

    private double horizontalDistance(LivingEntity other) {
        double dx = other.getX() - knight.getX();
        double dz = other.getZ() - knight.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean sameHeight(LivingEntity other) {
        return other.getY() < knight.getY() + knight.getBbHeight() + 0.5
                && other.getY() + other.getBbHeight() > knight.getY() - 0.5;
    }

    /** Is {@code other} within half-angle {@code arc} of the knight's facing (horizontal only)? */
    private boolean inFront(LivingEntity other, double arc) {
        Vec3 look = Vec3.directionFromRotation(0, knight.yBodyRot);
        Vec3 to = new Vec3(other.getX() - knight.getX(), 0, other.getZ() - knight.getZ());
        // An entity standing on the knight's position has no direction, so it counts as in front
        // instead of producing NaN from normalize.
        if (to.lengthSqr() < 1.0E-4) {
            return true;
        }
        // The dot product is clamped because rounding can push it just past ±1, where acos returns
        // NaN.
        double angle = Math.toDegrees(Math.acos(Mth.clamp(look.dot(to.normalize()), -1.0D, 1.0D)));
        return angle <= arc;
    }

    private void faceTarget(LivingEntity target, float step) {
        double dx = target.getX() - knight.getX();
        double dz = target.getZ() - knight.getZ();
        if (dx * dx + dz * dz > 1.0E-4) {
            // radians to degrees, at float precision
            float desired = (float) (Mth.atan2(dz, dx) * 57.295776F) - 90.0f;
            float rotated = Mth.approachDegrees(knight.getYRot(), desired, step);
            knight.setYRot(rotated);
            knight.setYBodyRot(rotated);
            knight.setYHeadRot(rotated);
        }
        knight.getLookControl().setLookAt(target, 30f, 30f);
    }
}
