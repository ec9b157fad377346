package com.cybero.entity.ai;

import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.entity.village.VillageSide;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

/**
 * Plate-knight melee combat. Without a shield the knight uses the greatsword
 * moves ({@code cleave}, {@code sweep}, {@code lunge}, {@code pommel}, and
 * {@code riposte} after a successful parry); with a shield it uses the
 * sword-and-shield moves ({@code shield_cut}, {@code shield_overhead},
 * {@code shield_stab}, {@code shield_bash}). Besides attacks it can parry,
 * shout a war cry (captains only) and taunt after its target dies.
 */
public class PlateKnightAttackGoal extends Goal {

    /** The animation-controller name shared by all move triggers. */
    public static final String CONTROLLER = "attacks";
    /** Crossfade blend (ticks) into every move. */
    public static final int BLEND_TICKS = 2;
    /** Ticks between triggering an animation and its first frame. */
    public static final int ANIM_DELAY = 3;
    /** Animation triggers for the non-attack states. */
    public static final String PARRY = "parry";
    public static final String WAR_CRY = "war_cry";
    public static final String TAUNT = "taunt";
    public static final String ARMOR_BREAK = "armor_break";

    /**
     * Pathing speed while farther than STANCE_RANGE from the target; CLOSE_IN is used once within
     * it.
     */
    private static final double CHASE = 0.65;
    private static final double CLOSE_IN = 0.45;
    private static final double STANCE_RANGE = 8.0;
    private static final double CUT_REACH = 2.8;
    /**
     * Parry window in ticks; it ends early if a blow is parried, which turns into a riposte.
     */
    private static final int PARRY_TICKS = 26;
    private static final int WAR_CRY_TICKS = 44;
    /**
     * Tick of the war cry animation, counted after ANIM_DELAY, at which the strength effect is
     * applied (tick 14 of 44).
     */
    private static final int WAR_CRY_AT = 11;
    private static final int TAUNT_TICKS = 48;
    private static final float TAUNT_CHANCE = 0.25f;
    /**
     * Minimum game ticks between taunts; a taunt also needs the 25% roll to pass.
     */
    private static final int TAUNT_EVERY = 600;

    /**
     * A move in the knight's combat language. {@code length} is the full animation;
     * {@code hit} is the strike frame; {@code reach}/{@code arc} the hit window;
     * {@code damage} a multiplier on the attribute; {@code knockback} the shove.
     */
    public enum Move {
        // greatsword stance
        CLEAVE("cleave", "attack.cleave", 20, 9, 2.8, 70, 1.1f, 0.6f, false),
        /**
         * Widest arc at 110 degrees, which reaches past the knight's sides since the arc is
         * measured from the body's facing on either side.
         */
        SWEEP("sweep", "attack.sweep", 20, 9, 2.8, 110, 0.9f, 0.7f, false),
        LUNGE("lunge", "attack.lunge", 19, 8, 3.8, 30, 1.15f, 0.9f, false),
        /**
         * Short reach and the strongest greatsword knockback; a landed pommel also slows the
         * target.
         */
        POMMEL("pommel", "attack.pommel", 16, 6, 1.8, 50, 0.6f, 1.0f, false),
        /**
         * Fastest move, with its hit at frame 4, so the counter lands soon after the parry.
         */
        RIPOSTE("riposte", "attack.riposte", 13, 4, 2.8, 70, 1.0f, 0.6f, false),
        // sword and shield
        SHIELD_CUT("shield_cut", "attack.shield_cut", 19, 8, 2.6, 80, 1.0f, 0.5f, true),
        SHIELD_OVERHEAD("shield_overhead", "attack.shield_overhead",
                20, 9, 2.6, 60, 1.15f, 0.6f, true),
        SHIELD_STAB("shield_stab", "attack.shield_stab", 19, 8, 3.6, 30, 1.1f, 0.8f, true),
        /**
         * Weakest damage but the largest shove, and it alone sets the shield-breaking flag while
         * it lands.
         */
        SHIELD_BASH("shield_bash", "attack.shield_bash", 17, 7, 1.9, 60, 0.5f, 1.3f, true);

        /** The animation trigger name. */
        public final String trigger;
        public final String animation;
        final int length;
        final int hit;
        final double reach;
        final double arc;
        final float damage;
        final float knockback;
        /** {@code true} for the moves that are only drawn with shield and blade. */
        final boolean shield;

        Move(String trigger, String animation, int length, int hit, double reach,
                double arc, float damage, float knockback, boolean shield) {
            this.trigger = trigger;
            this.animation = animation;
            this.length = length;
            this.hit = hit;
            this.reach = reach;
            this.arc = arc;
            this.damage = damage;
            this.knockback = knockback;
            this.shield = shield;
        }
    }

    private final PlateKnightEntity knight;
    /**
     * Entity ids already struck by the current move; the hit window spans three ticks, so this
     * stops one swing from hitting the same foe more than once.
     */
    private final Set<Integer> alreadyHit = new HashSet<>();

    private Move current;
    /** A non-attack animation in progress ({@code parry}/{@code war_cry}/{@code taunt}). */
    private String busy;
    private long nextTaunt;
    private int tick;
    private int busyTicks;
    private int cooldown;
    private int pommelCooldown;
    private int bashCooldown;
    private int parryCooldown;
    private long nextWarCry;
    private int pathDelay;
    private boolean alternate;
    /** The previous target, remembered so its death can be noticed. */
    private LivingEntity lastTarget;

    /**
     * Claims MOVE and LOOK so other movement and look goals can't steer the knight mid-swing.
     */
    public PlateKnightAttackGoal(PlateKnightEntity knight) {
        this.knight = knight;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = knight.getTarget();
        // Also runs with no target while a busy animation is playing, so a taunt or parry can
        // finish.
        return (target != null && target.isAlive()) || busy != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps running after the target dies so the next tick can still roll for a taunt.
        return knight.isAlive() && (current != null || busy != null || canUse()
                || (lastTarget != null && !lastTarget.isAlive()));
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
        knight.setClosing(false);
        knight.setShieldRaised(false);
        endParry();
        knight.setTaunting(false);
        current = null;
        busy = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = knight.getTarget();
        // Cooldowns count down even while staggered or busy, so their timing follows game ticks
        // rather than idle time.
        cooldown = Math.max(0, cooldown - 1);
        pommelCooldown = Math.max(0, pommelCooldown - 1);
        bashCooldown = Math.max(0, bashCooldown - 1);
        parryCooldown = Math.max(0, parryCooldown - 1);

        if (knight.isStaggered()) {
            // Staggered: stop moving and drop any swing or parry in progress.
            knight.getNavigation().stop();
            current = null;
            endParry();
            return;
        }
        // A move in progress runs to its end before anything else is chosen; the target may change
        // or die meanwhile.
        if (current != null) {
            tickMove(target);
            return;
        }
        if (busy != null) {
            tickBusy(target);
            return;
        }
        // The last target died: sometimes taunt, unless carrying a shield or
        // another target is already close.
        if (lastTarget != null && lastTarget != target && !lastTarget.isAlive()
                && !knight.hasShield()
                && knight.getRandom().nextFloat() < TAUNT_CHANCE
                && knight.level().getGameTime() >= nextTaunt
                && (target == null || knight.distanceToSqr(target) > 12.0 * 12.0)) {
            lastTarget = null;
            nextTaunt = knight.level().getGameTime() + TAUNT_EVERY;
            beginBusy(TAUNT, TAUNT_TICKS);
            return;
        }
        // Remembered only while alive, so a target that is already dead when first seen never sets
        // off a taunt.
        lastTarget = target != null && target.isAlive() ? target : null;
        if (target == null || !target.isAlive()) {
            knight.setClosing(false);
            knight.setShieldRaised(false);
            return;
        }
        knight.getLookControl().setLookAt(target, 30.0f, 30.0f);
        double distance = horizontalDistance(target);
        // Captains shout a war cry while still closing in on the target.
        if (knight.isCaptain() && knight.level().getGameTime() >= nextWarCry
                && distance > 4.0 && distance < 20.0) {
            nextWarCry = knight.level().getGameTime() + 600;
            beginBusy(WAR_CRY, WAR_CRY_TICKS);
            return;
        }
        boolean shield = knight.hasShield();

        // Closing is signalled inside STANCE_RANGE of 8 blocks, the same distance where pathing
        // slows to CLOSE_IN.
        knight.setClosing(distance <= STANCE_RANGE);

        // Only strike at targets on the same level and in sight.
        boolean canStrike = sameHeight(target) && knight.hasLineOfSight(target);
        if (cooldown <= 0 && canStrike) {
            Move move = choose(target, distance, shield);
            if (move != null) {
                begin(move);
                return;
            }
            // No move picked: now and then raise a parry against a threatening foe.
            if (!shield && distance <= CUT_REACH + 0.5 && parryCooldown <= 0
                    && threatens(target) && knight.getRandom().nextFloat() < 0.04f) {
                parryCooldown = 160;
                knight.setParrying(true);
                beginBusy(PARRY, PARRY_TICKS);
                return;
            }
        }
        // The shield stays up a little beyond the stance range, to 10 blocks, so it is raised
        // before the knight slows down.
        knight.setShieldRaised(shield && distance <= STANCE_RANGE + 2);

        boolean inCut = distance <= CUT_REACH && canStrike;
        if (!inCut) {
            // Repaths every 4 to 8 ticks rather than each tick, to keep pathfinding cheap.
            if (--pathDelay <= 0) {
                pathDelay = 4 + knight.getRandom().nextInt(5);
                knight.getNavigation().moveTo(target, distance > STANCE_RANGE ? CHASE : CLOSE_IN);
            }
        } else {
            knight.getNavigation().stop();
            faceTarget(target, 20.0f);
        }
    }

    /** Pick the next move for the current weapon and distance, or null for none. */
    private Move choose(LivingEntity target, double distance, boolean shield) {
        RandomSource random = knight.getRandom();
        if (shield) {
            // Bash when very close, otherwise alternate the two sword cuts.
            if (distance <= 1.6 && bashCooldown <= 0) {
                // Bash is gated only by its own 120-tick cooldown, not the shared one.
                bashCooldown = 120;
                return Move.SHIELD_BASH;
            }
            // Cuts are used up to 2.6 blocks, matching SHIELD_CUT's reach; past that only a stab
            // can be chosen.
            if (distance <= CUT_REACH - 0.2) {
                // Strict alternation, so a shield knight never uses the same cut twice in a row.
                alternate = !alternate;
                return alternate ? Move.SHIELD_CUT : Move.SHIELD_OVERHEAD;
            }
            // A little further out: sometimes a stab.
            if (distance <= Move.SHIELD_STAB.reach && random.nextFloat() < 0.35f) {
                return Move.SHIELD_STAB;
            }
            return null;
        }
        // A 50% roll, so even in range a cut may be chosen instead of the pommel.
        if (distance <= 1.8 && pommelCooldown <= 0 && random.nextFloat() < 0.5f) {
            pommelCooldown = 120;
            return Move.POMMEL;
        }
        if (distance <= CUT_REACH) {
            // A crowd earns the wide arc; a lone foe mostly gets the cleave.
            if (foesInFront(Move.SWEEP) >= 2 || random.nextFloat() < 0.35f) {
                return Move.SWEEP;
            }
            return Move.CLEAVE;
        }
        if (distance <= Move.LUNGE.reach && random.nextFloat() < 0.35f) {
            return Move.LUNGE;
        }
        return null;
    }

    /** Worth a parry: a player, or a mob targeting the knight. */
    private boolean threatens(LivingEntity target) {
        return target instanceof Player
                || (target instanceof Mob mob && mob.getTarget() == knight);
    }

    private void tickMove(LivingEntity target) {
        tick++;
        // The move's frames are counted from the first animation frame, which comes ANIM_DELAY
        // ticks after the trigger; e.g. CLEAVE hits at tick 12.
        int t = tick - ANIM_DELAY;
        Move move = current;
        // Turning stops two frames before the hit, so a foe can sidestep a committed swing.
        if (target != null && t < move.hit - 2) {
            faceTarget(target, 30.0f);
        }
        // Lunge and stab push forward just before the hit.
        if ((move == Move.LUNGE || move == Move.SHIELD_STAB) && t >= move.hit - 3 && t < move.hit) {
            Vec3 look = Vec3.directionFromRotation(0, knight.getYRot());
            // Three frames of forward push at 0.26 blocks per tick along the head yaw, keeping
            // vertical motion.
            knight.setDeltaMovement(look.x * 0.26, knight.getDeltaMovement().y, look.z * 0.26);
        }
        if (t == move.hit - 1) {
            knight.playSound(move == Move.SHIELD_BASH ? SoundEvents.SHIELD_BLOCK
                            : SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f,
                    0.75f + knight.getRandom().nextFloat() * 0.15f);
        }
        // Hits land on frames hit-1 through hit+1; alreadyHit keeps each foe at one hit.
        if (t >= move.hit - 1 && t <= move.hit + 1) {
            hitAround(move);
        }
        if (t >= move.length) {
            current = null;
            // Short gap after a move; a parry or taunt leaves 4 ticks instead.
            cooldown = 6;
        }
    }

    private void tickBusy(LivingEntity target) {
        tick++;
        knight.getNavigation().stop();
        if (target != null && target.isAlive()) {
            faceTarget(target, 15.0f);
        }
        if (PARRY.equals(busy)) {
            // A blow was parried: drop the guard and strike back.
            if (knight.consumeParried()) {
                endParry();
                busy = null;
                begin(Move.RIPOSTE);
                return;
            }
        } else if (WAR_CRY.equals(busy) && tick == WAR_CRY_AT + ANIM_DELAY) {
            warCry();
        }
        if (tick >= busyTicks) {
            if (PARRY.equals(busy)) {
                endParry();
            }
            knight.setTaunting(false);
            busy = null;
            // Shared by parry, war cry and taunt endings, so all three leave the same short pause
            // before the next move.
            cooldown = 4;
        }
    }

    /** Drop the parry and stop its animation, if parrying. */
    private void endParry() {
        if (knight.isParrying()) {
            knight.setParrying(false);
            knight.stopTriggeredAnim(CONTROLLER, PARRY);
        }
    }

    /** Start an attack move. */
    private void begin(Move move) {
        current = move;
        tick = 0;
        // Clearing here is what lets a new move strike foes that the previous move already hit.
        alreadyHit.clear();
        knight.getNavigation().stop();
        knight.setShieldRaised(false);
        knight.triggerAnim(CONTROLLER, move.trigger);
    }

    /** Play a non-attack animation ({@code parry}, {@code war_cry} or {@code taunt}). */
    private void beginBusy(String what, int ticks) {
        busy = what;
        busyTicks = ticks;
        tick = 0;
        knight.getNavigation().stop();
        knight.setShieldRaised(false);
        if (TAUNT.equals(what)) {
            // The taunt is driven by a flag rather than a trigger.
            knight.setTaunting(true);
        } else {
            knight.triggerAnim(CONTROLLER, what);
        }
    }

    /** Gives strength to nearby knights, guards and iron golems. */
    private void warCry() {
        knight.playSound(SoundEvents.VINDICATOR_CELEBRATE, 2.0f, 0.7f);
        for (LivingEntity ally : knight.level().getEntitiesOfClass(LivingEntity.class,
                knight.getBoundingBox().inflate(16.0),
                e -> e.isAlive() && (e instanceof AbstractKnight
                        || e instanceof GuardEntity
                        || e instanceof IronGolem))) {
            // Level 0 strength for 300 ticks; the knight is within its own box, so it buffs itself
            // too.
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 300, 0), knight);
        }
    }

    /** How many foes stand inside a move's reach and arc right now. */
    private int foesInFront(Move move) {
        return knight.level().getEntitiesOfClass(LivingEntity.class,
                knight.getBoundingBox().inflate(move.reach + 0.5, 0.5, move.reach + 0.5),
                e -> e != knight && e.isAlive() && foe(e)
                        && horizontalDistance(e) - e.getBbWidth() / 2.0F <= move.reach
                        && inFront(e, move.arc)).size();
    }

    private void hitAround(Move move) {
        float damage = (float) knight.getAttributeValue(Attributes.ATTACK_DAMAGE) * move.damage;
        List<LivingEntity> nearby = knight.level().getEntitiesOfClass(LivingEntity.class,
                knight.getBoundingBox().inflate(move.reach + 0.5, 0.5, move.reach + 0.5),
                e -> e != knight && e.isAlive() && !alreadyHit.contains(e.getId()) && foe(e));
        for (LivingEntity entity : nearby) {
            if (horizontalDistance(entity) - entity.getBbWidth() / 2.0F <= move.reach
                    && sameHeight(entity) && inFront(entity, move.arc)) {
                alreadyHit.add(entity.getId());
                strike(entity, damage, move);
            }
        }
    }

    private boolean foe(LivingEntity entity) {
        // The current target always counts, even if village-side checks would exclude it.
        return entity == knight.getTarget()
                || (!VillageSide.isDefender(entity) && VillageSide.isEnemy(entity))
                || knight.isAngryAt(entity);
    }

    private void strike(LivingEntity target, float damage, Move move) {
        DamageSource source = knight.damageSources().mobAttack(knight);
        if (knight.level() instanceof ServerLevel level) {
            // Applies the held weapon's enchantments to the damage, only on the server level.
            damage = EnchantmentHelper.modifyDamage(level, knight.getWeaponItem(), target, source, damage);
        }
        boolean bash = move == Move.SHIELD_BASH;
        // The shield-breaking flag is set only while a bash lands.
        knight.setBreakingShields(bash);
        // The finally block clears the flag even if hurt throws, so later damage never breaks
        // shields.
        try {
            // Knockback, slowness and sounds apply only when the damage is actually taken, not
            // when blocked or immune.
            if (target.hurt(source, damage)) {
                target.knockback(move.knockback, knight.getX() - target.getX(),
                        knight.getZ() - target.getZ());
                if (move == Move.POMMEL) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1), knight);
                }
                if (knight.level() instanceof ServerLevel level) {
                    EnchantmentHelper.doPostAttackEffects(level, target, source);
                }
                knight.setLastHurtMob(target);
                knight.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                        bash ? SoundEvents.SHIELD_BLOCK : SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.HOSTILE, 1.0f, 0.85f);
            }
        } finally {
            knight.setBreakingShields(false);
        }
    }

    private double horizontalDistance(LivingEntity entity) {
        double dx = entity.getX() - knight.getX();
        double dz = entity.getZ() - knight.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** True when the vertical extents of the two bodies roughly overlap. */
    private boolean sameHeight(LivingEntity entity) {
        return entity.getY() < knight.getY() + knight.getBbHeight() + 0.5
                && entity.getY() + entity.getBbHeight() > knight.getY() - 0.5;
    }

    private boolean inFront(LivingEntity entity, double arcDegrees) {
        Vec3 look = Vec3.directionFromRotation(0, knight.yBodyRot);
        Vec3 to = new Vec3(entity.getX() - knight.getX(), 0, entity.getZ() - knight.getZ());
        if (to.lengthSqr() < 1.0E-4) {
            // A target standing on the knight's own spot counts as in front, avoiding a normalize
            // of a zero vector.
            return true;
        }
        double angle = Math.toDegrees(Math.acos(Mth.clamp(look.dot(to.normalize()), -1.0, 1.0)));
        return angle <= arcDegrees;
    }

    private void faceTarget(LivingEntity target, float maxStep) {
        double dx = target.getX() - knight.getX();
        double dz = target.getZ() - knight.getZ();
        if (dx * dx + dz * dz > 1.0E-4) {
            // Converts atan2 to degrees and subtracts 90 to get yaw, where 0 faces +Z.
            float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
            float newYaw = Mth.approachDegrees(knight.getYRot(), yaw, maxStep);
            knight.setYRot(newYaw);
            knight.setYBodyRot(newYaw);
            knight.setYHeadRot(newYaw);
        }
        knight.getLookControl().setLookAt(target, 30.0f, 30.0f);
    }
}
