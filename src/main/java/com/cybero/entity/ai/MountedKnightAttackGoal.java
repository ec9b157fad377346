package com.cybero.entity.ai;

import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.VillageSide;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Horseback combat for {@link MountedKnightEntity}s.
 *
 * <ul>
 *   <li><b>Charge with the lance.</b> Target 9+ blocks away and in line of sight:
 *       ride past him, striking every foe the lance point meets.</li>
 *   <li><b>Ride swing.</b> Close in, slash to whichever side the target is on.</li>
 *   <li><b>Trample.</b> Sometimes, fore-hooves down onto someone right in front;
 *       breaks shields.</li>
 *   <li><b>Battle cry.</b> On first sight of a new, distant target, with a long
 *       cooldown.</li>
 * </ul>
 *
 * <p>One-shot moves (swings, cry, trample) drive an animation controller and hold
 * the navigation still; the charge steers through the move control.
 */
public class MountedKnightAttackGoal extends Goal {
    public static final String CONTROLLER = "attacks";
    /** Animation blend time, ticks. */
    public static final int BLEND_TICKS = 3;
    /** Ticks the animation lags behind the move's own clock. */
    public static final int ANIM_DELAY = 4;
    public static final String RIDER_FALLS = "rider_falls";
    public static final String HORSE_FALLS = "horse_falls";

    public enum Move {
        /** Lance hit during a charge. */
        LANCE_STRIKE("lance_strike", "attack.lance_strike", 9, 1),
        /** Mounted sword swings to either side. */
        SWING_RIGHT("ride_swing_right", "attack.ride_swing_right", 18, 9),
        SWING_LEFT("ride_swing_left", "attack.ride_swing_left", 18, 9),
        /** Battle cry at first sight of a new target. */
        BATTLE_CRY("battle_cry", "misc.battle_cry", 38, 14),
        /** Fore-hooves stamp. */
        TRAMPLE("trample", "attack.trample", 26, 12);

        public final String trigger;
        public final String animation;
        /** On-screen length in ticks (controller reset). */
        public final int length;
        /** Tick within the move where the thing happens. */
        public final int hit;

        Move(String trigger, String animation, int length, int hit) {
            this.trigger = trigger;
            this.animation = animation;
            this.length = length;
            this.hit = hit;
        }
    }

    // ===== Tuning ====================================================================

    /** Navigation speed modifiers. */
    private static final double WALK = 1.0;
    private static final double GALLOP = 1.5;
    private static final double CHARGE = 1.9;
    /** Distance to target at which the charge is worth the wind-up. */
    private static final double CHARGE_FROM = 9.0;
    /** Swing reach. */
    private static final double SWING_REACH = 3.4;
    private static final double TRAMPLE_REACH = 2.8;
    private static final float TRAMPLE_DAMAGE = 10.0f;
    /** Longest a charge may last, ticks. */
    private static final int MOST_CHARGE_TICKS = 70;
    /** Lance strike. */
    private static final float LANCE_DAMAGE = 14.0f;
    private static final float LANCE_KNOCKBACK = 1.8f;
    /** Lance is carried out in front by this much. */
    private static final double LANCE_AHEAD = 1.7;
    /**
     * How far from the lance point the near edge of a hitbox may be and still be
     * struck.
     */
    private static final double LANCE_REACH = 1.3;


    // ===== State =====================================================================

    private final MountedKnightEntity knight;
    /** Ids hit by the current move. */
    private final Set<Integer> alreadyHit = new HashSet<>();
    private Move current;
    /** Ticks since `current` began. */
    private int tick;
    /** Charge in progress. */
    private boolean charging;
    private Vec3 chargeEnd;
    private Vec3 chargeDir;
    private int chargeTicks;
    /** Last position, to notice a charge stuck against something. */
    private Vec3 lastPos;
    private int stillTicks;
    private int chargeCooldown = 20;
    private int swingCooldown;
    private int trampleCooldown = 60;
    private int cryCooldown;
    private int pathDelay;
    private LivingEntity lastTarget;
    /** Ids hit by the current charge, so one target is struck only once per charge. */
    private final Set<Integer> lanceHit = new HashSet<>();

    public MountedKnightAttackGoal(MountedKnightEntity knight) {
        this.knight = knight;
        // No TARGET flag: target selection is left to other goals.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.knight.getTarget();
        return this.knight.hasRider() && target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // Finish the move or charge in progress before letting go.
        return this.knight.hasRider() && this.knight.isAlive()
            && (this.current != null || this.charging || this.canUse());
    }

    @Override
    public void start() {
        this.pathDelay = 0;
        this.knight.setAggressive(true);
    }

    @Override
    public void stop() {
        this.endCharge();
        this.knight.getNavigation().stop();
        this.knight.setAggressive(false);
        this.current = null;
        this.lastTarget = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = this.knight.getTarget();
        // Cooldowns run down every tick, even while a move or charge is playing, so a long move
        // can finish with its follow-ups already ready.
        this.chargeCooldown = Math.max(0, this.chargeCooldown - 1);
        this.swingCooldown = Math.max(0, this.swingCooldown - 1);
        this.trampleCooldown = Math.max(0, this.trampleCooldown - 1);
        this.cryCooldown = Math.max(0, this.cryCooldown - 1);

        // A move in progress owns the tick until it ends, and a charge owns it after that; neither
        // is cut short by the target dying or changing.
        if (this.current != null) {
            this.tickMove(target);
            return;
        }
        if (this.charging) {
            this.tickCharge();
            return;
        }
        if (target == null || !target.isAlive()) {
            return;
        }

        double distance = this.horizontalDistance(target);
        this.knight.getLookControl().setLookAt(target, 30.0f, 30.0f);

        // Battle cry on first sight of a new target, if it is far enough away.
        if (target != this.lastTarget) {
            this.lastTarget = target;
            if (distance > 8.0 && this.cryCooldown <= 0) {
                // 600 ticks between cries, whichever target prompted the last one.
                this.cryCooldown = 600;
                this.begin(Move.BATTLE_CRY);
                return;
            }
        }

        // Raise the shield now and then against ranged attackers at a distance.
        if (target instanceof RangedAttackMob && distance > 6.0 && this.knight.tickCount % 20 == 0)
            this.knight.raiseShield();

        boolean sees = this.knight.hasLineOfSight(target);

        // Charge: far, clear, and worth the energy.
        if (distance >= CHARGE_FROM && this.chargeCooldown <= 0 && sees && this.sameHeight(target, 2.0)) {
            this.startCharge(target);
            return;
        }

        // Trample, right in front, half the time the cooldown allows it.
        if (distance <= TRAMPLE_REACH && this.trampleCooldown <= 0 && this.inFront(target, 40.0)
            && this.knight.getRandom().nextFloat() < 0.50f) {
            this.trampleCooldown = 160;
            this.begin(Move.TRAMPLE);
            return;
        }

        // Ride swing to the target's side, in close.
        if (distance <= SWING_REACH && this.swingCooldown <= 0 && sees && this.sameHeight(target, 1.5)) {
            // The side is chosen now, and at the hit tick tickMove checks again that the target is
            // still on that side; if he has crossed over, the swing misses.
            this.begin(this.onLeft(target) ? Move.SWING_LEFT : Move.SWING_RIGHT);
            return;
        }

        // Very close: stop and turn so the target is off to one side.
        if (distance <= 2.4 && sees && this.sameHeight(target, 1.5)) {
            this.knight.getNavigation().stop();
            this.turnToward(target.position(), -70, 10);
            return;
        }

        // Approach: gallop from afar, walk when near.
        if (--this.pathDelay <= 0) {
            // Repaths every 4 to 8 ticks, so the navigation is not rebuilt each tick.
            this.pathDelay = 4 + this.knight.getRandom().nextInt(5);
            this.knight.getNavigation().moveTo(target, distance > 6.0 ? GALLOP : WALK);
        }
    }

    // ===== Charge ====================================================================

    private void startCharge(LivingEntity target) {
        Vec3 me = this.knight.position();
        Vec3 to = new Vec3(target.getX() - me.x, 0, target.getZ() - me.z);
        // If the target stands straight above or below, the horizontal offset is zero and so is
        // the normalised direction; chargeEnd is then the target's own position.
        this.chargeDir = to.normalize();
        // Ride to a point past the target rather than stopping at him.
        this.chargeEnd = target.position().add(this.chargeDir.scale(7.0));
        this.charging = true;
        this.chargeTicks = 0;
        this.stillTicks = 0;
        this.lastPos = me;
        this.lanceHit.clear();
        this.knight.getNavigation().stop();
        this.knight.setCharging(true);
        this.knight.playSound(SoundEvents.HORSE_ANGRY, 1.0f, 1.1f);

    }

    private void tickCharge() {
        this.chargeTicks++;
        Vec3 me = this.knight.position();

        this.turnToward(this.chargeEnd, 0, 14);
        this.knight.getMoveControl().setWantedPosition(this.chargeEnd.x, this.chargeEnd.y, this.chargeEnd.z, CHARGE);

        // The lance point: out in front by LANCE_AHEAD, and it hits whatever is there.
        float yaw = this.knight.getYRot() * ((float) Math.PI / 180f);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // 1.3 up is roughly lance height; a hit needs the victim's feet below point.y + 1.2 and
        // his head above point.y - 1.5.
        Vec3 point = me.add(forward.scale(LANCE_AHEAD)).add(0, 1.3, 0);

        for (LivingEntity e : this.knight.level().getEntitiesOfClass(LivingEntity.class,
            this.knight.getBoundingBox().inflate(3.0, 1.0, 3.0),
            candidate -> candidate != this.knight && candidate.isAlive()
                && !this.lanceHit.contains(candidate.getId()) && this.foe(candidate))) {
            double dx = e.getX() - point.x;
            double dz = e.getZ() - point.z;
            // Measured to the near edge of the hitbox, half its width in from the centre, so wide
            // mobs are struck from further off than narrow ones.
            if (Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() / 2.0f > LANCE_REACH
                || e.getY() >= point.y + 1.2 || e.getY() + e.getBbHeight() <= point.y - 1.5)
                continue;
            // Marked before the strike, so even a victim whose hurt() refused the damage is not
            // tried again during this charge.
            this.lanceHit.add(e.getId());
            this.strike(e, LANCE_DAMAGE, LANCE_KNOCKBACK, this.chargeDir, false);
            this.knight.lanceHits++;
            this.knight.triggerAnim(CONTROLLER, Move.LANCE_STRIKE.trigger);
            this.knight.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.8f);
        }

        // Done when he has ridden out the far side, got stuck, or gone on too long.
        if (me.distanceToSqr(this.lastPos) < 0.0025) this.stillTicks++;
        else this.stillTicks = 0;
        this.lastPos = me;

        double left = new Vec3(this.chargeEnd.x - me.x, 0, this.chargeEnd.z - me.z).length();
        // Besides arrival and being stuck, MOST_CHARGE_TICKS caps the charge at 70 ticks.
        if (left < 1.5 || this.chargeTicks > MOST_CHARGE_TICKS || this.stillTicks > 8) this.endCharge();
    }

    private void endCharge() {
        // Cooldown is set only when a charge really ends (50 to 79 ticks). stop() calls this as
        // well, and without a charge running it only clears the entity's charging flag.
        if (this.charging) {
            this.charging = false;
            this.chargeCooldown = 50 + this.knight.getRandom().nextInt(30);
            this.knight.getNavigation().stop();
        }
        this.knight.setCharging(false);
    }

    // ===== One-shot moves ============================================================

    private void begin(Move move) {
        this.current = move;
        this.tick = 0;
        this.alreadyHit.clear();
        this.knight.getNavigation().stop();
        this.knight.triggerAnim(CONTROLLER, move.trigger);
    }

    private void tickMove(LivingEntity target) {
        this.tick++;
        // t lags tick by ANIM_DELAY, so the hit and the end line up with the animation; each move
        // actually lasts length + ANIM_DELAY ticks.
        int t = this.tick - ANIM_DELAY;
        Move move = this.current;

        switch (move) {
            case SWING_LEFT, SWING_RIGHT -> {
                // The sweep sound plays one tick before the hit so it is heard as the blade comes
                // round.
                if (t == move.hit - 1) this.knight.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.95f);
                if (t == move.hit && target != null && target.isAlive()
                    && this.horizontalDistance(target) - target.getBbWidth() / 2.0f <= SWING_REACH
                    && this.onLeft(target) == (move == Move.SWING_LEFT)
                    && this.sameHeight(target, 1.5)) {
                    float damage = (float) this.knight.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    this.strike(target, damage, 0.5f, null, false);
                }
            }
            case BATTLE_CRY -> {
                // Turn to face the target until the cry sounds.
                if (target != null && t < move.hit) this.turnToward(target.position(), 0, 6);
                if (t == move.hit) this.knight.battleCry();
            }
            case TRAMPLE -> {
                if (t == move.hit) this.trample();
            }
            default -> {
            }
        }

        // Move finished.
        if (t >= move.length) {
            this.current = null;
            // Short pause after a swing before the next one.
            this.swingCooldown = (move == Move.SWING_LEFT || move == Move.SWING_RIGHT) ? 6 : 0;
        }
    }

    /** Fore-hooves stamp: hits foes in front, with dust and a ground smash sound. */
    private void trample() {
        // The strike uses server-only particle and sound calls; on the client nothing happens.
        if (!(this.knight.level() instanceof ServerLevel level)) return;

        float yaw = this.knight.getYRot() * ((float) Math.PI / 180f);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 hooves = this.knight.position().add(forward.scale(1.2));

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            this.knight.getBoundingBox().inflate(TRAMPLE_REACH, 1.0, TRAMPLE_REACH),
            candidate -> candidate != this.knight && candidate.isAlive() && this.foe(candidate))) {
            if (this.horizontalDistance(e) - e.getBbWidth() / 2.0f > TRAMPLE_REACH
                || !this.inFront(e, 60.0) || !this.sameHeight(e, 1.0)) continue;
            this.strike(e, TRAMPLE_DAMAGE, 1.1f, forward, true);
            // Tossed clear of the hooves.
            e.push(0, 0.3, 0);
        }

        // The stamp itself: dirt jumps where it lands.
        BlockState ground = level.getBlockState(BlockPos.containing(hooves.x, hooves.y - 0.2, hooves.z));
        if (!ground.isAir()) level.sendParticles(
            new BlockParticleOption(ParticleTypes.BLOCK, ground),
            hooves.x, hooves.y + 0.1, hooves.z, 30, 0.8, 0.05, 0.8, 0.15);
        level.playSound(null, hooves.x, hooves.y, hooves.z, SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1.0f, 0.8f);
    }

    // ===== Combat helpers ============================================================

    /**
     * Should this entity be hit? The current target, village enemies that are not
     * defenders, or anyone the knight is angry at.
     */
    private boolean foe(LivingEntity entity) {
        // An entity counted as a defender is still hit if it is the target or the knight is angry
        // at it.
        return entity == this.knight.getTarget()
            || (!VillageSide.isDefender(entity) && VillageSide.isEnemy(entity))
            || this.knight.isAngryAt(entity);
    }

    /**
     * Hurts the target as a mob attack, with weapon enchantments, knockback and
     * optionally shield breaking.
     */
    private void strike(LivingEntity target, float damage, float knockback, Vec3 dir, boolean breaksShields) {
        DamageSource source = this.knight.damageSources().mobAttack(this.knight);
        if (this.knight.level() instanceof ServerLevel level)
            damage = EnchantmentHelper.modifyDamage(level, this.knight.getWeaponItem(), target, source, damage);
        // The shield-breaking flag is set only for the length of this hurt() call, and finally
        // clears it even if hurt() throws.
        this.knight.setBreakingShields(breaksShields);
        try {
            if (target.hurt(source, damage)) {
                // Knockback along the riding line if given, else away from the knight.
                if (dir != null) target.knockback(knockback, -dir.x, -dir.z);
                else target.knockback(knockback, this.knight.getX() - target.getX(), this.knight.getZ() - target.getZ());
                if (this.knight.level() instanceof ServerLevel level)
                    EnchantmentHelper.doPostAttackEffects(level, target, source);
                this.knight.setLastHurtMob(target);
                this.knight.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.0f, 0.9f);
            }
        } finally {
            this.knight.setBreakingShields(false);
        }
    }

    private double horizontalDistance(LivingEntity entity) {
        double dx = entity.getX() - this.knight.getX();
        double dz = entity.getZ() - this.knight.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean sameHeight(LivingEntity entity, double slack) {
        // 2.6 stands for the mounted knight's height; the entity's vertical extent must overlap
        // [knight feet - slack, knight feet + 2.6 + slack).
        return entity.getY() < this.knight.getY() + 2.6 + slack
            && entity.getY() + entity.getBbHeight() > this.knight.getY() - slack;
    }

    /** Within arcDegrees of the knight's facing; always true when standing on top of him. */
    private boolean inFront(LivingEntity entity, double arcDegrees) {
        Vec3 look = Vec3.directionFromRotation(0, this.knight.getYRot());
        Vec3 to = new Vec3(entity.getX() - this.knight.getX(), 0, entity.getZ() - this.knight.getZ());
        // Below 0.01 blocks the direction cannot be normalised, so the answer is true.
        if (to.lengthSqr() < 1.0E-4) return true;
        // Clamped so that rounding past plus or minus 1 cannot make acos return NaN.
        double angle = Math.toDegrees(Math.acos(Mth.clamp(look.dot(to.normalize()), -1.0, 1.0)));
        return angle <= arcDegrees;
    }

    /** Is he to our left rather than our right? Decides the swing side. */
    private boolean onLeft(LivingEntity entity) {
        float yaw = this.knight.getYRot() * ((float) Math.PI / 180f);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = entity.getX() - this.knight.getX();
        double rz = entity.getZ() - this.knight.getZ();
        // Sign of the 2D cross product of facing and offset.
        return fz * rx - fx * rz > 0;
    }

    private void turnToward(Vec3 point, float offset, float maxStep) {
        double dx = point.x - this.knight.getX();
        double dz = point.z - this.knight.getZ();
        // Too close to give a heading, so the rotation stays as it is.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // atan2 gives the angle from +X in radians; times 180/pi it becomes degrees, and minus 90
        // turns it into Minecraft yaw. offset turns away from the point; for example -70 puts the
        // point off to one side.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f + offset;
        // Turns by at most maxStep degrees per tick, taking the shorter way around. Body and head
        // are set too, so the model does not lag behind.
        float newYaw = Mth.approachDegrees(this.knight.getYRot(), yaw, maxStep);
        this.knight.setYRot(newYaw);
        this.knight.setYBodyRot(newYaw);
        this.knight.setYHeadRot(newYaw);
    }
}
