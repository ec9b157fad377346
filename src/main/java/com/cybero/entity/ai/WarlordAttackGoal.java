package com.cybero.entity.ai;

import com.cybero.CybeRo;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.PiglinWarlordEntity;
import com.cybero.entity.village.GuardEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Picks and runs the Piglin Warlord's attack moves while he has a target. */
public class WarlordAttackGoal extends Goal {
    public static final String CONTROLLER = "attacks";

    /** Shape of the area a hit covers. */
    public enum Zone { SPOT, SWEEP, SHOCKWAVE }

    /**
     * One damage window of a move.
     * @param breaksShields whether the hit breaks shields
     * @param fissure passed on to the ground fissure; 0 starts none
     * @param knockback knockback scale
     */
    public record Hit(int from, int to, Zone zone, double forward, double right, double size,
                      double arc, float damage, boolean breaksShields, int fissure, float knockback) {
        static Hit spot(int t, double f, double r, double size, float mult, boolean shield, int fissure) {
            return new Hit(t, t, Zone.SPOT, f, r, size, 0, mult, shield, fissure, 1F); }
        static Hit sweep(int from, int to, double reach, double arc, float mult) {
            return new Hit(from, to, Zone.SWEEP, 0, 0, reach, arc, mult, false, 0, 1F); }
        static Hit shockwave(int t, double radius, float mult) {
            return new Hit(t, t, Zone.SHOCKWAVE, 0, 0, radius, 180, mult, true, 0, 1F); }
        Hit knockback(float scale) {
            return new Hit(from, to, zone, forward, right, size, arc, damage, breaksShields, fissure, scale); }
    }

    /** An animated attack with its hit windows. */
    public enum Move {
        CHOP_RIGHT  ("chop_right", "attack.chop_right", 38, false, Hit.spot(21, 3.6, 0.4, 1.3, 1.0F, false, 3)),
        CHOP_LEFT   ("chop_left",  "attack.chop_left",  40, false, Hit.spot(23, 3.5, -0.3, 1.4, 1.25F, true, 4)),
        SWEEP      ("sweep_air", "attack.sweep_air", 38, false, Hit.sweep(21, 22, 4.2, 110.0, 0.85F)),
        STOMP      ("stomp",     "attack.stomp",     58, false, Hit.shockwave(19, 6.0, 1.6F)),
        COMBO_1    ("swing",     "attack.swing",     27, true,
                    Hit.spot(21, 3.1, -1.4, 1.3, 1.0F, false, 3).knockback(0.2F)),
        COMBO_1_END ("swing_end", "attack.swing_end", 24, false),
        COMBO_2    ("swing_2",   "attack.swing_2",   22, true,
                    Hit.sweep(11, 16, 3.6, 180.0, 0.6F).knockback(0.2F),
                    Hit.spot(17, 2.1, -0.2, 1.3, 1.0F, false, 3).knockback(0.2F)),
        COMBO_2_END ("swing_2_end","attack.swing_2_end", 24, false),
        COMBO_3    ("swing_3",    "attack.swing_3",     66, false, Hit.spot(22, 2.1, 0.8, 1.4, 1.4F, true, 5)),
        GRAB       ("grab",       "attack.grab",        18, true),
        GRAB_THROW ("grab_throw", "attack.grab_throw", 77, false),
        GRAB_SLAM  ("grab_slam",  "attack.grab_slam",  52, false),
        GRAB_MISS  ("grab_miss",  "attack.grab_miss",  20, false),
        WAR_HORN   ("war_horn",   "attack.war_horn",   72, false);

        public final String trigger, animation;
        /** Ticks, counted after the animation delay, until the move ends. */
        public final int length;
        /** Whether the move can chain into a follow-up move. */
        public final boolean holds;
        public final Hit[] hits;

        Move(String trigger, String animation, int length, boolean holds, Hit... hits) {
            this.trigger = trigger;
            this.animation = animation;
            this.length = length;
            this.holds = holds;
            this.hits = hits;
        }

        Hit firstHit() { return hits.length > 0 ? hits[0] : null; }

        /** Distance from the target at which the first hit lands. */
        double aimDistance() {
            // The grab has no hit, so its distance comes from the fist position; every other move
            // must have at least one hit or this throws.
            if (this == GRAB) return GRAB_FIST[0];
            Hit h = firstHit();
            return switch (h.zone()) {
                // Sweeps aim 0.8 inside their reach and shockwaves 2 inside their radius, so the
                // target is well within the area when the hit lands.
                case SWEEP -> h.size() - 0.8;
                case SPOT -> Math.sqrt(h.forward() * h.forward() + h.right() * h.right());
                case SHOCKWAVE -> h.size() - 2;
            };
        }

        /** Yaw offset that lines the first hit up with the target. */
        float aimOffset() {
            if (this == GRAB) {
                return (float) Math.toDegrees(Math.atan2(GRAB_FIST[1], GRAB_FIST[0]));
            }
            Hit h = firstHit();
            // The forward distance is kept at no less than 0.1 so a hit placed beside or behind
            // the warlord still gives a usable angle.
            return h == null ? 0F : (float) Math.toDegrees(Math.atan2(h.right(), Math.max(h.forward(), 0.1)));
        }

        boolean canStartAt(double distance) {
            if (this == GRAB) return distance >= 1.3 && distance <= GRAB_FIST[0] + 0.8;
            // Spot hits may start up to one block past their aim distance, other zones only 0.4.
            return distance <= aimDistance() + (firstHit().zone() == Zone.SPOT ? 1 : 0.4);
        }

        boolean tooClose(double distance) {
            if (this == GRAB) return distance < 1.3;
            // Only spot hits can be too close: inside one block the target sits under the swing.
            return firstHit().zone() == Zone.SPOT && distance < 1;
        }
    }

    private static final Move[] SINGLES = {Move.CHOP_RIGHT, Move.CHOP_LEFT, Move.SWEEP};

    /** Ticks subtracted from the move clock before hit timings apply. */
    public static final int ANIM_DELAY = 4;
    /** Turning stops this many ticks before the first hit. */
    private static final int TURN_LOCK = 3;

    /** Tick at which the grab closes. */
    private static final int GRAB_TICK = 15;
    /** Fist offset while grabbing: forward, right, up. */
    static final float[] GRAB_FIST = { 2.53F, -0.25F, 1.46F };

    /** Tick of the throw at which the warlord roars at the held entity. */
    private static final int ROAR_TICK = 12;
    /** Tick of the throw at which the held entity is released. */
    private static final int RELEASE_TICK = 59;
    private static final int[] SLAM_TICKS = {9, 17, 29};
    private static final float[] SLAM_DAMAGE = {1F / 4, 1F / 4, 2F / 5};
    /** Tick of the slam at which the held entity is dropped. */
    private static final int SLAM_RELEASE_TICK = 32;
    /** Fist offset per tick of the throw: forward, right, up. */
    private static final float[][] THROW_FIST = {
            { 2.53F, -0.25F, 1.46F }, { 2.60F, -0.17F, 1.70F }, { 2.58F, -0.05F, 2.04F },
            { 2.49F, 0.04F, 2.41F }, { 2.34F, 0.10F, 2.74F }, { 2.19F, 0.12F, 2.99F },
            { 2.09F, 0.13F, 3.14F }, { 2.05F, 0.13F, 3.20F }, { 2.02F, 0.13F, 3.23F },
            { 1.97F, 0.12F, 3.30F }, { 1.95F, 0.12F, 3.33F }, { 1.98F, 0.17F, 3.28F },
            { 2.00F, 0.18F, 3.26F }, { 1.99F, 0.15F, 3.28F }, { 1.97F, 0.13F, 3.31F },
            { 2.02F, 0.20F, 3.24F }, { 2.03F, 0.21F, 3.22F }, { 1.98F, 0.14F, 3.30F },
            { 2.00F, 0.18F, 3.26F }, { 2.03F, 0.22F, 3.21F }, { 1.98F, 0.15F, 3.29F },
            { 1.99F, 0.16F, 3.27F }, { 2.03F, 0.22F, 3.21F }, { 2.00F, 0.16F, 3.27F },
            { 1.99F, 0.15F, 3.28F }, { 2.03F, 0.21F, 3.22F }, { 2.00F, 0.18F, 3.26F },
            { 1.98F, 0.15F, 3.29F }, { 2.02F, 0.20F, 3.23F }, { 2.01F, 0.19F, 3.24F },
            { 1.98F, 0.15F, 3.29F }, { 2.01F, 0.19F, 3.24F }, { 2.02F, 0.20F, 3.23F },
            { 1.99F, 0.15F, 3.28F }, { 2.00F, 0.18F, 3.26F }, { 2.02F, 0.21F, 3.23F },
            { 1.99F, 0.16F, 3.27F }, { 2.00F, 0.17F, 3.27F }, { 2.02F, 0.20F, 3.23F },
            { 2.00F, 0.17F, 3.26F }, { 1.99F, 0.16F, 3.27F }, { 2.02F, 0.20F, 3.24F },
            { 2.01F, 0.18F, 3.25F }, { 2.00F, 0.18F, 3.26F }, { 2.00F, 0.18F, 3.26F },
            { 2.01F, 0.13F, 3.25F }, { 2.02F, -0.03F, 3.24F }, { 2.00F, -0.29F, 3.22F },
            { 1.91F, -0.62F, 3.21F }, { 1.70F, -0.98F, 3.22F }, { 1.38F, -1.29F, 3.24F },
            { 1.00F, -1.49F, 3.27F }, { 0.62F, -1.57F, 3.29F }, { 0.33F, -1.58F, 3.30F },
            { 0.14F, -1.55F, 3.30F }, { 0.08F, -1.53F, 3.30F }, { 0.03F, -1.53F, 3.30F },
            { -0.07F, -1.52F, 3.29F }, { -0.05F, -1.53F, 3.29F }, { 2.61F, -0.16F, 2.99F } };
    /** Fist offset per tick of the slam: forward, right, up. */
    private static final float[][] SLAM_FIST = {
            { 2.53F, -0.25F, 1.46F }, { 2.57F, -0.13F, 1.69F }, { 2.50F, 0.05F, 2.12F },
            { 2.32F, 0.15F, 2.60F }, { 2.11F, 0.17F, 3.01F }, { 1.95F, 0.16F, 3.25F },
            { 1.89F, 0.15F, 3.33F }, { 1.92F, 0.15F, 3.29F }, { 2.28F, 0.17F, 2.82F },
            { 2.49F, 0.15F, 1.46F }, { 2.49F, 0.17F, 1.84F }, { 2.50F, 0.23F, 1.76F },
            { 2.47F, 0.29F, 1.90F }, { 2.28F, 0.27F, 2.68F }, { 1.93F, 0.16F, 3.28F },
            { 1.90F, 0.15F, 3.32F }, { 2.04F, 0.15F, 3.17F }, { 2.50F, 0.15F, 1.52F },
            { 2.50F, 0.16F, 1.60F }, { 2.50F, 0.20F, 1.85F }, { 2.48F, 0.27F, 1.74F },
            { 2.39F, 0.30F, 2.33F }, { 2.05F, 0.20F, 3.11F }, { 1.89F, 0.15F, 3.32F },
            { 1.86F, 0.13F, 3.38F }, { 1.79F, 0.10F, 3.48F }, { 1.76F, 0.08F, 3.52F },
            { 1.80F, 0.09F, 3.49F }, { 2.25F, 0.17F, 2.97F }, { 2.57F, 0.16F, 1.30F },
            { 2.56F, 0.14F, 1.83F }, { 2.57F, 0.15F, 1.63F }, { 2.58F, 0.15F, 1.60F } };
    /** Ticks between grabs. */
    private static final int GRAB_COOLDOWN = 260;
    /** Throw damage as a fraction of attack damage. */
    private static final float THROW_DAMAGE = 3F / 5;
    /** Fissure damage as a fraction of the hit's damage. */
    private static final float FISSURE_DAMAGE = 3F / 5;
    /** Tick at which the war horn is blown. */
    private static final int HORN_BLOW_TICK = 32;

    private final PiglinWarlordEntity warlord;
    /** Ids of entities already hit by the current blow: the record of the window being struck. */
    private Set<Integer> hitThisBlow = new HashSet<>();
    /** Ids of entities already hit, kept separately for each hit window. */
    private final Map<Hit, Set<Integer>> hitPerWindow = new HashMap<>();

    private Move current;
    private Move planned;
    private int planTicks;
    private int tick;
    private int cooldown;
    private int stompCooldown = 60;
    private int grabCooldown = 100;
    /** Entity currently held in the fist, if any. */
    private LivingEntity held;
    private int pathDelay;

    public WarlordAttackGoal(PiglinWarlordEntity warlord) {
        this.warlord = warlord;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = warlord.getTarget();
        return target != null && target.isAlive() && !warlord.isDeadOrDying();
    }

    @Override
    public boolean canContinueToUse() {
        return !warlord.isDeadOrDying() && (current != null || canUse());
    }

    @Override
    public void start() {
        pathDelay = 0;
    }

    @Override
    public void stop() {
        held = null;
        warlord.getNavigation().stop();
        current = null;
        planned = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = warlord.getTarget();

        if (cooldown > 0) cooldown--;
        if (stompCooldown > 0) stompCooldown--;
        if (grabCooldown > 0) grabCooldown--;

        if (current != null) {
            tickMove(target);
            return;
        }

        if (warlord.wantsToBlowHorn()) {
            begin(Move.WAR_HORN);
            return;
        }
        if (target == null) return;

        warlord.getLookControl().setLookAt(target, 30, 30);
        double distance = horizontalDistance(target);

        // Re-plan the next move periodically.
        if (planned == null || --planTicks <= 0) {
            planned = choose(target);
            planTicks = 60;
        }
        // A target that stands too close for the planned move gets a sweep instead, which has no
        // minimum distance.
        if (planned.tooClose(distance)) planned = Move.SWEEP;

        // A stomp sets its own cooldown only when it actually starts, not when it is planned.
        if (cooldown <= 0 && planned.canStartAt(distance) && sameHeight(target)) {
            if (planned == Move.STOMP) stompCooldown = warlord.isEnraged() ? 120 : 160;
            begin(planned);
            planned = null;
        } else if (distance > planned.aimDistance() + 0.4) {
            // Re-path only every few ticks.
            if (--pathDelay <= 0) {
                // The delay is random, 4 to 10 ticks, so repeated path requests are spread out.
                pathDelay = 4 + warlord.getRandom().nextInt(7);
                warlord.getNavigation().moveTo(target, 1.0);
            }
        } else {
            warlord.getNavigation().stop();
            faceTarget(target, planned.aimOffset(), 10);
        }
    }

    private Move choose(LivingEntity target) {
        RandomSource random = warlord.getRandom();
        // The draws are made in order, so STOMP has first chance and the single attacks are the
        // fallback.
        if (stompCooldown <= 0 && random.nextFloat() < 0.35F) return Move.STOMP;
        if (grabCooldown <= 0 && canGrab(target) && random.nextFloat() < 0.30F) return Move.GRAB;
        if (random.nextFloat() < (warlord.isEnraged() ? 0.55F : 0.40F)) return Move.COMBO_1;
        return SINGLES[random.nextInt(SINGLES.length)];
    }

    private void tickMove(LivingEntity target) {
        tick++;
        int t = tick - ANIM_DELAY;

        // Keep turning toward the target until shortly before the first hit.
        int lockAt = current == Move.GRAB ? GRAB_TICK
                : current.firstHit() != null ? current.firstHit().from() : -1;
        // lockAt is -1 for a move with no hits other than the grab, so such moves never turn
        // toward the target once started.
        if (target != null && lockAt > 0 && t < lockAt - TURN_LOCK) {
            faceTarget(target, current.aimOffset(), current == Move.COMBO_2 ? 25 : 15);
        }

        for (Hit hit : current.hits) {
            // Non-shockwave hits stay active one tick before and after their window.
            int start = hit.zone() == Zone.SHOCKWAVE ? hit.from() : hit.from() - 1;
            int end = hit.zone() == Zone.SHOCKWAVE ? hit.to() : hit.to() + 1;

            if (t == hit.from() - 2 && hit.zone() != Zone.SHOCKWAVE) warlord.axeWhoosh();

            // Each hit keeps its own record, cleared at its window start, so each hit of a
            // multi-hit move, such as the two hits of COMBO_2, strikes the same entity once.
            Set<Integer> record = hitPerWindow.computeIfAbsent(hit, h -> new HashSet<>());
            if (t == start) record.clear();

            if (t < start || t > end) continue;
            hitThisBlow = record;
            // The finally block resets shield breaking even if strike throws, so the flag never
            // leaks into later damage.
            warlord.setBreakingShields(hit.breaksShields());
            try {
                strike(hit, t == hit.from());
            } finally {
                warlord.setBreakingShields(false);
            }
        }

        if (current == Move.WAR_HORN && t == HORN_BLOW_TICK) {
            warlord.blowWarHorn();
        }

        tickGrab(target, t);

        // The move ends once t reaches its length; t starts at minus ANIM_DELAY, so a move lasts
        // length plus 4 ticks in all.
        if (t >= current.length) {
            Move followUp = switch (current) {
                case COMBO_1 -> keepGoing(target) ? Move.COMBO_2 : Move.COMBO_1_END;
                case COMBO_2 -> keepGoing(target) ? Move.COMBO_3 : Move.COMBO_2_END;
                // A grab that closed on nothing ends with the miss animation; a held entity is
                // thrown or slammed with equal odds.
                case GRAB -> held == null ? Move.GRAB_MISS
                        : warlord.getRandom().nextBoolean() ? Move.GRAB_THROW : Move.GRAB_SLAM;
                default -> null;
            };
            if (followUp != null) begin(followUp);
            else {
                current = null;
                // The short pause between moves is shorter while enraged.
                cooldown = warlord.isEnraged() ? 2 : 6;
            }
        }
    }

    /** Whether a combo continues with its next swing. */
    private boolean keepGoing(LivingEntity target) {
        return target != null && target.isAlive() && horizontalDistance(target) <= 7
                && (warlord.isEnraged() || warlord.getRandom().nextFloat() < 0.7F);
    }

    /**
     * Starting a move resets the tick and the hit record, so follow-up moves run their own timings
     * from zero.
     */
    private void begin(Move move) {
        LivingEntity target = warlord.getTarget();
        if (target != null) {
            CybeRo.LOGGER.debug("Piglin Warlord starts {} with his target {} blocks away",
                    move, String.format("%.1f", horizontalDistance(target)));
        }
        current = move;
        tick = 0;
        hitThisBlow.clear();
        warlord.getNavigation().stop();
        warlord.triggerAnim(CONTROLLER, move.trigger);
        if (move == Move.CHOP_RIGHT || move == Move.CHOP_LEFT || move == Move.SWEEP || move == Move.STOMP
                || move == Move.COMBO_1 || move == Move.GRAB) {
            warlord.warCry();
        }
        if (move == Move.GRAB) {
            // The grab cooldown is set on start, whether or not the grab catches anything.
            grabCooldown = GRAB_COOLDOWN;
            // held is cleared here because held is checked later to choose between a miss and a
            // throw or slam.
            held = null;
        }
    }

    private void strike(Hit hit, boolean impact) {
        float damage = (float) warlord.getAttackDamage() * hit.damage();

        if (hit.zone() == Zone.SHOCKWAVE) {
            if (impact) warlord.stompShockwave(hit.size(), damage);
            return;
        }

        Vec3 near = hit.zone() == Zone.SPOT ? spot(hit.forward(), hit.right()) : warlord.position();
        if (impact) {
            if (hit.zone() == Zone.SPOT) {
                warlord.axeImpact(near, hit.damage());
                if (hit.fissure() > 0) {
                    warlord.startFissure(near, near.subtract(warlord.position()),
                            hit.fissure(), damage * FISSURE_DAMAGE, hit.breaksShields(), hit.knockback());
                }
            } else {
                warlord.sweepEffect(hit.size(), hit.arc());
            }
        }

        Vec3 p0 = near;
        Vec3 p1 = near;
        if (hit.zone() == Zone.SPOT) {
            // A spot hit covers the segment from close to the warlord to just past the impact point.
            double length = Math.sqrt(hit.forward() * hit.forward() + hit.right() * hit.right());
            // Both ends lie on the ray from the warlord through the impact point: one half a block
            // out, one 0.6 past it. For CHOP_RIGHT the length is sqrt(3.6² + 0.4²) ≈ 3.62, so the
            // segment runs from 0.5 to about 4.22 blocks out.
            p0 = spot(hit.forward() * 0.5 / length, hit.right() * 0.5 / length);
            p1 = spot(hit.forward() * (length + 0.6) / length, hit.right() * (length + 0.6) / length);
        }
        double reach = hit.size();
        // The box is one block wider than the reach on each side so that entities whose centre
        // lies outside it but whose width still overlaps are gathered; the exact test follows
        // below.
        AABB box = new AABB(p0, p1).inflate(reach + 1, 3, reach + 1);
        List<LivingEntity> candidates = warlord.level().getEntitiesOfClass(LivingEntity.class, box, e ->
                e != warlord && e.isAlive() && !NetherInvaders.isAlly(e)
                        && !hitThisBlow.contains(e.getId()));

        for (LivingEntity entity : candidates) {
            // Half the bounding box width is subtracted so that wide entities are hit when their
            // edge, not their centre, is in reach.
            boolean inReach = distanceToSegment(entity.getX(), entity.getZ(), p0, p1)
                    - entity.getBbWidth() / 2 <= reach;
            double yFrom = hit.zone() == Zone.SPOT ? warlord.getY() - 0.5 : warlord.getY() + 0.4;
            double yTo = hit.zone() == Zone.SPOT ? warlord.getY() + 2.5 : warlord.getY() + 2.6;
            boolean inHeight = entity.getY() < yTo && entity.getY() + entity.getBbHeight() > yFrom;
            boolean inArc = hit.zone() == Zone.SPOT || inFront(entity, hit.arc());
            if (!inReach || !inHeight || !inArc) continue;

            // Recording the id stops the same entity being hit again on the later ticks of the
            // widened window.
            hitThisBlow.add(entity.getId());
            warlord.axeHit(entity, damage, hit.knockback());
        }
    }

    /** Survival players, villagers and guards no taller than 2.2 blocks can be grabbed. */
    private static boolean canGrab(LivingEntity entity) {
        boolean kind = entity instanceof Player p
                ? !p.isCreative() && !p.isSpectator()
                : entity instanceof AbstractVillager || entity instanceof GuardEntity;
        return kind && entity.isAlive() && !entity.isPassenger() && entity.getBbHeight() <= 2.2F;
    }

    /** Catches the target during the grab and carries, throws or slams the held entity. */
    private void tickGrab(LivingEntity target, int t) {
        // The catch may happen on any of three ticks around GRAB_TICK, and only if the target's
        // box is within 0.8 blocks of the fist.
        if (current == Move.GRAB && held == null && t >= GRAB_TICK - 1 && t <= GRAB_TICK + 1
                && target != null && canGrab(target)) {
            Vec3 fist = fist(GRAB_FIST);
            if (target.getBoundingBox().distanceToSqr(fist) <= 0.8 * 0.8) {
                held = target;
                warlord.grabbed(target, fist);
            }
        }

        if (held == null) return;

        // t is clamped to the table bounds, so ticks past the end keep the last fist position.
        float[] at = current == Move.GRAB_THROW ? THROW_FIST[Mth.clamp(t, 0, THROW_FIST.length - 1)]
                : current == Move.GRAB_SLAM ? SLAM_FIST[Mth.clamp(t, 0, SLAM_FIST.length - 1)] : GRAB_FIST;
        Vec3 fist = fist(at);

        // Let go when the held entity died, changed level or got too far from the fist.
        if (!held.isAlive() || held.level() != warlord.level()
                || held.position().distanceToSqr(fist) > 6 * 6) {
            held = null;
            return;
        }

        warlord.holdInFist(held, fist);

        if (current == Move.GRAB_THROW && t == ROAR_TICK) warlord.roarAt(held, fist);

        if (current == Move.GRAB_THROW && t == RELEASE_TICK) {
            warlord.throwHeld(held, (float) warlord.getAttackDamage() * THROW_DAMAGE);
            held = null;
        } else if (current == Move.GRAB_SLAM) {
            for (int i = 0; i < SLAM_TICKS.length; i++) {
                if (t == SLAM_TICKS[i]) {
                    // Only the third slam, which uses the larger damage share, is passed true.
                    warlord.slamHeld(held, (float) warlord.getAttackDamage() * SLAM_DAMAGE[i], i == 2);
                }
            }
            if (t == SLAM_RELEASE_TICK) {
                warlord.dropHeld(held);
                held = null;
            }
        }
    }

    /** World position of a fist offset given as forward, right, up. */
    private Vec3 fist(float[] at) {
        return spot(at[0], at[1]).add(0, at[2], 0);
    }

    /** Horizontal distance from a point to the segment a-b. */
    private static double distanceToSegment(double px, double pz, Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double lenSq = dx * dx + dz * dz;
        // A segment shorter than 0.001 blocks is treated as a point to avoid dividing by nearly
        // zero; otherwise t is the clamped projection onto the segment.
        double t = lenSq < 1.0E-6 ? 0 : Mth.clamp(((px - a.x) * dx + (pz - a.z) * dz) / lenSq, 0, 1);
        double cx = a.x + dx * t;
        double cz = a.z + dz * t;
        return Math.sqrt((px - cx) * (px - cx) + (pz - cz) * (pz - cz));
    }

    /** World position at the given forward and right offset from the warlord's body. */
    private Vec3 spot(double forward, double right) {
        float rad = warlord.yBodyRot * Mth.DEG_TO_RAD;
        // A yaw of 0 faces +Z; for a yaw of 90 the forward direction is (-1, 0) and right is (0,
        // -1) in x and z.
        double fx = -Mth.sin(rad);
        double fz = Mth.cos(rad);
        return new Vec3(
                warlord.getX() + fx * forward - fz * right,
                warlord.getY(),
                warlord.getZ() + fz * forward + fx * right);
    }

    private double horizontalDistance(LivingEntity entity) {
        double dx = entity.getX() - warlord.getX();
        double dz = entity.getZ() - warlord.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Whether the entity's height overlaps the warlord's, extended one block down. */
    private boolean sameHeight(LivingEntity entity) {
        return entity.getY() < warlord.getY() + warlord.getBbHeight()
                && entity.getY() + entity.getBbHeight() > warlord.getY() - 1;
    }

    /** Whether the entity lies within the given angle of the warlord's facing. */
    private boolean inFront(LivingEntity entity, double arcDegrees) {
        Vec3 look = Vec3.directionFromRotation(0, warlord.yBodyRot);
        Vec3 toEntity = new Vec3(entity.getX() - warlord.getX(), 0, entity.getZ() - warlord.getZ());
        // An entity at the warlord's centre counts as in front, since it has no direction.
        if (toEntity.lengthSqr() < 1.0E-4) return true;
        // The dot product is clamped because rounding can push it just outside [-1, 1], where acos
        // gives NaN.
        double theta = Math.toDegrees(Math.acos(Mth.clamp(look.dot(toEntity.normalize()), -1, 1)));
        return theta <= arcDegrees;
    }

    /**
     * Turns body and head toward the target by at most maxStep degrees.
     * @param offset yaw offset so that an off-centre hit lines up with the target
     */
    private void faceTarget(LivingEntity target, float offset, float maxStep) {
        double dx = target.getX() - warlord.getX();
        double dz = target.getZ() - warlord.getZ();
        // atan2 measures from +X while yaw 0 faces +Z, hence the 90 degree shift; subtracting the
        // offset turns the body so that an off-centre hit, not the body's centre, lines up with
        // the target.
        float desired = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90 - offset;
        float yaw = Mth.approachDegrees(warlord.getYRot(), desired, maxStep);
        warlord.setYRot(yaw);
        warlord.setYBodyRot(yaw);
        warlord.setYHeadRot(yaw);
        warlord.getLookControl().setLookAt(target, 30, 30);
    }
}
