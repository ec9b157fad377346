/*
 * Runs the Chieftain's melee fight one move at a time. While no move runs, tick picks a war cry,
 * push, smash or alternating swing from the cooldowns, distance, height and health; otherwise it
 * walks toward the target or turns to face it. begin records the move, resets the move's tick
 * counter and hit set, and triggers its animation. tickMove then plays sounds, hits and the smash
 * at fixed offsets around the move's hit tick, and clears the move after its length with a short
 * cooldown. canContinueToUse keeps the goal alive until a running move finishes, even if the
 * target is gone.
 */
package com.cybero.entity.ai;

import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.PiglinChieftainEntity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The Chieftain's melee goal, played as timed moves: alternating hammer
 * swings, a ground smash, a push and a war cry. Between moves it closes the
 * gap to its target or turns to face it.
 */
public class ChieftainAttackGoal extends Goal {

    /**
     * length and hit are ticks counted after ANIM_DELAY; hit is when the blow lands.
     */
    public enum Move {
        SWING_RIGHT("swing_right", "attack.swing_right", 26, 12),
        SWING_LEFT("swing_left", "attack.swing_left", 26, 12),
        SMASH("smash", "attack.smash", 44, 21),
        PUSH("push", "attack.push", 24, 12),
        WAR_CRY("war_cry", "attack.war_cry", 56, 24);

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

    public static final String CONTROLLER = "attacks";
    /**
     * Turning toward the target stops this many ticks before the hit, so the blow goes where the
     * animation points.
     */
    public static final int BLEND_TICKS = 3;
    /**
     * tickMove subtracts this from its counter, so a swing with hit 12 lands on the 16th tick
     * after begin.
     */
    public static final int ANIM_DELAY = 4;

    /**
     * Multipliers on the ATTACK_DAMAGE attribute.
     */
    private static final float SMASH_DAMAGE = 1.6F;
    private static final float PUSH_DAMAGE = 0.7F;
    private static final double SWING_REACH = 3.0D;
    private static final double SWING_ARC = 100.0D;
    private static final double PUSH_REACH = 3.0D;
    private static final double PUSH_ARC = 45.0D;
    /**
     * The smash lands 1.56 blocks ahead along the Chieftain's yaw.
     */
    private static final double SMASH_AHEAD = 1.56D;
    private static final double SMASH_DIRECT = 1.5D;
    private static final double SMASH_RADIUS = 4.0D;
    private static final int WAR_CRY_COOLDOWN = 600;

    /**
     * Entity ids already struck in the current move, so a hit window of several ticks damages each
     * victim once.
     */
    private final Set<Integer> alreadyHit = new HashSet<>();
    private Move current;
    private int tick;
    private int cooldown;
    /**
     * Starting values, so a fresh goal cannot smash for 60 ticks or push for 40.
     */
    private int smashCooldown = 60;
    private int pushCooldown = 40;
    private int warCryCooldown;
    /**
     * Cleared nowhere in this class, so the half-health war cry happens once per goal instance;
     * criedThisFight resets in start.
     */
    private boolean criedAtHalfHealth;
    private boolean criedThisFight;
    private boolean nextIsLeft;
    private int pathDelay;

    private final PiglinChieftainEntity chieftain;

    public ChieftainAttackGoal(PiglinChieftainEntity chieftain) {
        this.chieftain = chieftain;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        @Nullable LivingEntity target = this.chieftain.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // A running move is finished even if the target died or vanished.
        return this.chieftain.isAlive() && (this.current != null || this.canUse());
    }

    @Override
    public void start() {
        this.pathDelay = 0;
        this.criedThisFight = false;
        this.chieftain.setAggressive(true);
    }

    @Override
    public void stop() {
        this.chieftain.getNavigation().stop();
        this.chieftain.setAggressive(false);
        this.current = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        @Nullable LivingEntity target = this.chieftain.getTarget();
        // All cooldowns count down every tick, including while a move plays.
        this.cooldown = Math.max(0, this.cooldown - 1);
        this.smashCooldown = Math.max(0, this.smashCooldown - 1);
        this.pushCooldown = Math.max(0, this.pushCooldown - 1);
        this.warCryCooldown = Math.max(0, this.warCryCooldown - 1);

        if (this.current != null) {
            this.tickMove(target);
            return;
        }
        if (target == null || !target.isAlive()) {
            this.chieftain.getNavigation().stop();
            return;
        }

        this.chieftain.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double distance = this.horizontalDistance(target);
        RandomSource random = this.chieftain.getRandom();

        if (this.cooldown <= 0) {
            // A war cry fires the first time health falls to half or less (100 of 200), or
            // whenever its cooldown is over and either no cry happened this fight or allies are
            // nearby.
            boolean hurtBadly = !this.criedAtHalfHealth
                    && this.chieftain.getHealth() <= this.chieftain.getMaxHealth() / 2.0F;
            if (hurtBadly || (this.warCryCooldown <= 0
                    && (!this.criedThisFight || this.chieftain.alliesAround() > 0))) {
                this.criedAtHalfHealth |= hurtBadly;
                this.criedThisFight = true;
                this.warCryCooldown = WAR_CRY_COOLDOWN;
                this.begin(Move.WAR_CRY);
                return;
            }
            if (this.sameHeight(target)) {
                // Push needs 2 blocks or less, an expired cooldown and a 50% roll.
                if (distance <= PUSH_REACH - 1.0D && this.pushCooldown <= 0 && random.nextFloat() < 0.5F) {
                    this.pushCooldown = 100;
                    this.begin(Move.PUSH);
                    return;
                }
                // Within 1 to 3.36 blocks, a failed 45% roll still sets a 40-tick cooldown and
                // falls through to the swing check; a success sets 140.
                if (distance >= 1.0D && distance <= 3.36D && this.smashCooldown <= 0) {
                    this.smashCooldown = 40;
                    if (random.nextFloat() < 0.45F) {
                        this.smashCooldown = 140;
                        this.begin(Move.SMASH);
                        return;
                    }
                }
                // Swings reach 3.2 blocks and alternate right, left, right.
                if (distance <= SWING_REACH + 0.2D) {
                    this.begin(this.nextIsLeft ? Move.SWING_LEFT : Move.SWING_RIGHT);
                    this.nextIsLeft = !this.nextIsLeft;
                    return;
                }
            }
        }

        // Also reached while on cooldown or at a different height: beyond 2.7 blocks it re-paths
        // every 4 to 8 ticks, closer it stands and turns at up to 20 degrees per tick.
        if (distance > PUSH_REACH - 0.3D) {
            if (--this.pathDelay <= 0) {
                this.pathDelay = 4 + random.nextInt(5);
                this.chieftain.getNavigation().moveTo(target, 1.0D);
            }
        } else {
            this.chieftain.getNavigation().stop();
            this.faceTarget(target, 20.0F);
        }
    }

    private void tickMove(@Nullable LivingEntity target) {
        this.tick++;
        // t is negative for the first four ticks after begin.
        int t = this.tick - ANIM_DELAY;
        Move move = this.current;
        // Tracks the target until BLEND_TICKS before the hit; the war cry never turns.
        if (target != null && t < move.hit - BLEND_TICKS && move != Move.WAR_CRY) {
            this.faceTarget(target, 15.0F);
        }
        float damage = (float) this.chieftain.getAttributeValue(Attributes.ATTACK_DAMAGE);
        switch (move) {
            case SWING_RIGHT, SWING_LEFT -> {
                // Whoosh at t 11, hit window at t 12 to 14; alreadyHit stops repeat damage.
                if (t == move.hit - 1) {
                    this.chieftain.hammerWhoosh(0.7F);
                }
                if (t >= move.hit && t <= move.hit + 2) {
                    this.hitAround(SWING_REACH, SWING_ARC, damage, 0.8F, 0.0D);
                }
            }
            case SMASH -> {
                if (t == move.hit - 2) {
                    this.chieftain.hammerWhoosh(0.55F);
                }
                if (t == move.hit) {
                    // -sin and cos turn the degree yaw into the forward x and z direction.
                    float yaw = this.chieftain.getYRot() * Mth.DEG_TO_RAD;
                    Vec3 spot = this.chieftain.position().add(
                            -Mth.sin(yaw) * SMASH_AHEAD, 0.0D, Mth.cos(yaw) * SMASH_AHEAD);
                    this.chieftain.smashGround(spot, SMASH_DIRECT, SMASH_RADIUS, damage * SMASH_DAMAGE);
                }
            }
            case PUSH -> {
                if (t == move.hit - 1) {
                    this.chieftain.hammerWhoosh(0.9F);
                }
                // Push hits on t 12 and 13 with heavier knockback and a small lift.
                if (t >= move.hit && t <= move.hit + 1) {
                    this.hitAround(PUSH_REACH, PUSH_ARC, damage * PUSH_DAMAGE, 2.2F, 0.35D);
                }
            }
            case WAR_CRY -> {
                // Chest beats at t 13 and 19, roar at t 24.
                if (t == 13 || t == 19) {
                    this.chieftain.chestBeat();
                }
                if (t == move.hit) {
                    this.chieftain.roar();
                }
            }
        }
        // A smash (length 44) ends 48 ticks after begin; swings then wait 6 ticks and other moves
        // 12.
        if (t >= move.length) {
            this.current = null;
            this.cooldown = (move == Move.SWING_LEFT || move == Move.SWING_RIGHT) ? 6 : 12;
        }
    }

    private void begin(Move move) {
        this.current = move;
        this.tick = 0;
        this.alreadyHit.clear();
        this.chieftain.getNavigation().stop();
        this.chieftain.triggerAnim(CONTROLLER, move.trigger);
        if (move == Move.SMASH || move == Move.PUSH) {
            this.chieftain.snort();
        }
    }

    private void hitAround(double reach, double arc, float damage, float knockback, double lift) {
        // The search box is widened by reach plus 0.5 horizontally and 0.5 vertically; allies,
        // dead entities, the Chieftain and already-hit ids are filtered out.
        List<LivingEntity> nearby = this.chieftain.level().getEntitiesOfClass(LivingEntity.class,
                this.chieftain.getBoundingBox().inflate(reach + 0.5D, 0.5D, reach + 0.5D), victim ->
                        victim != this.chieftain && victim.isAlive()
                                && !NetherInvaders.isAlly(victim)
                                && !this.alreadyHit.contains(victim.getId()));
        for (LivingEntity victim : nearby) {
            // Measured to the victim's near edge: centre 3.4 blocks away with width 0.6 gives 3.1,
            // out of a 3.0 reach.
            double horizontal = this.horizontalDistance(victim) - victim.getBbWidth() / 2.0F;
            if (horizontal > reach || !this.sameHeight(victim)) {
                continue;
            }
            if (!this.inFront(victim, arc)) {
                continue;
            }
            this.alreadyHit.add(victim.getId());
            this.chieftain.hammerHit(victim, damage, knockback, lift);
        }
    }

    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - this.chieftain.getX();
        double dz = target.getZ() - this.chieftain.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean sameHeight(LivingEntity target) {
        // Vertical overlap test with 0.5 blocks of slack above and below the Chieftain.
        return target.getY() < this.chieftain.getY() + this.chieftain.getBbHeight() + 0.5D
                && target.getY() + target.getBbHeight() > this.chieftain.getY() - 0.5D;
    }

    private boolean inFront(LivingEntity target, double arcDegrees) {
        // arc is the allowed angle on either side of the body's facing, so 100 covers 200 degrees
        // in all.
        Vec3 look = Vec3.directionFromRotation(0.0F, this.chieftain.yBodyRot);
        Vec3 to = new Vec3(target.getX() - this.chieftain.getX(), 0.0D,
                target.getZ() - this.chieftain.getZ());
        // A victim directly on top cannot be normalized and counts as in front.
        if (to.lengthSqr() < 0.0001D) {
            return true;
        }
        double angle = Math.toDegrees(Math.acos(Mth.clamp(look.dot(to.normalize()), -1.0D, 1.0D)));
        return angle <= arcDegrees;
    }

    private void faceTarget(LivingEntity target, float maxStep) {
        double dx = target.getX() - this.chieftain.getX();
        double dz = target.getZ() - this.chieftain.getZ();
        if (dx * dx + dz * dz >= 0.0001D) {
            // The factor converts radians to degrees, and the 90-degree shift turns atan2's angle
            // into the entity's yaw.
            float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
            // Turns at most maxStep degrees toward the target each call; body and head are set to
            // match.
            float newYaw = Mth.approachDegrees(this.chieftain.getYRot(), yaw, maxStep);
            this.chieftain.setYRot(newYaw);
            this.chieftain.setYBodyRot(newYaw);
            this.chieftain.setYHeadRot(newYaw);
        }
        this.chieftain.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }
}
