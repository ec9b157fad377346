/*
 * Runs the king's sword fight while he has a live target and is standing. If he starts unarmed, a
 * draw animation plays first and marks him armed partway through. After that, each tick he either
 * starts a blow, plays out the current one, or closes in and turns toward the target. A blow is
 * timed from its animation's first frame and strikes every foe in its reach and arc once, over
 * three ticks around its landing tick. A five-tick cooldown follows each blow.
 */
package com.cybero.entity.ai;

import com.cybero.entity.village.KingEntity;
import com.cybero.entity.village.VillageSide;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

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
 * The king's sword fight: draws if unarmed, then alternates swings with the
 * occasional thrust, each hit timed to its attack animation.
 */
public class KingFightGoal extends Goal {

    /** Animation blend length in ticks. */
    public static final int BLEND_TICKS = 2;
    /** Ticks between triggering an animation and its first frame. */
    public static final int ANIM_DELAY = 3;
    /** Tick of the draw animation at which the sword is in hand. */
    private static final int DRAW_SWAP = 7;
    /** Length of the draw animation. */
    private static final int DRAW_TICKS = 16;
    /** A king closes, it does not sprint. */
    private static final double CHASE = 0.6;
    /** Within this he stops closing in and just faces the target. */
    private static final double SWING_REACH = 2.3;

    /** One attack: its animation, timing, reach, arc and damage. */
    public enum Blow {
        /**
         * Columns are trigger, animation, length, hit tick, reach, arc, damage multiplier and
         * knockback. For example, SWING_RIGHT lands at frame 9, which is goal tick 12 once
         * ANIM_DELAY is added, and ends at frame 19.
         */
        SWING_RIGHT ("swing_right",  "attack.swing_right", 19,  9, 2.3, 80, 1.0F, 0.5F),
        SWING_LEFT  ("swing_left",   "attack.swing_left",  18,  8, 2.3, 80, 1.0F, 0.5F),
        /**
         * The thrust reaches farther than a swing but sweeps a much narrower arc, 35 degrees
         * either side against 80, and multiplies damage by 1.15.
         */
        THRUST      ("thrust",       "attack.thrust",      19,  8, 3.4, 35, 1.15F, 0.9F);

        /** The animation trigger the goal fires. */
        public final String trigger;
        public final String animation;
        final int length;
        /** Ticks until the blade lands in the animation. */
        final int hit;
        /** How far the blade reaches. */
        final double reach;
        /** The degrees either side of facing that the blade sweeps. */
        final double arc;
        /**
         * Multiplies the ATTACK_DAMAGE attribute in hitAround; knockback is passed as the
         * knockback strength as it stands.
         */
        final float damage;
        final float knockback;

        Blow(String trigger, String animation, int length, int hit, double reach, double arc,
                float damage, float knockback) {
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

    private final KingEntity king;
    /**
     * Entity ids already struck by the current blow, cleared in begin, so the three-tick hit
     * window strikes each entity at most once.
     */
    private final Set<Integer> alreadyHit = new HashSet<>();

    @Nullable private Blow current;
    /**
     * Ticks into the current blow, reset in begin; tickBlow increments it before reading it, so
     * its first call sees 1.
     */
    private int tick;
    /** Where he is in drawing, or -1 when he is not. */
    private int drawing = -1;
    /**
     * Ticks before another blow may start; set to 5 when a blow ends and counted down every tick,
     * never below 0.
     */
    private int cooldown;
    private int pathDelay;
    private boolean nextIsLeft;

    public KingFightGoal(KingEntity king) {
        this.king = king;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = king.getTarget();
        // A king that is seated or getting up or down never fights through this goal.
        if (target == null || !target.isAlive() || king.getCourt() != KingEntity.Court.STANDING) {
            return false;
        }
        // Armed, he fights anything within sixteen blocks; unarmed, only when
        // cornered.
        return king.isArmed()
                ? king.distanceToSqr(target) < 16 * 16
                : king.cornered(target);
    }

    @Override
    public boolean canContinueToUse() {
        if (!king.isAlive()) return false;
        // Never abandon a draw or a blow part way through.
        if (current != null || drawing >= 0) return true;
        LivingEntity target = king.getTarget();
        // Once started, the fight holds out to 20 blocks against the 16 needed to start, and no
        // longer needs the unarmed king to be cornered.
        return target != null && target.isAlive() && king.distanceToSqr(target) < 20 * 20;
    }

    @Override
    public void start() {
        king.setAggressive(true);
        pathDelay = 0;
        if (!king.isArmed()) {
            // Draw the sword first.
            drawing = 0;
            king.getNavigation().stop();
            king.triggerAnim("actions", "draw_sword");
        }
    }

    @Override
    public void stop() {
        king.getNavigation().stop();
        king.setAggressive(false);
        // A draw cut short by the fight is still a drawn sword.
        if (drawing >= 0) king.setArmed(true);
        drawing = -1;
        current = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = king.getTarget();
        cooldown = Math.max(0, cooldown - 1);

        if (drawing >= 0) {
            drawing++;
            if (target != null) faceTarget(target, 20);
            // Drawing reaches 10 (7 + 3) on the animation frame where the sword reaches the hand,
            // so the armed state and the sound match it.
            if (drawing == DRAW_SWAP + ANIM_DELAY) {
                king.setArmed(true);
                king.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0F, 1.3F);
            }
            if (drawing >= DRAW_TICKS + ANIM_DELAY) {
                drawing = -1;
                king.setArmed(true);
            }
            return;
        }

        if (current != null) {
            tickBlow(target);
            return;
        }

        // A missing or dead target leaves him idle here; canContinueToUse ends the goal, since no
        // draw or blow is running.
        if (target == null || !target.isAlive()) return;
        king.getLookControl().setLookAt(target, 30, 30);

        double distance = horizontalDistance(target);
        boolean canStrike = sameHeight(target) && king.hasLineOfSight(target);
        if (cooldown <= 0 && canStrike) {
            // Within 2.5 he always swings, alternating sides. Between 2.5 and 3.4 each eligible
            // tick has a 35% chance of a thrust. At 3.0, for example, a failed roll falls through
            // to the chase below, because 3.0 is beyond SWING_REACH.
            if (distance <= 2.5) {
                begin(nextIsLeft ? Blow.SWING_LEFT : Blow.SWING_RIGHT);
                nextIsLeft = !nextIsLeft;
                return;
            }
            if (distance <= Blow.THRUST.reach && king.getRandom().nextFloat() < 0.35F) {
                begin(Blow.THRUST);
                return;
            }
        }

        // Repaths every 4 to 8 ticks, since nextInt(5) gives 0 to 4, rather than every tick.
        if (distance > SWING_REACH || !canStrike) {
            if (--pathDelay <= 0) {
                pathDelay = 4 + king.getRandom().nextInt(5);
                king.getNavigation().moveTo(target, CHASE);
            }
        } else {
            king.getNavigation().stop();
            faceTarget(target, 20);
        }
    }

    /**
     * Plays out the current blow: faces the target during the windup, lunges
     * on a thrust, and hits around the landing tick.
     */
    private void tickBlow(@Nullable LivingEntity target) {
        tick++;
        // Counts from the animation's first frame, because a triggered animation takes ANIM_DELAY
        // ticks to show.
        int t = tick - ANIM_DELAY;
        Blow blow = current;

        // Turning stops two ticks before the landing tick, so the facing used by the arc check is
        // fixed for the final windup.
        if (target != null && t < blow.hit - 2) faceTarget(target, 30);

        // For the thrust this covers frames 5 to 7: horizontal velocity is set to 0.2 along his
        // yaw and the vertical part is kept.
        if (blow == Blow.THRUST && t >= blow.hit - 3 && t < blow.hit) {
            Vec3 look = Vec3.directionFromRotation(0, king.getYRot());
            king.setDeltaMovement(look.x * 0.2, king.getDeltaMovement().y, look.z * 0.2);
        }

        if (t == blow.hit - 1) {
            king.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F,
                    0.95F + king.getRandom().nextFloat() * 0.15F);
        }
        // Frames hit-1 to hit+1, three ticks in all; alreadyHit stops repeat strikes within them.
        if (t >= blow.hit - 1 && t <= blow.hit + 1) {
            hitAround(blow);
        }
        if (t >= blow.length) {
            current = null;
            cooldown = 5;
        }
    }

    private void begin(Blow blow) {
        current = blow;
        tick = 0;
        alreadyHit.clear();
        king.getNavigation().stop();
        king.triggerAnim("actions", blow.trigger);
    }

    /** Hits every foe within the blow's reach and arc, each only once per blow. */
    private void hitAround(Blow blow) {
        // For example, an attack damage of 8 on a thrust gives 8 × 1.15 = 9.2, before
        // enchantments.
        float damage = (float) king.getAttributeValue(Attributes.ATTACK_DAMAGE) * blow.damage;
        // The box is only a coarse filter, padded 0.5 beyond reach; exact distance, height and arc
        // checks follow.
        List<LivingEntity> nearby = king.level().getEntitiesOfClass(LivingEntity.class,
                king.getBoundingBox().inflate(blow.reach + 0.5, 0.5, blow.reach + 0.5),
                e -> e != king && e.isAlive() && !alreadyHit.contains(e.getId()) && foe(e));
        for (LivingEntity entity : nearby) {
            // Distance is measured to the entity's edge: at 3.6 blocks with width 1.0 it counts as
            // 3.1, inside the thrust's 3.4.
            if (horizontalDistance(entity) - entity.getBbWidth() / 2 > blow.reach) continue;
            if (!sameHeight(entity)) continue;
            if (!inFront(entity, blow.arc)) continue;
            alreadyHit.add(entity.getId());
            strike(entity, damage, blow.knockback);
        }
    }

    private boolean foe(LivingEntity entity) {
        // && binds before ||, so a foe is the target, any non-defender enemy, or anything he is
        // angry at.
        return entity == king.getTarget() || !VillageSide.isDefender(entity) && VillageSide.isEnemy(entity)
                || king.isAngryAt(entity);
    }

    private void strike(LivingEntity target, float damage, float knockback) {
        DamageSource source = king.damageSources().mobAttack(king);
        if (king.level() instanceof ServerLevel level) {
            damage = EnchantmentHelper.modifyDamage(level, king.getWeaponItem(),
                    target, source, damage);
        }
        // Knockback, post-attack enchantment effects, last-hurt tracking and the sound happen only
        // when the hurt call succeeds. The direction passed points from the target toward the
        // king, which pushes the target away from him.
        if (target.hurt(source, damage)) {
            target.knockback(knockback, king.getX() - target.getX(), king.getZ() - target.getZ());
            if (king.level() instanceof ServerLevel level) {
                EnchantmentHelper.doPostAttackEffects(level, target, source);
            }
            king.setLastHurtMob(target);
            king.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.0F, 0.95F);
        }
    }

    private double horizontalDistance(LivingEntity entity) {
        double dx = entity.getX() - king.getX(), dz = entity.getZ() - king.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean sameHeight(LivingEntity entity) {
        // Their vertical spans must overlap, with 0.5 of slack above and below the king.
        return entity.getY() < king.getY() + king.getBbHeight() + 0.5
                && entity.getY() + entity.getBbHeight() > king.getY() - 0.5;
    }

    private boolean inFront(LivingEntity entity, double arcDegrees) {
        // Uses body yaw with zero pitch, so only the horizontal angle counts.
        Vec3 look = Vec3.directionFromRotation(0, king.yBodyRot);
        Vec3 to = new Vec3(entity.getX() - king.getX(), 0, entity.getZ() - king.getZ());
        // An entity on top of him counts as in front, which avoids normalizing a near-zero vector.
        if (to.lengthSqr() < 0.0001) return true;
        // The clamp keeps acos in its domain despite rounding; the arc is per side, so 80 covers
        // 160 degrees.
        double angle = Math.toDegrees(Math.acos(Mth.clamp(look.dot(to.normalize()), -1, 1)));
        return angle <= arcDegrees;
    }

    private void faceTarget(LivingEntity target, float maxStep) {
        double dx = target.getX() - king.getX(), dz = target.getZ() - king.getZ();
        if (dx * dx + dz * dz > 0.0001) {
            // Converts radians to degrees, then subtracts 90 to get Minecraft yaw, where 0 faces
            // +Z. A target due +Z gives atan2 of 90 degrees, so yaw is 0.
            float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
            // Turns at most maxStep degrees per tick: 20 while closing or drawing, 30 in a blow's
            // windup.
            float newYaw = Mth.approachDegrees(king.getYRot(), yaw, maxStep);
            king.setYRot(newYaw);
            king.setYBodyRot(newYaw);
            king.setYHeadRot(newYaw);
        }
        king.getLookControl().setLookAt(target, 30, 30);
    }
}
