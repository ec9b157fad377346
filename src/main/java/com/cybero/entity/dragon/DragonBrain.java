/*
 * Drives a fire dragon's behaviour one tick at a time. tick() refreshes the target every tenth
 * tick, handles enraging at half health and releases anything held, then dispatches to the method
 * for the current Plan. Each plan method reads and writes the shared counters t, phase, mark and
 * count, and hands control to the next plan through start(), which resets those counters and
 * clears plan-specific fields. On the ground the GROUND plan picks one Move at a time, and
 * tickMove() plays it out on a fixed timeline. Cooldowns for plans and moves are kept as game-time
 * deadlines in two maps.
 */
package com.cybero.entity.dragon;

import com.cybero.config.ServerConfig;
import com.cybero.entity.village.VillageSide;
import com.cybero.network.CameraShakePayload;
import com.cybero.registry.ModParticles;
import com.cybero.registry.ModSounds;
import com.cybero.world.dragon.DragonAttacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Decision making for the fire dragon: it follows one Plan at a time, and while
// on the ground it fights with timed Moves.
final class DragonBrain {
    /**
     * The entity this brain steers; every movement, animation, sound and hit goes through its
     * methods, and this class keeps only the decision state.
     */
    private final FireDragonEntity dragon;
    /**
     * Taken from the dragon so that every random choice here draws from the entity's own random
     * source.
     */
    private final RandomSource random;

    // ---- the plan ------------------------------------------------------------
    enum Plan {
        // flight
        WANDER, SCREAM, CIRCLE, STRAFE, FIREBALLS, DIVE, CARRY,
        // hovering attacks and landing
        INFERNO, HOVER_BREATH, FIRESTORM, LAND,
        // ground, sleep and raids
        GROUND, TAKEOFF, ENRAGE, SLEEP, WAKE, RAID,
        // idle life around home
        PERCH, PERCHED, REST, RESTING, LOOP, PATROL, HUNT, EAT,
        // enraged only
        SUPERNOVA,
        // digging toward a target hidden in the keep
        DIG
    }

    // ---- ground moves; one at a time, each a timed animation -----------------
    enum Move {
        /**
         * While this is the move, ground() is free to choose a new one, and canInterrupt() lets
         * enraging break into GROUND only in this state.
         */
        NONE,
        CLAW_RIGHT,
        CLAW_LEFT,
        BITE,
        TAIL_RIGHT,
        TAIL_LEFT,
        BREATH,
        FIREBALL,
        ROAR,
        STOMP_RIGHT,
        STOMP_LEFT,
        TAIL_SLAM     // turns its back on the target, then slams
    }

    // ============================== tuning ======================================
    static final double FAR = 1.3;
    /**
     * Multiplier applied to the sideways breath sweeps in inferno(), hoverBreath() and the BREATH
     * move, and to the step between landing-search rings.
     */
    private static final double G = 1.9999999266404371;

    /**
     * Range in blocks within which an awake dragon notices a visible player; it is squared before
     * being compared with distanceToSqr.
     */
    private static final double SIGHT = 150.0;
    /**
     * Much shorter notice range while asleep; a sleeper needs no line of sight to notice a player
     * but ignores one that is sneaking.
     */
    private static final double SLEEP_WAKE = 18.0;
    /**
     * valid() rejects any entity beyond this distance, so a target that gets farther away is
     * dropped at the next updateTarget().
     */
    private static final double LOSE = 190.0;
    /**
     * updateTarget() adds 10 to unseen on each call and runs every tenth tick, so this limit is
     * compared with roughly the ticks spent out of sight.
     */
    private static final int FORGET_TICKS = 30 * 20;
    /**
     * Search radius in blocks around home for a village meeting point in findVillage().
     */
    private static final int RAID_RANGE = 256;
    /** One Minecraft day, in ticks. */
    static final int RAID_COOLDOWN = 20 * 20 * 60;

    /**
     * Radius of 62.4 blocks for spotting villagers or other civilization entities; also the box
     * inflation in civilizationInSight().
     */
    private static final double CIVILIZATION_SIGHT = 60.0 * 1.04;

    // ---- strafe runs over a crowd ----------------------------------------------
    private static final float MULTI_PASS_CHANCE = 0.33f;
    /** Entities closer than this to one another belong to the same crowd. */
    private static final double CROWD_LINK = 26.0;
    /** How far off a run's centre line an entity may stand and still be in it. */
    private static final double CROWD_LANE = 15.0;
    /**
     * Longest stretch a crowd run may cover, and also the horizontal reach around the target when
     * gathering its crowd.
     */
    private static final double MAX_RUN = 100.0;

    /**
     * Sideways distance from the run line at which the dragon swings round before a crowd run; it
     * is also the smallest raid orbit radius.
     */
    private static final double RETURN_OFF = 57.2;
    /**
     * Distance before the line's start that ends the swing-out phase, once reached while heading
     * back against the run direction.
     */
    private static final double RUN_OUT = 71.5;

    // ---- hunger ----------------------------------------------------------------
    static final float HUNGRY = 0.60f;
    static final float FED = 0.25f;
    private static final double LAND_RANGE = 90.0;

    // ============================== state =======================================
    private Plan plan = Plan.WANDER;
    /**
     * start() sets this to 0 and tick() adds one before dispatching, so the first tick of every
     * plan sees t == 1, which the setup code in many plans relies on.
     */
    private int t;                  // ticks in the current plan
    /**
     * Step within the current plan; each plan method gives its own meaning to 0, 1, 2 and so on,
     * and start() resets it to 0.
     */
    private int phase;
    private int mark;               // tick a phase began
    /**
     * In the dive it instead records the dive tick at which the grab animation began, and in dig()
     * the number of claw strikes.
     */
    private int count;              // per-plan counter: fireballs in a volley, loops, strikes
    /**
     * Shared location slot whose meaning depends on the plan: the scream or hover spot, the start
     * of a strafe line, the landing spot, or the goal after pulling up from a dive.
     */
    private Vec3 point = Vec3.ZERO;
    /**
     * Shared vector slot: the run direction in STRAFE, the outward facing in PERCHED, and in LAND
     * the descending hover target rather than a direction.
     */
    private Vec3 dir = Vec3.ZERO;
    /**
     * Bearing of the breath around the target in firestorm(); it starts from the dragon's facing
     * and turns while the breath lasts.
     */
    private float orbitAngle;
    /**
     * Either +1 or -1; orbit() leads the current bearing by 28 degrees in this direction, so it
     * sets which way the dragon circles. Only loop() changes it.
     */
    private int orbitSign = 1;
    /**
     * Rolled in start() for WANDER, CIRCLE, PERCHED and RESTING; circle(), perched() and resting()
     * compare t against it.
     */
    private int planLength;

    /**
     * Game time at which each plan comes off cooldown; a missing entry counts as 0, so a plan
     * never put on cooldown is always ready.
     */
    private final Map<Plan, Long> readyAt = new EnumMap<>(Plan.class);
    /**
     * Same rule for ground moves; both stomps are checked and cooled down under the STOMP_RIGHT
     * key, so STOMP_LEFT never gets an entry.
     */
    private final Map<Move, Long> moveReadyAt = new EnumMap<>(Move.class);

    // targeting
    private boolean prey;
    /**
     * Rough ticks the current target has been out of sight, advanced in steps of 10 by
     * updateTarget() and reset by a sighting or setTarget(); hiding(), fireballs() and
     * chooseAirPlan() react once it reaches 100.
     */
    private int unseen;
    /**
     * Game time of the last hostile engagement; the start value keeps isFighting() false for a
     * fresh brain.
     */
    private long lastFight = -10000;
    /**
     * Whether this fight has had its opening scream or roar; setTarget() clears it for a new foe
     * after 1200 quiet ticks, and the end of a raid clears it too.
     */
    private boolean screamed;
    /** After a catch: toss and bite it rather than drop it. */
    private boolean eatAfterCatch;

    // ground moves
    private Move move = Move.NONE;
    /**
     * Ticks into the current move; tickMove() compares it with each move's fixed timeline.
     */
    private int moveT;
    /**
     * Idle ticks before ground() may choose another move; start(GROUND) sets 10, and each finished
     * move sets 8, or 3 when enraged.
     */
    private int pause;
    /**
     * Ticks spent in GROUND, checked against the stay limit and against the 60 ticks it waits with
     * no foe before wandering.
     */
    private int groundT;
    /**
     * Consecutive ground() decisions with the target more than about 40 blocks away; past 40 it
     * takes off.
     */
    private int farT;
    /**
     * Damage taken in GROUND mode since the GROUND plan began; over 75 makes ground() take off.
     */
    private float hurtOnGround;
    /**
     * Flipped after each claw so plain melee alternates right and left claws.
     */
    private boolean nextClawLeft;
    /**
     * Entities already struck by the current tail swipe; startMove() clears it so each swipe hits
     * an entity at most once.
     */
    private final Set<Entity> hitThisMove = new HashSet<>();

    // the village being raided, and when it next raises the alarm
    private int raidRadius = 30;
    /**
     * Ticks until the next village alarm; startRaid() sets 0, so the first alarm fires on the
     * first raid tick after arrival.
     */
    private int alarmIn;

    /**
     * Non-null exactly while a raid is under way; isRaiding() reads it, and fight plans return to
     * RAID rather than WANDER while it is set.
     */
    @Nullable private Vec3 raidCenter;
    /**
     * Zero while still flying in; once within 58.5 blocks of the centre it becomes the game time
     * at which the raid ends.
     */
    private long raidUntil;
    /**
     * Game time a raid last started, read and restored through lastRaid() and setLastRaid().
     */
    private long lastRaid = -12000;
    /** A fixed point to strafe or shell when there is no target, such as a raid's roof. */
    @Nullable private Vec3 aim;
    /** What to do once the take-off or landing finishes. */
    @Nullable private Plan then;
    /** Land on this exact column, not on whatever spot is found near it. */
    private boolean exactLanding;
    /** When the landing ends, settle down rather than stand up to fight. */
    private boolean softLanding;
    /** Bringing caught prey home to eat. */
    private boolean takeHome;

    // ---- strafe runs over a crowd -------------------------------------------
    private int passes;
    /**
     * Tick at which the current pass began; phases 0 and 1 of strafe() time out relative to it
     * rather than to t.
     */
    private int passStart;
    /** The entities lined up for the current run. */
    private final List<LivingEntity> crowd = new ArrayList<>();
    /**
     * Distance along the run from its first to its last crowd member; 0 when there is no crowd
     * run.
     */
    private double runLength;
    /** Sideways offset of the breath from the run's centre line. */
    private double sway;
    /**
     * Times the approach has gone round again after reaching the line's start off the line; one
     * retry is allowed before the crowd run is abandoned.
     */
    private int lineTries;
    /**
     * Side of the line, -1 or +1, on which the dragon swings out; 0 means choose afresh from
     * offLine().
     */
    private int lineSide;
    /**
     * Game time a daytime nap ends; sleep() will not wake before it, and wake() clears it.
     */
    private long napUntil;

    // ---- flight routes around home ---------------------------------------------
    private final List<Vec3> route = new ArrayList<>();
    /**
     * Bearing from home on the previous loop() tick, used to add up the turning.
     */
    private float lastAngle;
    /**
     * Degrees of bearing travelled around home during the current loop.
     */
    private float looped;

    // ---- eating -------------------------------------------------------------
    private ItemStack meal = ItemStack.EMPTY;
    /**
     * Bones still to drop at the end of eat(); set to 0 once they are dropped.
     */
    private int bones;

    DragonBrain(FireDragonEntity dragon) {
        this.dragon = dragon;
        this.random = dragon.getRandom();
    }

    /**
     * Hunting prey does not count as fighting; only a non-prey target, or a fight within the last
     * 200 ticks, does.
     */
    boolean isFighting() {
        return (!prey && dragon.getTarget() != null)
                || dragon.level().getGameTime() - lastFight < 200;
    }

    // Something attacked it: take the attacker as the target if it has no better one.
    void onHurt(@Nullable Entity attacker, float amount) {
        // Only damage taken in GROUND mode counts toward the limit that makes ground() take off.
        if (dragon.getMode() == FireDragonEntity.Mode.GROUND) {
            hurtOnGround += amount;
        }
        // The entity being carried is never taken as the attacker to fight.
        if (attacker instanceof LivingEntity living && valid(living) && living != dragon.held()) {
            lastFight = dragon.level().getGameTime();
            // An attacker replaces only an empty or prey target, so a hunt is dropped for the
            // attacker but an existing fight keeps its foe.
            if (target() == null || prey) {
                setTarget(living, false);
                // Only idle plans turn into a fight here; an attack already under way keeps
                // running and picks up the new target through target().
                if (peaceful() && dragon.held() == null) {
                    engage();
                }
            }
        }
        // being hit wakes it where it lies
        if (plan == Plan.SLEEP) start(Plan.WAKE);
    }

    /**
     * Lowers hunger by the eaten entity's meal size; called at the swallow in eat() or at the
     * mouth catch of prey in tossAndBite().
     */
    private void feed(LivingEntity meal) {
        dragon.setHunger(dragon.getHunger() - FireDragonEntity.mealSize(meal));
    }

    /**
     * Resetting raidUntil to 0 sends raid() back into its fly-in phase. A grounded dragon takes
     * off first, and with no foe takeoff() then starts RAID because isRaiding() is true.
     */
    void startRaid(Vec3 center, int radius) {
        raidCenter = center;
        raidRadius = radius;
        alarmIn = 0;
        raidUntil = 0;
        lastRaid = dragon.level().getGameTime();
        if (!dragon.isAirborne()) start(Plan.TAKEOFF);
        else start(Plan.RAID);
    }

    boolean isRaiding() { return raidCenter != null; }
    long lastRaid() { return lastRaid; }
    void setLastRaid(long lastRaid) { this.lastRaid = lastRaid; }

    /** Put it on a target and abandon the current plan. */
    void forceTarget(LivingEntity target, boolean asPrey) {
        setTarget(target, asPrey);
        screamed = true;
        if (dragon.isAirborne()) start(asPrey ? Plan.DIVE : Plan.CIRCLE);
        else if (!asPrey) start(Plan.GROUND);
    }

    /** Forces a behaviour, plan or move by name; false if nothing matched. */
    boolean force(String name) {
        // A raid needs a village meeting point within range of home; its radius comes from
        // DragonAttacks on a server level and is otherwise 30.
        if (name.equals("raid")) {
            Vec3 village = findVillage(false);
            if (village == null) return false;
            startRaid(village, dragon.level() instanceof ServerLevel level
                    ? DragonAttacks.radius(level, BlockPos.containing(village)) : 30);
            return true;
        }
        if (name.equals("fly")) {
            dragon.setMode(FireDragonEntity.Mode.FLYING);
            start(target() != null ? Plan.CIRCLE : Plan.WANDER);
            return true;
        }
        if (name.equals("hungry")) { dragon.setHunger(0.9f); return true; }
        if (name.equals("fed")) { dragon.setHunger(0.10f); return true; }
        if (name.equals("slumber")) {
            // 72000 ticks is three days at the 24000 ticks per day that describe() uses; an
            // airborne dragon wanders, and wander() then takes it home to sleep.
            dragon.setSlumberUntil(dragon.level().getGameTime() + 72000);
            start(dragon.isAirborne() ? Plan.WANDER : Plan.SLEEP);
            return true;
        }
        if (name.equals("perched")) {
            BlockPos perch = dragon.perch();
            // Without a perch it rests where it is instead.
            if (perch == null) { start(Plan.RESTING); return true; }
            dragon.moveTo(perch.getX() + 0.5, perch.getY() + 1, perch.getZ() + 0.5,
                    dragon.getYRot(), 0);
            dragon.setMode(FireDragonEntity.Mode.GROUND);
            start(Plan.PERCHED);
            return true;
        }
        if (name.equals("resting")) {
            dragon.setMode(FireDragonEntity.Mode.GROUND);
            start(Plan.RESTING);
            return true;
        }
        // Plan names match case-insensitively. Plans that can begin on the ground, and any plan
        // while airborne, start at once with their cooldown cleared; the rest are queued in then
        // behind a take-off.
        for (Plan p : Plan.values()) if (p.name().equalsIgnoreCase(name)) {
            if (p == Plan.GROUND || p == Plan.SLEEP || p == Plan.WAKE
                    || dragon.isAirborne()
                    || p == Plan.TAKEOFF || p == Plan.REST || p == Plan.RESTING
                    || p == Plan.PERCHED || p == Plan.EAT) {
                readyAt.remove(p);
                start(p);
            } else {
                // an air plan forced on the ground takes off first
                then = p;
                start(Plan.TAKEOFF);
            }
            return true;
        }
        // Moves can be forced only in GROUND mode; otherwise this loop finds no match that returns
        // and force() ends with false.
        for (Move m : Move.values()) if (m.name().equalsIgnoreCase(name)) {
            if (dragon.getMode() == FireDragonEntity.Mode.GROUND) {
                if (plan != Plan.GROUND) start(Plan.GROUND);
                startMove(m);
                return true;
            }
        }
        return false;
    }

    /**
     * One-line status for debugging; the long-sleep remainder is the slumber deadline minus now,
     * divided by 24000 ticks per day.
     */
    String describe() {
        return plan + "#" + phase + " t=" + t
                + (plan == Plan.GROUND ? "/" + move : "")
                + " mode=" + dragon.getMode()
                + " target=" + (dragon.getTarget() == null ? "-" : dragon.getTarget().getName().getString())
                + (prey ? " (prey)" : "")
                + " hunger=" + String.format("%.2f", dragon.getHunger())
                + (plan == Plan.STRAFE && !crowd.isEmpty()
                    ? " crowd run of " + crowd.size() + " over "
                        + String.format("%.0f", runLength) + " blocks" : "")
                + (dragon.isSlumbering()
                    ? " long sleep for " + String.format("%.1f",
                        (dragon.getSlumberUntil() - dragon.level().getGameTime()) / 24000.0)
                        + " days" : "");
    }

    // ============================== the tick ====================================
    void tick() {
        t++;
        // Target refresh every tenth tick; the 10-tick step in unseen depends on this interval.
        if (dragon.tickCount % 10 == 0) updateTarget();

        // enrage at half
        if (!dragon.isEnraged() && dragon.getHealth() <= dragon.getMaxHealth() / 2) {
            // Enraging waits until the plan may be broken off. In GROUND mode it happens at once
            // with a roar move; airborne it runs through the ENRAGE plan, which sets the flag at
            // its tick 16.
            if (canInterrupt()) {
                if (dragon.getMode() == FireDragonEntity.Mode.GROUND) {
                    dragon.setEnraged(true);
                    enrageEffects();
                    startMove(Move.ROAR);
                } else if (dragon.isAirborne()) {
                    start(Plan.ENRAGE);
                }
            }
        }

        // only carrying, or bringing prey home, keeps hold of something
        LivingEntity held = dragon.held();
        // Only prey being brought home stays held through landing and eating.
        boolean bringing = takeHome && (plan == Plan.LAND || plan == Plan.EAT);
        // Anything else still held is let go with the dragon's current velocity, so a broken-off
        // carry drops its catch.
        if (held != null && plan != Plan.CARRY && !bringing) dragon.release(dragon.getDeltaMovement());

        // mid landing: movement is the animation's, not the plan's
        if (dragon.getMode() == FireDragonEntity.Mode.LANDING && plan != Plan.GROUND && plan != Plan.LAND) {
            t = 0;
            dragon.standFacing(null, 0);
            if (dragon.modeTicks() >= FireDragonEntity.LAND_TICKS) dragon.setMode(FireDragonEntity.Mode.GROUND);
            return;
        }

        switch (plan) {
            case WANDER -> wander();
            case SCREAM -> scream();
            case CIRCLE -> circle();
            case STRAFE -> strafe();
            case FIREBALLS -> fireballs();
            case DIVE -> dive();
            case CARRY -> carry();
            case INFERNO -> inferno();
            case HOVER_BREATH -> hoverBreath();
            case FIRESTORM -> firestorm();
            case LAND -> land();
            case GROUND -> ground();
            case TAKEOFF -> takeoff();
            case ENRAGE -> enrage();
            case SLEEP -> sleep();
            case WAKE -> wake();
            case RAID -> raid();
            case PERCH -> perch();
            case PERCHED -> perched();
            case REST -> rest();
            case RESTING -> resting();
            case LOOP -> loop();
            case PATROL -> patrol();
            case HUNT -> hunt();
            case EAT -> eat();
            case SUPERNOVA -> supernova();
            case DIG -> dig();
        }
    }

    /** Plans that must run to completion. */
    private boolean canInterrupt() {
        // Only tick()'s enrage check asks this, so these plans are never cut short by enraging.
        return switch (plan) {
            case SCREAM, CARRY, LAND, TAKEOFF, ENRAGE, SLEEP, WAKE, EAT -> false;
            // on the ground only between moves
            case GROUND -> move == Move.NONE && dragon.getMode() == FireDragonEntity.Mode.GROUND;
            default -> true;
        };
    }

    /**
     * Every plan change goes through here: it stops the breath, clears aim, then, the landing
     * flags and takeHome unless the next plan uses them, and zeroes t, phase, mark and count. Code
     * that sets aim or then must do so before calling start() with a plan that keeps them;
     * landAt() sets its flags after.
     */
    private void start(Plan next) {
        endFire();
        if (next != Plan.STRAFE && next != Plan.FIREBALLS) aim = null;
        if (next != Plan.TAKEOFF && next != Plan.LAND) then = null;
        if (next != Plan.LAND) { exactLanding = false; softLanding = false; }
        if (next != Plan.CARRY && next != Plan.LAND && next != Plan.EAT && next != Plan.DIVE && next != Plan.CIRCLE) takeHome = false;
        plan = next;
        t = 0;
        phase = 0;
        mark = 0;
        count = 0;
        switch (next) {
            // WANDER gets 600 to 1199 ticks.
            case WANDER -> planLength = 600 + random.nextInt(600);
            // CIRCLE lasts 30 to 79 ticks, or 30 to 54 when enraged, before circle() picks an
            // attack.
            case CIRCLE -> planLength = 30 + random.nextInt(dragon.isEnraged() ? 25 : 50);
            // A fresh ground stay starts with a 10-tick pause before the first move.
            case GROUND -> { groundT = 0; farT = 0; hurtOnGround = 0; move = Move.NONE; pause = 10; }
            case TAKEOFF -> { dragon.setMode(FireDragonEntity.Mode.TAKEOFF); dragon.setLook(null); }
            // Perching or resting lasts 1200 to 3599 ticks unless night or hunger ends it.
            case PERCHED, RESTING -> planLength = 60 * 20 + random.nextInt(120 * 20);
            // Both build their own routes, so an old route is cleared first.
            case PATROL, HUNT -> route.clear();
            default -> {}
        }
    }

    /**
     * Stops any breath stream and the mouth heat together; start() and the end of every fire
     * attack call it.
     */
    private void endFire() {
        dragon.setBreath(FireDragonEntity.Breath.NONE);
        dragon.setHeat(0);
    }

    /**
     * The deadline is now plus the ticks; enraged, 260 becomes 260 * 2 / 3 = 173 with integer
     * division.
     */
    private void cooldown(Plan p, int ticks) {
        // enraged cooldowns are a third shorter
        readyAt.put(p, dragon.level().getGameTime() + (dragon.isEnraged() ? ticks * 2 / 3 : ticks));
    }

    /**
     * Ready once the game time reaches the stored deadline; a plan never cooled down reads as 0
     * and is ready.
     */
    private boolean ready(Plan p) {
        return dragon.level().getGameTime() >= readyAt.getOrDefault(p, 0L);
    }

    // ============================== targeting ===================================
    @Nullable
    private LivingEntity target() {
        // Callers use this instead of dragon.getTarget() so that a dead, removed, far or
        // creative-mode target reads as none.
        LivingEntity target = dragon.getTarget();
        return target != null && valid(target) ? target : null;
    }

    /**
     * Creative and spectator players are never valid, and anything 190 blocks or more away is
     * dropped.
     */
    private boolean valid(LivingEntity e) {
        if (!e.isAlive() || e.level() != dragon.level() || e == dragon || e.isRemoved()) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return e.distanceToSqr(dragon) < LOSE * LOSE;
    }

    /**
     * Every target change resets unseen so the new target gets the full time before being
     * forgotten.
     */
    private void setTarget(@Nullable LivingEntity target, boolean asPrey) {
        LivingEntity old = dragon.getTarget();
        dragon.setTarget(target);
        prey = target != null && asPrey;
        unseen = 0;
        // Only a new non-prey foe counts as a new fight.
        if (target != null && !asPrey && old != target) {
            long now = dragon.level().getGameTime();
            if (now - lastFight > 1200) screamed = false; // a new fight gets a scream
            lastFight = now;
        }
    }

    /**
     * A kept foe only refreshes lastFight and may turn an idle plan into a fight. With no target,
     * or only prey, it scans players and then civilization, and the nearest found becomes a foe in
     * place of any prey.
     */
    private void updateTarget() {
        LivingEntity target = target();
        if (target != null) {
            // forget a target that stays out of sight; longer when it is in the keep
            if (dragon.canSee(target.getEyePosition())) unseen = 0;
            else unseen += 10;
            // A target inside the keep is forgotten after 2400 ticks out of sight, any other after
            // 600.
            if (unseen > (dragon.inKeep(target.position()) ? 1200 * 2 : FORGET_TICKS)) target = null;
        }
        // A forgotten or invalid target is cleared so getTarget() no longer holds it.
        if (target == null && dragon.getTarget() != null) setTarget(null, false);
        if (target != null && !prey) {
            lastFight = dragon.level().getGameTime();
            if (peaceful() && dragon.held() == null) engage();
            return;
        }
        // Asleep, the scan is short-ranged, needs no line of sight, and skips sneaking players.
        boolean asleep = plan == Plan.SLEEP;
        double range = asleep ? SLEEP_WAKE : SIGHT;
        Player best = null;
        double bestD = range * range;
        for (Player p : dragon.level().players()) {
            if (!valid(p)) continue;
            // sneaking past a sleeper does not wake it
            if (asleep && p.isShiftKeyDown()) continue;
            double d = p.distanceToSqr(dragon);
            if (d < bestD && (asleep || dragon.canSee(p.getEyePosition()))) {
                bestD = d;
                best = p;
            }
        }
        LivingEntity foe = best;
        // Civilization is considered only while awake and only when no player qualifies.
        if (foe == null && !asleep) foe = civilizationInSight();
        if (foe != null) {
            setTarget(foe, false);
            if (asleep) start(Plan.WAKE);
            else if (dragon.held() == null && plan != Plan.TAKEOFF && plan != Plan.LAND) engage();
        }
    }

    /** The nearest villager or other civilization entity in sight, if attacking them is enabled. */
    @Nullable
    private LivingEntity civilizationInSight() {
        // Returns nothing when the config disables it, while carrying, while taking prey home or
        // during a long sleep.
        if (!ServerConfig.DRAGONS_ATTACK_CIVILIZATION.get() || dragon.held() != null
                || takeHome || dragon.isSlumbering()) return null;
        LivingEntity best = null;
        double bestD = CIVILIZATION_SIGHT * CIVILIZATION_SIGHT;
        for (LivingEntity e : dragon.level().getEntitiesOfClass(LivingEntity.class,
                dragon.getBoundingBox().inflate(CIVILIZATION_SIGHT), FireDragonEntity::isCivilization)) {
            double d = e.distanceToSqr(dragon);
            if (d < bestD && valid(e) && dragon.canSee(e.getEyePosition())) { bestD = d; best = e; }
        }
        return best;
    }

    /**
     * Idle plans that a newly noticed foe may interrupt.
     */
    private boolean peaceful() {
        return switch (plan) {
            case WANDER, PERCH, PERCHED, REST, RESTING, LOOP, PATROL, HUNT, EAT -> true;
            default -> false;
        };
    }

    /** Switch into a fighting plan: in the air scream or circle, on the ground stand and fight. */
    private void engage() {
        // Airborne, the first engagement of a fight screams and later ones circle.
        if (dragon.isAirborne()) start(screamed ? Plan.CIRCLE : Plan.SCREAM);
        else if (plan != Plan.GROUND) start(Plan.GROUND);
        // after start(): a ground roar is a move, and moves run only in GROUND
        if (!dragon.isAirborne() && !screamed) { screamed = true; startMove(Move.ROAR); }
    }

    /** What it can pick up and carry. */
    private boolean grabbable(LivingEntity e) {
        // Size, health and not-riding limits decide what can be lifted; players only when the
        // config allows it.
        return e.getBbWidth() <= 3.399999970656171 && e.getBbHeight() <= 5.19999961853028 && !e.isPassenger()
                && e.getMaxHealth() <= 120f
                && (!(e instanceof Player) || ServerConfig.DRAGONS_GRAB_PLAYERS.get());
    }

    /**
     * Tamed horses are left alone.
     */
    private static boolean isPreyAnimal(Entity e) {
        return e instanceof Cow || e instanceof Sheep || e instanceof Pig
                || e instanceof Goat || e instanceof AbstractHorse h && !h.isTamed();
    }

    // ============================== rest + hunting ==============================
    private BlockPos home() {
        // The first call fixes home at the dragon's current block if nothing has set it; later
        // calls return that same position.
        if (dragon.home == null) dragon.home = dragon.blockPosition();
        return dragon.home;
    }

    private boolean night() {
        return !dragon.level().isDay();
    }

    private void wander() {
        // The head is freed from any look target while it decides.
        dragon.setLook(null);
        // at night, or in a long sleep, it goes home to sleep
        if (night() || dragon.isSlumbering()) {
            homeToSleep();
        } else chooseActivity();
    }

    /** Fly back home, land there and go to sleep. */
    private void homeToSleep() {
        // On the ground within 16 blocks of home it sleeps; farther away it takes off with WANDER
        // queued, which comes back here airborne.
        BlockPos home = home();
        if (!dragon.isAirborne()) {
            dragon.standFacing(null, 0);
            if (dragon.blockPosition().closerThan(home, 16)) start(Plan.SLEEP);
            else { then = Plan.WANDER; start(Plan.TAKEOFF); }
            return;
        }
        if (dragon.getMode() != FireDragonEntity.Mode.FLYING) dragon.setMode(FireDragonEntity.Mode.FLYING);
        Vec3 bed = groundAt(home);
        // The landing starts earlier the faster it flies: at 2 blocks per tick it begins within
        // 43.2 blocks of the bed.
        if (flatDistance(bed) < 31.200000000000003 + speed() * 6) landAt(bed, Plan.SLEEP);
        else dragon.flyToward(bed.add(0, 23.400000000000002, 0), 0.9, 4f, 10);
    }

    /** Hungry enough, hunt; otherwise perch, rest, loop or patrol at random. */
    private void chooseActivity() {
        // A hungry dragon hunts if the hunt is off cooldown. Otherwise the roll gives PERCH 38%
        // when it has a perch, REST the rest of the first 65%, LOOP 18% and PATROL 17%.
        if (dragon.getHunger() >= HUNGRY && ready(Plan.HUNT)) { start(Plan.HUNT); return; }
        float r = random.nextFloat();
        start(r < 0.38f && dragon.perch() != null ? Plan.PERCH
                : r < 0.65f ? Plan.REST
                : r < 0.83f ? Plan.LOOP : Plan.PATROL);
    }

    /** True if airborne; otherwise takes off first and queues the plan behind it. */
    private boolean airborneFor(Plan next) {
        // A hovering or diving dragon is switched back to plain flight before an idle flight plan
        // runs.
        if (dragon.isAirborne()) {
            if (dragon.getMode() != FireDragonEntity.Mode.FLYING) dragon.setMode(FireDragonEntity.Mode.FLYING);
            return true;
        }
        then = next;
        start(Plan.TAKEOFF);
        return false;
    }

    /**
     * The exact and soft flags make land() skip its spot search, sink straight onto the spot and
     * then start after instead of fighting; start(LAND) keeps then and the flags, so setting them
     * after it is enough.
     */
    private void landAt(Vec3 spot, Plan after) {
        point = spot;
        start(Plan.LAND);
        exactLanding = true;
        softLanding = true;
        then = after;
    }

    /** The top of the column at this position. */
    private Vec3 groundAt(BlockPos pos) {
        // Bottom centre of the highest motion-blocking block that is not leaves.
        return Vec3.atBottomCenterOf(dragon.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos));
    }

    /**
     * Horizontal distance only, so height above a spot does not delay arrival checks.
     */
    private double flatDistance(Vec3 to) {
        double dx = dragon.getX() - to.x, dz = dragon.getZ() - to.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Current speed in blocks per tick, used to start landings earlier at speed.
     */
    private double speed() {
        return dragon.getDeltaMovement().length();
    }

    @Nullable
    private LivingEntity findPrey(double range) {
        // The box reaches 64 blocks up and down so prey far below a flying dragon is still found;
        // the nearest match wins.
        return dragon.level().getEntitiesOfClass(LivingEntity.class,
                        dragon.getBoundingBox().inflate(range, 64, range),
                        // a full-grown farm animal it can carry
                        e -> isPreyAnimal(e) && e.isAlive() && e instanceof Animal a
                                && !a.isBaby() && grabbable(e))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(dragon)))
                .orElse(null);
    }

    /**
     * takeHome makes carry() fly the catch home to eat instead of dropping or tossing it;
     * start(DIVE) leaves it set.
     */
    private void huntDown(LivingEntity animal) {
        setTarget(animal, true);
        start(Plan.DIVE);
        takeHome = true;
    }

    private void perch() {
        // With no perch it rests instead; airborneFor() queues PERCH behind a take-off when
        // grounded.
        BlockPos perch = dragon.perch();
        if (perch == null) { start(Plan.REST); return; }
        if (airborneFor(Plan.PERCH)) landAt(Vec3.atBottomCenterOf(perch.above()), Plan.PERCHED);
    }

    private void perched() {
        // The outward direction is chosen once, on the first tick.
        if (t == 1) {
            // face outward, away from home
            Vec3 out = dragon.position().subtract(Vec3.atCenterOf(home()));
            out = new Vec3(out.x, 0, out.z);
            // Within a block of home's centre there is no outward direction, so a random heading
            // is used.
            dir = out.lengthSqr() < 1 ? Vec3.directionFromRotation(0, random.nextFloat() * 360) : out.normalize();
        }
        dragon.standFacing(dragon.position().add(dir.scale(10)), 2f);
        dragon.setLook(null);
        // an occasional roar from the perch
        if (t % 500 == 250 && random.nextFloat() < 0.6f) {
            dragon.playAttack("attack.scream");
            dragon.playSound(ModSounds.DRAGON_ROAR.get(), 6f, 0.85f + random.nextFloat() * 0.1f);
        }
        // Night, hunger with the hunt ready, or the end of the perch time send it back to WANDER
        // to choose again.
        if (night() || (dragon.getHunger() >= HUNGRY && ready(Plan.HUNT)) || t > planLength) start(Plan.WANDER);
    }

    private void rest() {
        Vec3 bed = groundAt(home());
        if (!dragon.isAirborne()) {
            // On the ground within 16 blocks of home it rests in place; farther away it takes off
            // with REST queued.
            if (flatDistance(bed) < 15.999999413123497) start(Plan.RESTING);
            else { then = Plan.REST; start(Plan.TAKEOFF); }
            return;
        }
        if (dragon.getMode() != FireDragonEntity.Mode.FLYING) dragon.setMode(FireDragonEntity.Mode.FLYING);
        // As in homeToSleep(), the landing begins earlier the faster it is flying.
        if (flatDistance(bed) < 20.8 + speed() * 6) landAt(bed, Plan.RESTING);
        else dragon.flyToward(bed.add(0, 20.8, 0), 0.85, 4f, 10);
    }

    private void resting() {
        dragon.standFacing(null, 0);
        dragon.setLook(null);
        // now and then a short nap
        if (t > 200 && random.nextInt(900) == 0) {
            // A nap of 600 to 2399 ticks; sleep() will not wake before napUntil even in daylight.
            napUntil = dragon.level().getGameTime() + 600 + random.nextInt(1800);
            start(Plan.SLEEP);
            return;
        }
        if (night() || (dragon.getHunger() >= HUNGRY && ready(Plan.HUNT)) || t > planLength) start(Plan.WANDER);
    }

    private void loop() {
        if (!airborneFor(Plan.LOOP)) return;
        Vec3 c = Vec3.atCenterOf(home());
        Vec3 away = dragon.position().subtract(c);
        float angle = (float) (Mth.atan2(away.z, away.x) * Mth.RAD_TO_DEG);
        // On the first tick it picks one or two laps and a direction, and starts the count from
        // zero.
        if (t == 1) {
            count = 1 + random.nextInt(2);
            orbitSign = random.nextBoolean() ? 1 : -1;
            looped = 0;
        } else looped += Math.abs(Mth.wrapDegrees(angle - lastAngle));
        lastAngle = angle;
        orbit(c, 44.2, 23.400000000000002, 0.8);
        opportunity();
        // One lap ends at 360 degrees, two at 720, or the loop ends after 900 ticks either way.
        if (looped >= 360 * count || t > 900) start(Plan.WANDER);
    }

    private void patrol() {
        if (!airborneFor(Plan.PATROL)) return;
        // The route is built only on the first tick, so when followRoute() empties it the patrol
        // ends: 3 to 5 waypoints 13 to 46 blocks above ground, then home.
        if (route.isEmpty() && t <= 1) newRoute(3 + random.nextInt(3), 13, 46);
        if (followRoute(0.85) || t > 3000) start(Plan.WANDER);
        else opportunity();
    }

    /** Waypoints around home at random angles and heights, ending back over home. */
    private void newRoute(int n, int low, int high) {
        // Waypoints lie 52 to 90 blocks from home at random bearings; each y is a height above
        // ground from low to high inclusive, and the last is 26 above the ground over home.
        route.clear();
        Vec3 home = Vec3.atCenterOf(home());
        for (int i = 0; i < n; i++) {
            float a = random.nextFloat() * 360;
            double r = 52.0 + random.nextDouble() * 38.0;
            route.add(new Vec3(home.x + Math.cos(a * Mth.DEG_TO_RAD) * r,
                    low + random.nextInt(high - low + 1),
                    home.z + Math.sin(a * Mth.DEG_TO_RAD) * r));
        }
        route.add(new Vec3(home.x, 26.0, home.z));
    }

    /** Fly the waypoints (y is height above ground); true when the list runs out. */
    private boolean followRoute(double speed) {
        // An empty route counts as finished.
        if (route.isEmpty()) return true;
        Vec3 wp = route.get(0);
        double y = dragon.groundHeight(wp.x, wp.z) + wp.y;
        dragon.flyToward(new Vec3(wp.x, y, wp.z), speed, 3.5f, 8);
        // A waypoint counts as reached within 18.2 blocks horizontally, whatever the height
        // difference.
        if (flatDistance(wp) < 18.2) route.remove(0);
        return route.isEmpty();
    }

    /** Something catchable found along the way turns a cruise into a hunt. */
    private void opportunity() {
        // Checked every 40 ticks and only at hunger 0.4 or more; prey within 62.4 blocks turns the
        // cruise into a dive.
        if (t % 40 != 0 || dragon.getHunger() < 0.4f) return;
        LivingEntity animal = findPrey(60 * 1.04);
        if (animal != null) huntDown(animal);
    }

    private void hunt() {
        if (!airborneFor(Plan.HUNT)) return;
        // Scans for prey within 83.2 blocks every 20 ticks.
        if (t % 20 == 0) {
            LivingEntity animal = findPrey(80 * 1.04);
            if (animal != null) { huntDown(animal); return; }
        }
        // search by flying routes around home
        if (route.isEmpty()) newRoute(3, 23, 39);
        followRoute(0.9);
        // After 2400 ticks without a find the hunt cools down for 1200 ticks.
        if (t > 2400) { cooldown(Plan.HUNT, 1200); start(Plan.WANDER); }
    }

    /** Eat what it holds: swallow, chew twice, burp, and drop bones. */
    private void eat() {
        LivingEntity held = dragon.held();
        int d = FireDragonEntity.ANIM_DELAY;
        // Setup on the first tick: with nothing held there is nothing to eat and it wanders off.
        if (t == 1) {
            if (held == null) { start(Plan.WANDER); return; }
            dragon.setEating(true);
            dragon.playAttack("misc.eat");
            meal = FireDragonEntity.mealOf(held);
            // bigger carcasses leave more bones
            bones = held instanceof Cow || held instanceof AbstractHorse ? 2 : 1;
        }
        dragon.standFacing(null, 0);
        dragon.setLook(null);
        Vec3 at = dragon.eatPos().add(0, 0.5, 0);
        // Timeline after the animation delay d: swallow at 18, chews at 44 and 69, burp at 80, and
        // the meal ends at plan tick 100.
        if (t == 18 + d && held != null) {
            feed(held);
            dragon.devour(held);
        }
        else if (t == 44 + d || t == 69 + d) dragon.chew(at, meal);
        else if (t == 80 + d) dragon.playSound(SoundEvents.PLAYER_BURP, 3f, 0.4f);
        if (t >= 100) {
            dragon.setEating(false);
            // Bones drop once, 1 or 2 plus 0 or 1 more, at the eating position.
            if (dragon.level() instanceof ServerLevel level && bones > 0) {
                level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z,
                        new ItemStack(Items.BONE, bones + random.nextInt(2))));
                bones = 0;
            }
            // Clearing takeHome ends the rule in tick() that let the prey stay held.
            takeHome = false;
            start(Plan.WANDER);
        }
    }

    /** The nearest village meeting point in raid range of home, or null.
     *  {@code withPlayer} requires a player near it. */
    @Nullable
    Vec3 findVillage(boolean withPlayer) {
        // Works only on the server level and returns the bottom centre of the meeting point's
        // block.
        if (!(dragon.level() instanceof ServerLevel level)) return null;
        BlockPos from = home();
        return level.getPoiManager().findAllClosestFirstWithType(type -> type.is(PoiTypes.MEETING),
                        pos -> !withPlayer || level.getNearestPlayer(pos.getX() + 0.5, pos.getY(),
                                pos.getZ() + 0.5, 96, false) != null, from, RAID_RANGE,
                        PoiManager.Occupancy.ANY)
                .findFirst()
                .map(pair -> Vec3.atBottomCenterOf(pair.getSecond()))
                .orElse(null);
    }

    /** Fly to the village, then circle it, snatching victims and burning roofs
     *  until time runs out or it is badly hurt. */
    private void raid() {
        // A missing centre means the raid has been cleared, so it wanders.
        Vec3 c = raidCenter;
        if (c == null) { start(Plan.WANDER); return; }
        if (dragon.getMode() != FireDragonEntity.Mode.FLYING) dragon.setMode(FireDragonEntity.Mode.FLYING);
        long now = dragon.level().getGameTime();
        double flat = Math.sqrt(Math.pow(dragon.getX() - c.x, 2) + Math.pow(dragon.getZ() - c.z, 2));
        aim = null;
        // Fly-in phase: head for 39 blocks above the centre, looking at it.
        if (raidUntil == 0) {
            dragon.flyToward(c.add(0, 39.0, 0), 1.0, 4f, 12);
            dragon.setLook(c);
            // one scream on the approach
            if (flat < 117.0 && !screamed) {
                screamed = true;
                dragon.roar(false);
                dragon.playAttack("attack.scream");
            }
            // Within 58.5 blocks the raid timer starts, lasting 2400 to 4799 ticks.
            if (flat < 58.5) raidUntil = now + 2400 + random.nextInt(2400);
            return;
        }
        // keep the village alarmed while the raid lasts
        if (--alarmIn <= 0 && dragon.level() instanceof ServerLevel level) {
            alarmIn = 200;
            DragonAttacks.alarm(level, BlockPos.containing(c), 64, true);
        }
        // Below 35% health the raid ends early.
        boolean hurt = dragon.getHealth() < dragon.getMaxHealth() * 0.35f;
        if (now <= raidUntil && !hurt) {
            LivingEntity foe = target();
            // A real foe turns the raid into air combat; the fight plans return to RAID when the
            // foe is gone, because raidCenter is still set.
            if (foe != null && !prey) { chooseAirPlan(); return; }
            // With raidRadius 30 the orbit radius is max(57.2, 48.2) = 57.2; with 50 it is 68.2.
            orbit(c, Math.max(RETURN_OFF, raidRadius + 18.2), 26.0, 0.95);
            dragon.setLook(c);
            // A new threshold of 30 to 59 is drawn each tick, so the next strike comes at a random
            // time in that window after RAID starts.
            if (t < 30 + random.nextInt(30)) return;
            // Below 0.30 it tries to snatch a victim; otherwise, or if none is found, it burns a
            // roof, by strafe when the roll is below 0.70 and by fireballs above.
            float roll = random.nextFloat();
            if (roll < 0.30f) {
                LivingEntity victim = raidVictim(c);
                if (victim != null) { setTarget(victim, true); start(Plan.DIVE); return; }
            }
            Vec3 roof = roof(c);
            // No flammable roof found: t is reset so the wait starts over.
            if (roof == null) { t = 0; return; }
            aim = roof;
            start(roll < 0.70f ? Plan.STRAFE : Plan.FIREBALLS);
            return;
        }
        // Ending clears the raid and the fight state before reporting the result to the dragon.
        raidCenter = null;
        screamed = false;
        setTarget(null, false);
        start(Plan.WANDER);
        dragon.raidOver(c, hurt);
    }

    /** A random grown animal, or sometimes a villager, in the village. */
    @Nullable
    private LivingEntity raidVictim(Vec3 c) {
        // The box reaches 10 blocks beyond the raid radius and 24 up and down; each villager
        // passes the filter at 50% per call, so the pool differs from call to call.
        double r = raidRadius + 10;
        List<LivingEntity> found = dragon.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r, 24, r),
                e -> e.isAlive() && grabbable(e) && (isPreyAnimal(e) && e instanceof Animal a && !a.isBaby()
                        || e instanceof AbstractVillager && random.nextFloat() < 0.5f));
        return found.isEmpty() ? null : found.get(random.nextInt(found.size()));
    }

    /** A flammable top block in the village, above its centre. */
    @Nullable
    private Vec3 roof(Vec3 c) {
        // Up to 24 random columns in the square of side 2 * raidRadius + 1 around the centre.
        for (int i = 0; i < 24; i++) {
            int x = Mth.floor(c.x) + random.nextInt(raidRadius * 2 + 1) - raidRadius;
            int z = Mth.floor(c.z) + random.nextInt(raidRadius * 2 + 1) - raidRadius;
            BlockPos top = dragon.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z)).below();
            BlockState state = dragon.level().getBlockState(top);
            // Only blocks that lava can ignite and that stand more than 2 blocks above the
            // centre's height qualify, so ground-level blocks by the meeting point are skipped.
            if (state.ignitedByLava() && top.getY() > c.y + 2) return Vec3.atCenterOf(top);
        }
        return null;
    }

    // ============================ sky behaviour =================================
    private void scream() {
        // The scream faces the target when there is one, and just hovers otherwise.
        LivingEntity target = target();
        Vec3 face = target != null ? target.position() : null;
        if (t == 1) {
            dragon.setMode(FireDragonEntity.Mode.HOVER);
            // It hovers at the point six ticks ahead of its current velocity and 2 blocks up, so
            // it stops near where its momentum carries it.
            point = dragon.position().add(dragon.getDeltaMovement().scale(6)).add(0, 2, 0);
            dragon.playAttack("attack.scream");
            screamed = true;
        }
        dragon.hoverAt(point, face);
        dragon.setLook(target != null ? target.getEyePosition() : null);
        // Roar at tick 16; at tick 44 it returns to flight and picks an attack.
        if (t == 16) dragon.roar(false);
        if (t >= 44) {
            dragon.setMode(FireDragonEntity.Mode.FLYING);
            chooseAirPlan();
        }
    }

    /**
     * Soul-fire particles and a low blaze sound, sent from the server level only.
     */
    private void enrageEffects() {
        if (dragon.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, dragon.getX(),
                    dragon.getY() + 2.5, dragon.getZ(), 120, 2.5, 1.5, 2.5, 0.08);
            level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 4f, 0.4f);
        }
    }

    /**
     * The same hover-and-roar timeline as scream(), but at tick 16 it sets the enraged flag, and
     * it then always circles.
     */
    private void enrage() {
        LivingEntity target = target();
        if (t == 1) {
            dragon.setMode(FireDragonEntity.Mode.HOVER);
            point = dragon.position().add(0, 3, 0);
            dragon.playAttack("attack.scream");
        }
        dragon.hoverAt(point, target != null ? target.position() : null);
        dragon.setLook(target != null ? target.getEyePosition() : null);
        if (t == 16) {
            dragon.setEnraged(true);
            dragon.roar(true);
            enrageEffects();
        }
        if (t >= 44) {
            dragon.setMode(FireDragonEntity.Mode.FLYING);
            start(Plan.CIRCLE);
        }
    }

    /** Pick the next air attack by weighted chance among those off cooldown. */
    private void chooseAirPlan() {
        // With no target it returns to the raid or wanders.
        LivingEntity target = target();
        if (target == null) {
            start(isRaiding() ? Plan.RAID : Plan.WANDER);
            return;
        }
        // Prey is only ever dived on.
        if (prey) { start(Plan.DIVE); return; }
        // a target hiding in the keep: land and dig for it
        if (hiding(target)) { start(Plan.LAND); return; }
        // out of sight for a while: shell where it was
        if (unseen >= 100 && ready(Plan.FIREBALLS)) { start(Plan.FIREBALLS); return; }
        boolean enraged = dragon.isEnraged();
        // Standing in water counts as on the ground.
        boolean onGround = target.onGround() || target.isInWater();
        boolean npc = !(target instanceof Player);
        List<Plan> options = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        // a crowd on the ground favours a strafing run
        int crowded = onGround ? crowdAround(target).size() : 0;
        // STRAFE weighs 44 against a grounded crowd of three or more, 28 against a smaller
        // grounded group and 12 against an airborne target.
        option(options, weights, Plan.STRAFE, onGround ? crowded >= 3 ? 44 : 28 : 12);
        option(options, weights, Plan.FIREBALLS, 24);
        if (grabbable(target)) option(options, weights, Plan.DIVE, npc ? 26 : enraged ? 24 : 18);
        option(options, weights, Plan.INFERNO, enraged ? 16 : 11);
        option(options, weights, Plan.HOVER_BREATH, 10);
        if (onGround) option(options, weights, Plan.LAND, npc ? 14 : 38);
        if (enraged) {
            option(options, weights, Plan.FIRESTORM, 16);
            option(options, weights, Plan.SUPERNOVA, 16);
        }
        // Weighted pick: with STRAFE 28, FIREBALLS 24, DIVE 18, INFERNO 11, HOVER_BREATH 10 and
        // LAND 38 the total is 129; a roll of 60 goes 32, then 8, then -10 and picks DIVE.
        int total = weights.stream().mapToInt(Integer::intValue).sum();
        // Everything on cooldown means it keeps circling.
        if (total == 0) { start(Plan.CIRCLE); return; }
        int roll = random.nextInt(total);
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) { start(options.get(i)); return; }
        }
    }

    /**
     * Plans on cooldown are left out, so their weight drops out of the total.
     */
    private void option(List<Plan> options, List<Integer> weights, Plan p, int weight) {
        if (ready(p)) { options.add(p); weights.add(weight); }
    }

    private void circle() {
        LivingEntity target = target();
        // Without a target it goes back to the raid or wanders.
        if (target == null) { start(isRaiding() ? Plan.RAID : Plan.WANDER); return; }
        if (dragon.getMode() != FireDragonEntity.Mode.FLYING) dragon.setMode(FireDragonEntity.Mode.FLYING);
        // Circles 52 blocks out and 28.6 above the target until the plan length runs out.
        orbit(target.position(), 52.0, 28.6, 1.0);
        dragon.setLook(target.getEyePosition());
        if (t > planLength) chooseAirPlan();
    }

    /** Fly around {@code c}, always aiming a fixed angle ahead along the circle. */
    private void orbit(Vec3 c, double radius, double height, double speed) {
        // Example: a dragon due east of the centre is at bearing 0, so with orbitSign 1 it aims
        // for bearing 28 on the circle and keeps chasing that moving point.
        Vec3 away = dragon.position().subtract(c);
        float angle = (float) (Mth.atan2(away.z, away.x) * Mth.RAD_TO_DEG) + 28f * orbitSign;
        double x = c.x + Math.cos(angle * Mth.DEG_TO_RAD) * radius;
        double z = c.z + Math.sin(angle * Mth.DEG_TO_RAD) * radius;
        // The aim stays at least 10.4 blocks above the terrain under it; enraged flight is 12%
        // faster.
        double y = Math.max(c.y + height, dragon.groundHeight(x, z) + 10.4);
        dragon.flyToward(new Vec3(x, y, z), speed * (dragon.isEnraged() ? 1.12 : 1.0), 4.5f, 8);
    }

    /** Breath strafing run: fly out, turn in, burn along the target (or along a
     *  lined-up crowd), pull away; sometimes several passes. */
    private void strafe() {
        // Each tick, if the current target is gone or more than 130 blocks away, the target moves
        // to a crowd member.
        keepToTheCrowd(false);
        LivingEntity target = target();
        if (target == null && aim == null) { start(Plan.CIRCLE); return; }
        // Setup on the first tick: three passes at a 33% chance, otherwise one, and the first run
        // is planned.
        if (t <= 1) {
            passes = random.nextFloat() < MULTI_PASS_CHANCE ? 3 : 1;
            passStart = 0;
            planRun(target, null);
            if (dragon.getMode() == FireDragonEntity.Mode.HOVER) dragon.setMode(FireDragonEntity.Mode.FLYING);
        }
        // tp is the target's position or the fixed aim; the method has already returned if both
        // are missing.
        Vec3 tp = target != null ? target.position() : aim;
        Vec3 flat = new Vec3(tp.x - dragon.getX(), 0, tp.z - dragon.getZ());
        double distance = flat.length();
        boolean crowdRun = !crowd.isEmpty();

        switch (phase) {
            case 0 -> { // get clear for the run-in
                if (crowdRun) {
                    // along is negative before the line's start and grows in the run direction.
                    double along = along(point, dir);
                    Vec3 heading = Vec3.directionFromRotation(0, dragon.getYRot());
                    // already well before the start of the line and heading along it
                    if (along < -66.5 && heading.dot(dir) > 0.3) { phase = 1; return; }
                    // swing out to one side of the line and come round behind its start
                    if (lineSide == 0) lineSide = offLine() >= 0 ? 1 : -1;
                    Vec3 side = new Vec3(-dir.z, 0, dir.x);
                    // The goal sits 57.2 blocks off the line and 39 blocks behind the dragon's own
                    // position along it, so the goal keeps receding and the dragon curves round
                    // behind the start.
                    Vec3 back = point.add(side.scale(RETURN_OFF * lineSide)).add(dir.scale(along - 39.0));
                    dragon.flyToward(new Vec3(back.x, dragon.groundHeight(back.x, back.z) + 18.2, back.z), 1.0, 4.5f, 8);
                    // Done once it is 71.5 blocks before the start while flying back against the
                    // run, or after 200 ticks of trying.
                    if ((along < -RUN_OUT && heading.dot(dir) < -0.5) || t - passStart > 200) phase = 1;
                    return;
                }
                // Single target: fly out to a point 83.2 blocks from the target on the dragon's
                // side and 18.2 up, until more than 65 blocks away or 140 ticks pass.
                Vec3 out = flat.lengthSqr() < 1 ? new Vec3(1, 0, 0) : flat.normalize().scale(-1);
                dragon.flyToward(tp.add(out.scale(83.2)).add(0, 18.2, 0), 1.0, 4.5f, 8);
                if (distance > 65 || t - passStart > 140) phase = 1;
            }
            case 1 -> { // line up and come in
                double speed = dragon.getDeltaMovement().length();
                Vec3 heading = Vec3.directionFromRotation(0, dragon.getYRot());
                if (crowdRun) {
                    double along = along(point, dir);
                    // It aims 32.5 blocks ahead of its own place on the line and 14.3 above the
                    // ground, which pulls it onto the line.
                    Vec3 on = point.add(dir.scale(along + 6.5 * 5));
                    dragon.flyToward(new Vec3(on.x, dragon.groundHeight(on.x, on.z) + 14.3, on.z), 1.05, 5f, 4);
                    dragon.setLook(point);
                    // The trigger distance grows with speed: at 1.5 blocks per tick the check
                    // begins 58.6 blocks before the start.
                    if (along >= -(28.6 + speed * 20.0)) {
                        // The burn begins only within 9.1 blocks of the line and with a heading
                        // nearly along it.
                        if (Math.abs(offLine()) < 9.1 && heading.dot(dir) > 0.9) {
                            phase = 2; mark = t; sway = crowdSway(along + 18.2);
                            dragon.playAttack("attack.breath");
                        } else if (along > -15.600000000000001 && lineTries < 1) {
                            // off the line at its start: go round once more
                            lineTries++;
                            lineSide = 0;
                            phase = 0; passStart = t;
                        } else if (along > -15.600000000000001) {
                            // still off the line: give up on the crowd run
                            crowd.clear();
                            runLength = 0;
                        }
                    }
                } else {
                    dragon.flyToward(tp.add(0, 14.3, 0), 1.05, 5f, 4);
                    dragon.setLook(tp);
                    // Within 28.6 plus twenty ticks of travel and facing the target, the line is
                    // fixed at that moment, so the burn follows it even if the target moves.
                    if (distance < 28.6 + speed * 20.0 && heading.dot(flat.normalize()) > 0.80) {
                        phase = 2; mark = t; dir = flat.normalize(); point = tp;
                        dragon.playAttack("attack.breath");
                    }
                }
                // The approach gives up after 360 ticks for a crowd run or 260 for a single
                // target.
                if (t - passStart > (crowdRun ? 360 : 260)) start(Plan.CIRCLE);
            }
            case 2 -> { // burn along the line
                int s = t - mark;
                double run = runLength;
                double along = along(point, dir);
                // A crowd run flies 52 blocks past its own position along the line; a single run
                // heads for a fixed point 78 blocks down the line, both 13 up.
                Vec3 end = crowdRun
                        ? point.add(dir.scale(Math.max(along, 0) + 52.0)).add(0, 13.0, 0)
                        : point.add(dir.scale(78.0)).add(0, 13.0, 0);
                dragon.flyToward(end, crowdRun ? 0.95 : 1.05, 2f, 4);
                // the breath aims a little ahead, but not past the end of the run
                double ahead = Math.min(along + 18.2, run + 20.8);
                Vec3 aim = point.add(dir.scale(ahead));
                if (crowdRun) {
                    // follow where the crowd actually stands across the line
                    sway = Mth.approach((float) sway, (float) crowdSway(ahead), 0.7f);
                    aim = aim.add(new Vec3(-dir.z, 0, dir.x).scale(sway));
                }
                // The aim is dropped to half a block above the ground there.
                aim = new Vec3(aim.x, dragon.groundHeight(aim.x, aim.z) + 0.5, aim.z);
                dragon.setLook(aim);
                // Heat ramps to 0.6 over the first 17 ticks of the burn.
                dragon.setHeat(s < 17 ? (s / 17f) * 0.6f : 0.6f);
                // The stream runs from burn tick 20 to 94, and only until 26 blocks past the run's
                // end.
                boolean burning = s >= 20 && s < 95;
                dragon.setBreath(burning && along < run + 26.0
                        ? FireDragonEntity.Breath.STREAM : FireDragonEntity.Breath.NONE);
                // The burn ends at tick 102, or earlier once 31.2 blocks past the run's end.
                if (s >= 102 || (s >= 20 && along > run + 31.200000000000003)) {
                    endFire();
                    phase = 3; mark = t;
                }
            }
            default -> { // pull away, then go again or finish
                double along = along(point, dir);
                Vec3 away = crowdRun
                        ? point.add(dir.scale(Math.max(along, 0) + 52.0))
                        : point.add(dir.scale(78.0));
                dragon.flyToward(away.add(0, 28.6, 0), 1.0, 3.5f, 8);
                // It pulls away for 30 ticks or, on a crowd run, until 52 blocks past the line's
                // end.
                if (t - mark > 30 || (crowdRun && along > runLength + 52.0)) {
                    // Another pass replans the crowd run in the same direction; a single-target
                    // run passes null and lines up afresh.
                    if (--passes > 0) {
                        phase = 0;
                        passStart = t;
                        planRun(target, crowdRun ? dir : null);
                    } else {
                        // After the last pass the target moves to the nearest crowd member, so the
                        // next attack goes for it.
                        keepToTheCrowd(true);
                        cooldown(Plan.STRAFE, 200);
                        start(Plan.CIRCLE);
                    }
                }
            }
        }
    }

    /** Retarget onto the crowd of the run: the nearest member, players first.
     *  Unless {@code nearest}, a valid target within 130 blocks is kept. */
    private void keepToTheCrowd(boolean nearest) {
        // A crowd member is chosen only when there is a crowd and, unless nearest is set, the
        // current target is gone or beyond 130 blocks.
        if (crowd.isEmpty() || (!nearest && dragon.getTarget() != null
                && valid(dragon.getTarget()) && dragon.getTarget().distanceToSqr(dragon) < 130 * 130)) return;
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : crowd) {
            if (!valid(e)) continue;
            // Subtracting 1e6 from a squared distance puts any valid player ahead of any
            // non-player, since valid() keeps everything within 190 blocks.
            double d = e.distanceToSqr(dragon) - (e instanceof Player ? 1e6 : 0);
            if (d < bestD) { bestD = d; best = e; }
        }
        if (best != null && best != dragon.getTarget()) setTarget(best, false);
    }

    /** How far the dragon is to the side of the run's centre line. */
    private double offLine() {
        // Signed sideways distance along (-dir.z, dir.x), the run direction turned a right angle
        // in the horizontal plane.
        return (dragon.getX() - point.x) * -dir.z + (dragon.getZ() - point.z) * dir.x;
    }

    /** The dragon's position along {@code dir} from {@code from}. */
    private double along(Vec3 from, Vec3 dir) {
        // Signed projection of the dragon's horizontal offset from from onto dir; negative means
        // it has not reached from yet.
        return (dragon.getX() - from.x) * dir.x + (dragon.getZ() - from.z) * dir.z;
    }

    /** The connected group around {@code target}: players (and civilization, if
     *  enabled) linked to one another by at most {@link #CROWD_LINK}. */
    private List<LivingEntity> crowdAround(LivingEntity target) {
        // Flood fill from the target: each member pulls in everything within 26 blocks of it, so a
        // chain at 0, 20 and 40 blocks forms one crowd.
        boolean civilization = ServerConfig.DRAGONS_ATTACK_CIVILIZATION.get();
        List<LivingEntity> left = new ArrayList<>(dragon.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(MAX_RUN, 20.8, MAX_RUN),
                e -> e != target && e != dragon.held() && (e instanceof Player
                        || (civilization && FireDragonEntity.isCivilization(e)))));
        // The box is square; this makes the reach a circle of 100 blocks around the target.
        left.removeIf(e -> flat(e, target) >= MAX_RUN || !valid(e));
        List<LivingEntity> crowd = new ArrayList<>();
        crowd.add(target);
        // The crowd list grows while it is being walked, so members added later are searched from
        // too.
        for (int i = 0; i < crowd.size() && !left.isEmpty(); i++) {
            LivingEntity from = crowd.get(i);
            // Walking backward lets matches be removed from left without skipping the next
            // element.
            for (int j = left.size() - 1; j >= 0; j--) {
                if (flat(left.get(j), from) < CROWD_LINK) crowd.add(left.remove(j));
            }
        }
        return crowd;
    }

    /**
     * Horizontal distance between two entities.
     */
    private double flat(Entity a, Entity b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Lay a run over the crowd: the crowd's principal axis, the entities within
     *  the lane around it, and the stretch of at most {@link #MAX_RUN} holding the
     *  most of them. {@code keepWay}, if given, keeps the previous run's direction. */
    private void planRun(@Nullable LivingEntity target, @Nullable Vec3 keepWay) {
        // Reset first, so any early return below leaves a single-target run with no crowd.
        crowd.clear();
        runLength = 0;
        sway = 0;
        lineTries = 0;
        lineSide = 0;
        // A fixed-aim strafe with no target never gets a crowd run.
        if (target == null) return;
        List<LivingEntity> near = crowdAround(target);
        // At least two crowd members are needed for a line.
        if (near.size() < 2) return;
        // Centroid of the crowd in the horizontal plane.
        double cx = 0, cz = 0;
        for (LivingEntity e : near) { cx += e.getX(); cz += e.getZ(); }
        cx /= near.size();
        cz /= near.size();
        double sxx = 0, sxz = 0, szz = 0;
        for (LivingEntity e : near) {
            double dx = e.getX() - cx, dz = e.getZ() - cz;
            sxx += dx * dx;
            sxz += dx * dz;
            szz += dz * dz;
        }
        // Orientation of the crowd's long axis from its spread: for entities along x the cross
        // term is 0 and the angle is 0; for (0,0) and (10,10) the x and z spreads are equal and
        // the angle is 45 degrees.
        double angle = 0.5 * Math.atan2(2 * sxz, sxx - szz);
        Vec3 axis = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        // run away from the dragon's side, or on in the previous direction
        if (keepWay != null ? axis.dot(keepWay) < 0
                : (dragon.getX() - cx) * axis.x + (dragon.getZ() - cz) * axis.z > 0) {
            axis = axis.scale(-1);
        }
        Vec3 side = new Vec3(-axis.z, 0, axis.x);
        List<LivingEntity> lane = new ArrayList<>();
        for (LivingEntity e : near) {
            // Only entities within 15 blocks of the axis are burned along the run.
            if (Math.abs((e.getX() - cx) * side.x + (e.getZ() - cz) * side.z) <= CROWD_LANE) lane.add(e);
        }
        Vec3 way = axis;
        double ox = cx, oz = cz;
        // ox, oz and way are fixed copies because the sort lambda needs effectively final
        // variables.
        lane.sort(Comparator.comparingDouble(e -> (e.getX() - ox) * way.x + (e.getZ() - oz) * way.z));
        double[] at = new double[lane.size()];
        for (int i = 0; i < at.length; i++) {
            at[i] = (lane.get(i).getX() - cx) * axis.x + (lane.get(i).getZ() - cz) * axis.z;
        }
        // the stretch with the most entities, the target breaking ties
        int bestFrom = 0;
        int bestTo = -1;
        double bestScore = -1;
        // Sliding window over the sorted positions: with positions 0, 30, 90 and 120, a window
        // from 0 covers three and one from 30 covers three; a tie keeps the first unless the later
        // one holds the target.
        for (int i = 0; i < at.length; i++) {
            int j = i;
            while (j + 1 < at.length && at[j + 1] - at[i] <= MAX_RUN) j++;
            double score = (j - i + 1) + (lane.subList(i, j + 1).contains(target) ? 0.5 : 0);
            if (score > bestScore) { bestScore = score; bestFrom = i; bestTo = j; }
        }
        // at least two entities, spread over some distance
        if (bestTo - bestFrom < 1 || at[bestTo] - at[bestFrom] < 7.800000000000001) return;
        crowd.addAll(lane.subList(bestFrom, bestTo + 1));
        // The run starts at the first member's projection onto the axis, at ground height.
        double x = cx + axis.x * at[bestFrom], z = cz + axis.z * at[bestFrom];
        point = new Vec3(x, dragon.groundHeight(x, z), z);
        dir = axis;
        runLength = at[bestTo] - at[bestFrom];
    }

    /** The crowd's sideways offset from the run's centre line at {@code ahead}
     *  along it, interpolated between the members either side. */
    private double crowdSway(double ahead) {
        // Dead or removed members are pruned first.
        crowd.removeIf(e -> !e.isAlive() || e.isRemoved());
        if (crowd.isEmpty()) return 0;
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double lastAt = 0, lastSide = 0;
        boolean first = true;
        List<LivingEntity> byWay = new ArrayList<>(crowd);
        byWay.sort(Comparator.comparingDouble(
                e -> (e.getX() - point.x) * dir.x + (e.getZ() - point.z) * dir.z));
        for (LivingEntity e : byWay) {
            double at = (e.getX() - point.x) * dir.x + (e.getZ() - point.z) * dir.z;
            double off = Mth.clamp((e.getX() - point.x) * side.x + (e.getZ() - point.z) * side.z, -CROWD_LANE, CROWD_LANE);
            // Example: members at 10 with offset 4 and at 30 with offset -6 give -1 at 20. Ahead
            // of the first member its own offset is used, and members less than 0.5 apart avoid a
            // near-zero divide.
            if (at >= ahead) return first || at - lastAt < 0.5 ? off : Mth.lerp((ahead - lastAt) / (at - lastAt), lastSide, off);
            lastAt = at;
            lastSide = off;
            first = false;
        }
        // Past the last member its offset is kept.
        return lastSide;
    }

    /** Circle the target and fire a volley of fireballs once facing it. */
    private void fireballs() {
        LivingEntity target = target();
        if (target == null && aim == null) { start(Plan.CIRCLE); return; }
        // With no target it shells the fixed aim point.
        Vec3 at = target != null ? target.getEyePosition() : aim;
        orbit(target != null ? target.position() : aim, 46.800000000000004, 26.0, 0.9);
        dragon.setLook(at);
        if (phase == 0) {
            Vec3 d = at.subtract(dragon.position());
            // Angle of the aim relative to the dragon's facing, wrapped to ±180.
            float angle = Mth.wrapDegrees((float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f - dragon.getYRot());
            // It fires once within 75 degrees of the aim with sight of it, or when shelling a lost
            // target, and in any case after 100 ticks.
            if ((Math.abs(angle) < 75f && (dragon.canSee(at) || unseen >= 100)) || t > 100) {
                // Three to five fireballs, or four to five when enraged; the animation matches the
                // count.
                count = dragon.isEnraged() ? 4 + random.nextInt(2) : 3 + random.nextInt(3);
                dragon.playAttack(count >= 5 ? "attack.fireball_volley"
                        : count == 4 ? "attack.fireball_quad" : "attack.fireball_triple");
                phase = 1; mark = t;
            }
            return;
        }
        int s = t - mark;
        for (int i = 0; i < count; i++) {
            // Shots fall at volley ticks 10, 18, 26 and so on; with three shots the volley ends at
            // tick 39.
            if (s == 7 + 8 * i + 3) {
                // When enraged, only the first and last shots may be big, each half the time.
                boolean big = dragon.isEnraged() && (i == 0 || i == count - 1) && random.nextFloat() < 0.5f;
                // a fixed point gets some spread
                Vec3 spread = new Vec3(random.nextGaussian(), 0, random.nextGaussian())
                        .scale(target != null ? 0 : 4.999999816601093);
                // A live target is led by the fireball's speed; a fixed point is not led but
                // spread instead.
                dragon.shootFireball(target != null
                        ? lead(target, FireDragonEntity.fireballSpeed(big)) : at.add(spread), big);
            }
        }
        // The cooldown is set only after the volley finishes.
        if (s > 8 * count + 14) { cooldown(Plan.FIREBALLS, 110); start(Plan.CIRCLE); }
    }

    /** Where the target's middle will be when a projectile of this speed arrives,
     *  leading its horizontal motion. */
    private Vec3 lead(LivingEntity target, double speed) {
        // Example: 40 blocks at speed 2 is 20 ticks, so a target moving 0.1 blocks per tick along
        // x is aimed 2 blocks ahead. Vertical motion is not led.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
        double time = at.distanceTo(dragon.mouthPos()) / speed;
        Vec3 motion = target.getDeltaMovement();
        return at.add(motion.x * time, 0, motion.z * time);
    }

    // ============================== the diving plans ============================
    /** Climb out to the side, line up above the target, dive and try to grab it. */
    private void dive() {
        LivingEntity target = target();
        // Losing the target mid-dive restores plain flight before circling.
        if (target == null) { dragon.setMode(FireDragonEntity.Mode.FLYING); start(Plan.CIRCLE); return; }
        Vec3 tp = target.position();
        Vec3 flat = new Vec3(tp.x - dragon.getX(), 0, tp.z - dragon.getZ());
        double distance = flat.length();
        dragon.setLook(target.getEyePosition());
        switch (phase) {
            case 0 -> { // get out and up
                // Out 80.6 blocks on the dragon's side of the target and 33.8 up, until more than
                // 59.8 away and 20.8 above it, or after 180 ticks.
                Vec3 out = flat.lengthSqr() < 1 ? new Vec3(1, 0, 0) : flat.normalize().scale(-1);
                dragon.flyToward(tp.add(out.scale(80.60000000000001)).add(0, 33.800000000000004, 0), 1.0, 4.5f, 10);
                if ((distance > 59.800000000000004 && dragon.getY() > tp.y + 20.8) || t > 180) phase = 1;
            }
            case 1 -> { // turn toward it
                // It flies toward 31.2 above the target until its heading lines up, or until tick
                // 320.
                dragon.flyToward(tp.add(0, 31.200000000000003, 0), 0.95, 5f, 10);
                Vec3 heading = Vec3.directionFromRotation(0, dragon.getYRot());
                if ((distance > 1 && heading.dot(flat.normalize()) > 0.88) || t > 320) {
                    phase = 2; mark = t;
                    dragon.setMode(FireDragonEntity.Mode.DIVE);
                    dragon.playSound(ModSounds.DRAGON_ROAR.get(), 6f, 1.1f);
                }
            }
            case 2 -> { // the dive: bring the claws to the target
                int s = t - mark;
                // Offset from the body to the claws; subtracting it from the aim brings the claws,
                // not the body, onto the target.
                Vec3 claws = dragon.clawPos().subtract(dragon.position());
                // The lead speed never falls below 0.6, which keeps lead() from dividing by near
                // zero at a standstill.
                double speed = Math.max(0.6, dragon.getDeltaMovement().length());
                Vec3 aim = lead(target, speed).subtract(claws).add(0, 0.6, 0);
                dragon.flyToward(aim, 1.6, 6f, 0);
                double reach = dragon.clawPos().distanceTo(target.getBoundingBox().getCenter());
                // start the grab animation early enough for the claws to arrive in time
                if (count == 0 && reach < speed * 12 + 3.9999998532808743) {
                    dragon.playAttack("attack.grab");
                    // count holds the dive tick at which the grab began, at least 1 so that 0
                    // still means not yet started.
                    count = Math.max(1, s);
                }
                // The catch happens only after the grab has begun.
                if (count > 0 && reach < 8.799999677217924) {
                    catchAt(target, reach);
                    return;
                }
                // a missed grab, a dive that took too long, or the ground: pull up
                if ((count > 0 && s - count > 24) || s > 100 || dragon.onGround()) pullUp();
            }
            default -> { // pull out and climb
                // Pull-out: fly to the point set by pullUp() for 28 ticks, then cool the dive down
                // for 260 ticks and circle.
                dragon.flyToward(point, 1.1, 4f, 6);
                if (t - mark > 28) {
                    cooldown(Plan.DIVE, 260);
                    start(Plan.CIRCLE);
                }
            }
        }
    }

    /** Leave the dive, climbing ahead. */
    private void pullUp() {
        // The climb target is 65 blocks ahead and 23.4 up from where it breaks off.
        dragon.setMode(FireDragonEntity.Mode.FLYING);
        phase = 3; mark = t;
        Vec3 fwd = Vec3.directionFromRotation(0, dragon.getYRot());
        point = dragon.position().add(fwd.scale(65.0)).add(0, 23.400000000000002, 0);
    }

    private void catchAt(LivingEntity target, double reach) {
        // Slightly wider than the catch distance in dive(), so a target that slipped away is not
        // caught.
        if (reach > 9.199999662546011) { pullUp(); return; }
        DamageSource source = dragon.damageSources().mobAttack(dragon);
        // a raised shield stops the grab: the shield is disabled and the player pushed back
        if (target instanceof Player p && p.isBlocking() && p.isDamageSourceBlocked(source)) {
            p.disableShield();
            dragon.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1f, 0.8f);
            Vec3 push = Vec3.directionFromRotation(0, dragon.getYRot()).scale(1.6);
            p.setDeltaMovement(p.getDeltaMovement().add(push.x, 0.5, push.z));
            // hurtMarked makes the changed velocity reach the player's client.
            p.hurtMarked = true;
            pullUp();
            return;
        }
        // too big to carry: a hard hit instead
        if (!grabbable(target)) {
            target.hurt(source, 12f);
            pullUp();
            return;
        }
        // A grab costs 4 health for prey and 6 otherwise; if the target dies or the grab fails it
        // pulls up.
        target.hurt(source, prey ? 4f : 6f);
        if (target.isAlive() && dragon.grab(target)) {
            dragon.setMode(FireDragonEntity.Mode.FLYING);
            // prey is always eaten; anything else half the time
            eatAfterCatch = prey || random.nextBoolean();
            start(Plan.CARRY);
        } else pullUp();
    }

    /** Carry the catch up, then drop it, toss and bite it, or take prey home. */
    private void carry() {
        LivingEntity held = dragon.held();
        // Damage taken from the held catch has reached the break-free limit.
        if (dragon.breakFree >= FireDragonEntity.BREAK_FREE_DAMAGE && held != null) {
            // the catch struggled free
            dragon.release(dragon.getDeltaMovement().scale(0.5));
            dragon.playSound(ModSounds.DRAGON_HURT.get(), 6f, 0.6f);
            // After a struggle the dive stays off for 500 ticks.
            cooldown(Plan.DIVE, 25 * 20);
            start(Plan.CIRCLE);
            return;
        }
        Vec3 fwd = Vec3.directionFromRotation(0, dragon.getYRot());
        switch (phase) {
            case 0 -> {
                if (held == null) { start(Plan.CIRCLE); return; }
                // hunted prey goes home
                if (takeHome && prey && !isRaiding()) { phase = 5; return; }
                // Climbs 26 blocks ahead and 15.6 up per step while looking at the catch.
                double ground = dragon.groundHeight(dragon.getX(), dragon.getZ());
                dragon.flyToward(dragon.position().add(fwd.scale(26.0))
                        .add(0, 15.600000000000001, 0), 0.85, 2.5f, 22);
                dragon.setLook(held.getEyePosition());
                // The climb ends at about 44 blocks above the ground after tick 30, or at tick 90
                // regardless.
                if ((dragon.getY() > ground + 43.999998386089615 && t > 30) || t > 90) {
                    if (eatAfterCatch) {
                        phase = 2; mark = t;
                        dragon.playAttack("attack.toss_bite");
                    } else {
                        // drop it from the height
                        dragon.release(dragon.getDeltaMovement().scale(0.6).add(0, -0.1, 0));
                        dragon.roar(false);
                        phase = 1;
                        mark = t;
                    }
                }
            }
            case 1 -> { // fly on for a moment after the drop
                dragon.flyToward(dragon.position().add(fwd.scale(26.0))
                        .add(0, 5.2, 0), 0.9, 3f, 10);
                if (t - mark > 20) done();
            }
            case 2 -> tossAndBite(held, fwd);
            // Flies 20.8 above home and lands there to eat; it lands wherever it is after 1200
            // ticks.
            case 5 -> { // fly home with it and land to eat
                if (held == null) { done(); return; }
                Vec3 bed = groundAt(home());
                dragon.flyToward(bed.add(0, 20.8, 0), 0.8, 3.5f, 10);
                dragon.setLook(held.getEyePosition());
                if (flatDistance(bed) < 20.8 + speed() * 6 || t > 1200) {
                    landAt(bed, Plan.EAT);
                    // takeHome is set again after landAt() so tick() keeps the prey held through
                    // the landing and eating.
                    takeHome = true;
                }
            }
            // Any other phase finishes the carry.
            default -> done();
        }
    }

    /** Toss the catch up, catch it in the mouth, bite it a few times and fling it aside. */
    private void tossAndBite(@Nullable LivingEntity held, Vec3 fwd) {
        int s = t - mark;
        int d = FireDragonEntity.ANIM_DELAY;
        // It slows to 0.45 and flies almost level while tossing.
        dragon.flyToward(dragon.position().add(fwd.scale(26.0))
                .add(0, 1.0, 0), 0.45, 1f, 18);
        // After the toss nothing is held, so the victim is followed through the target instead.
        LivingEntity victim = held != null ? held : dragon.getTarget();
        if (victim != null) dragon.setLook(victim.getEyePosition());
        if (s == 8 + d && held != null) {
            // Toss at 8 ticks after the delay, with 0.85 blocks per tick upward.
            dragon.release(dragon.getDeltaMovement().add(0, 0.85, 0));
        }
        if (s == 18 + d && victim != null && victim.isAlive() && !victim.isPassenger()) {
            // catch it in the mouth only if it came down close enough
            if (!(victim.position().add(0, victim.getBbHeight() / 2f, 0)
                    .distanceTo(dragon.mouthPos()) < 10.999999596522404) || !dragon.grab(victim)) {
                done();
                return;
            }
            dragon.holdInMouth(true);
            bite(victim, 10f);
            // Only prey is counted as food.
            if (prey) feed(victim);
        }
        // Three more bites of 4 damage, 6 ticks apart, while it is still held in the mouth.
        if ((s == 26 + d || s == 32 + d || s == 38 + d) && held != null && dragon.isHoldingInMouth()) {
            bite(held, 4f);
        }
        // fling it off to the side
        if (s == 42 + d && held != null) {
            // The fling goes to the dragon's right with half its velocity and a small lift.
            Vec3 right = Vec3.directionFromRotation(0, dragon.getYRot() + 90);
            dragon.release(right.scale(0.9)
                    .add(dragon.getDeltaMovement().scale(0.5)).add(0, 0.35, 0));
        }
        if (s > 50) done();
    }

    /**
     * Damage counts as the dragon's melee attack, with crit particles at the victim's middle.
     */
    private void bite(LivingEntity victim, float damage) {
        victim.hurt(dragon.damageSources().mobAttack(dragon), damage);
        dragon.playSound(ModSounds.DRAGON_BITE.get(), 3f, 0.7f);
        if (dragon.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CRIT, victim.getX(),
                    victim.getY() + victim.getBbHeight() / 2.0, victim.getZ(), 12, 0.3, 0.3, 0.3, 0.2);
        }
    }

    /**
     * Releases anything held and cools the dive down for 300 ticks.
     */
    private void done() {
        dragon.release(dragon.getDeltaMovement());
        cooldown(Plan.DIVE, 300);
        // prey is done with; a foe is still fought
        if (prey) {
            setTarget(null, false);
            start(isRaiding() ? Plan.RAID : Plan.WANDER);
        }
        else start(Plan.CIRCLE);
    }

    // ============================== inferno + hover =============================
    /** Phase 0: fly to a hover spot {@code distance} from the target and
     *  {@code height} above it; true once hovering there. */
    private boolean hoverSpot(LivingEntity target, double distance, double height) {
        // Shared by inferno, hover breath, firestorm and supernova; in phase 0 it flies in, and
        // once there it records mark, so each attack times itself from s = t - mark = 0.
        if (phase == 0) {
            Vec3 tp = target.position();
            Vec3 from = new Vec3(dragon.getX() - tp.x, 0, dragon.getZ() - tp.z);
            // On top of the target there is no direction, so the spot goes out along x.
            from = from.lengthSqr() < 1 ? new Vec3(1, 0, 0) : from.normalize();
            Vec3 spot = tp.add(from.scale(distance));
            // The hover spot stays at least 10 blocks above the ground beneath it.
            double y = Math.max(tp.y + height, dragon.groundHeight(spot.x, spot.z) + 9.999999633202187);
            point = new Vec3(spot.x, y, spot.z);
            dragon.flyToward(point, 1.0, 5f, 4);
            dragon.setLook(target.getEyePosition());
            // Arrival allows 14.3 blocks plus five ticks of travel, or it gives up flying in after
            // 160 ticks.
            if (dragon.position().distanceTo(point) < 14.3 + dragon.getDeltaMovement().length() * 5 || t > 160) {
                phase = 1;
                mark = t;
                dragon.setMode(FireDragonEntity.Mode.HOVER);
            }
            return false;
        }
        return true;
    }

    private void inferno() {
        LivingEntity target = target();
        // A lost target ends the attack and resumes circling.
        if (target == null) { toFlight(); return; }
        if (!hoverSpot(target, 33.800000000000004, 19.5)) return;
        int s = t - mark;
        int d = FireDragonEntity.ANIM_DELAY;
        dragon.hoverAt(point, target.position());
        if (s == 0) {
            dragon.playAttack("attack.inferno");
            dragon.playSound(ModSounds.DRAGON_INFERNO_CHARGE.get(), 6f, 0.6f);
        }
        // sweep the breath from side to side across the target
        Vec3 side = Vec3.directionFromRotation(0, dragon.getYRot() + 90);
        // The sweep runs from -2.5 * G at the breath's start to +2.5 * G at its midpoint and back
        // to -2.5 * G at its end, since the sine goes 0, 1, 0 across the 25 ticks.
        double sweep = (Math.sin(Mth.clamp((s - 27 - d) / 25.0, 0, 1) * Math.PI) * 5 - 2.5) * G;
        dragon.setLook(target.position().add(side.scale(sweep)));
        // Heat builds to 1 over the charge, holds during the blast, and drops to 0 after it.
        dragon.setHeat(s < 27 + d ? s / 24f : (s < 52 + d ? 1f : 0f));
        // the blast shakes the screens of everyone near
        if (s == 27 + d) {
            dragon.playSound(ModSounds.DRAGON_INFERNO.get(), 8f, 0.6f);
            if (dragon.level() instanceof ServerLevel level) {
                // The screen shake reaches everyone within 62.4 blocks.
                CameraShakePayload.around(level, dragon.position(),
                        60 * 1.04, 0.5f, 30);
            }
        }
        dragon.setBreath(s >= 27 + d && s < 52 + d ? FireDragonEntity.Breath.INFERNO : FireDragonEntity.Breath.NONE);
        // The hover ends after attack tick 60 with a 360-tick cooldown.
        if (s > 60) { cooldown(Plan.INFERNO, 360); toFlight(); }
    }

    private void hoverBreath() {
        LivingEntity target = target();
        if (target == null) { toFlight(); return; }
        // Hover 26 blocks out and 16.9 up.
        if (!hoverSpot(target, 26.0, 16.900000000000002)) return;
        int s = t - mark;
        int d = FireDragonEntity.ANIM_DELAY;
        dragon.hoverAt(point, target.position());
        if (s == 0) dragon.playAttack("attack.breath");
        Vec3 side = Vec3.directionFromRotation(0, dragon.getYRot() + 90);
        // k runs from 0 to 1 over 75 ticks after the breath starts, sweeping the aim from -7 * G
        // to +7 * G across the target.
        double k = Mth.clamp((s - 17 - d) / 75.0, 0, 1);
        dragon.setLook(target.position().add(side.scale(Mth.lerp(k, -7.0, 7.0) * G)));
        dragon.setHeat(s < 17 ? s / 17f * 0.6f : (s < 92 + d ? 0.6f : 0f));
        dragon.setBreath(s >= 17 + d && s < 92 + d ? FireDragonEntity.Breath.STREAM : FireDragonEntity.Breath.NONE);
        // Ends after tick 102 with a 200-tick cooldown.
        if (s > 102) { cooldown(Plan.HOVER_BREATH, 200); toFlight(); }
    }

    /** Hover almost over the target and breathe fire in a ring around it. */
    private void firestorm() {
        LivingEntity target = target();
        if (target == null) { toFlight(); return; }
        // Only 3 blocks out, so it hovers almost over the target.
        if (!hoverSpot(target, 3.0, 18.2)) return;
        int s = t - mark;
        int d = FireDragonEntity.ANIM_DELAY;
        if (s == 0) {
            dragon.playAttack("attack.firestorm");
            dragon.playSound(ModSounds.DRAGON_INFERNO_CHARGE.get(), 6f, 0.75f);
            orbitAngle = dragon.getYRot();
        }
        orbitAngle += s > 17 + d ? 5.5f : 0; // the ring turns while it breathes
        Vec3 c = target.position();
        // The aim circles the target about 14 blocks out at ground level, turning 5.5 degrees per
        // tick, one full turn in about 65 ticks.
        Vec3 aim = c.add(Vec3.directionFromRotation(0, orbitAngle).scale(13.999999486483059));
        aim = new Vec3(aim.x, dragon.groundHeight(aim.x, aim.z) + 0.5, aim.z);
        dragon.hoverAt(point, aim);
        dragon.setLook(aim);
        dragon.setHeat(s < 17 ? s / 17f : (s < 100 + d ? 0.8f : 0f));
        dragon.setBreath(s >= 17 + d && s < 100 + d ? FireDragonEntity.Breath.STREAM : FireDragonEntity.Breath.NONE);
        // Ends after tick 112 with a 600-tick cooldown.
        if (s > 112) { cooldown(Plan.FIRESTORM, 600); toFlight(); }
    }

    /** A long charge at the mouth, then one supernova shot at the target. */
    private void supernova() {
        LivingEntity target = target();
        if (target == null) { toFlight(); return; }
        // Hover 36.4 blocks out and 23.4 up.
        if (!hoverSpot(target, 36.4, 23.400000000000002)) return;
        int s = t - mark;
        int d = FireDragonEntity.ANIM_DELAY;
        dragon.hoverAt(point, target.position());
        dragon.setLook(target.getEyePosition());
        // Charge sounds at ticks 0 and 30, the second pitched higher.
        if (s == 0 || s == 30) {
            if (s == 0) dragon.playAttack("attack.supernova");
            dragon.playSound(ModSounds.DRAGON_INFERNO_CHARGE.get(), 7f, s == 0 ? 0.5f : 0.6f);
        }
        // Heat reaches 1 at tick 55 and drops when the shot is fired.
        dragon.setHeat(s < 62 + d ? Math.min(1f, s / 55f) : 0f);
        // flame gathering at the mouth while it charges
        if (s < 62 + d && s % 2 == 0 && dragon.level() instanceof ServerLevel level) {
            Vec3 m = dragon.mouthPos();
            // The particle cloud widens as the charge grows: radius 0.6 at tick 0 and 1.6 at tick
            // 40.
            double r = 0.6 + s / 40.0;
            level.sendParticles(ModParticles.SOUL_DRAGON_FLAME.get(),
                    m.x, m.y, m.z, 6, r * 0.4, r * 0.4, r * 0.4, 0.02);
        }
        if (s == 62 + d) dragon.shootSupernova(lead(target, FireDragonEntity.SUPERNOVA_SPEED));
        // Ends 22 ticks after the shot with a 900-tick cooldown.
        if (s > 84 + d) { cooldown(Plan.SUPERNOVA, 900); toFlight(); }
    }

    /**
     * Shared exit for the hovering attacks and failed landings.
     */
    private void toFlight() {
        endFire();
        dragon.setMode(FireDragonEntity.Mode.FLYING);
        start(Plan.CIRCLE);
    }

    // ============================== landing =====================================
    /** The nearest flat, dry spot for the body, searched in rings around
     *  {@code near} starting {@code distance} out; null if none is found. */
    @Nullable
    private Vec3 landingSpot(Vec3 near, double distance) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < 37; i++) {
            // Twelve points per ring, 30 degrees apart with up to 20 degrees of jitter.
            float a = i * 30 + random.nextFloat() * 20;
            // Index 0 is the centre; with distance 8, indices 1 to 12 sit at 8, 13 to 24 at 8 + 5
            // * G and 25 to 36 at 8 + 10 * G, as (i - 1) / 12 is integer division.
            double r = i == 0 ? 0 : distance + (i - 1) / 12 * 5.0 * G;
            // stop after the first ring that found a spot
            if (best != null && i > 1 && i % 12 == 1) break;
            int x = Mth.floor(near.x + Math.cos(a * Mth.DEG_TO_RAD) * r);
            int z = Mth.floor(near.z + Math.sin(a * Mth.DEG_TO_RAD) * r);
            // Unloaded columns are skipped rather than read.
            if (!dragon.level().isLoaded(new BlockPos(x, 0, z))) continue;
            int y = dragon.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // the centre, edges and corners of the footprint: no leaves, no fluid, nearly level
            boolean open = true;
            int w = 4;
            // Nine footprint samples on a grid 4 blocks apart, stopping at the first bad one.
            for (int dx = -w; dx <= w && open; dx += w) {
                for (int dz = -w; dz <= w && open; dz += w) {
                    int h = dragon.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
                    int hn = dragon.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                    // A column whose two heights differ has leaves on top; each sample must also
                    // be within 3 blocks of the centre's height and free of fluid on its surface.
                    open = h == hn && Math.abs(h - y) <= 3
                            && dragon.level().getFluidState(new BlockPos(x + dx, h - 1, z + dz)).isEmpty();
                }
            }
            if (!open) continue;
            Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
            // Among open spots the one nearest the dragon wins.
            double d = spot.distanceToSqr(dragon.position());
            if (d < bestD) { bestD = d; best = spot; }
        }
        return best;
    }

    private void land() {
        LivingEntity target = target();
        // pick a spot near the target (or near point); none found means try again later
        if (t == 1 && !exactLanding) {
            // With no foe, or with prey, it searches around point from 8 blocks out; a foe's
            // surroundings are searched from 12 blocks out.
            Vec3 spot = target == null || prey
                    ? landingSpot(point, 7.9999997065617485) : landingSpot(target.position(), 11.999999559842623);
            // No spot found: landing cools down for 80 ticks and it flies on.
            if (spot == null) { cooldown(Plan.LAND, 80); start(target != null ? Plan.CIRCLE : Plan.WANDER); return; }
            point = spot;
        }
        Vec3 face = target != null ? target.position() : null;
        if (phase == 0) {
            // Approach 15.6 blocks above the spot.
            dragon.flyToward(point.add(0, 15.600000000000001, 0), 0.95, 5f, 6);
            dragon.setLook(face != null ? target.getEyePosition() : null);
            double flat = Math.sqrt(Math.pow(dragon.getX() - point.x, 2) + Math.pow(dragon.getZ() - point.z, 2));
            // an exact landing also needs to be well above the spot
            boolean above = !exactLanding || dragon.getY() > point.y + 9.999999633202187;
            // The descent begins within 15.6 blocks plus six ticks of travel, or after 200 ticks
            // regardless.
            if ((flat < 15.600000000000001 + dragon.getDeltaMovement().length() * 6 && above) || t > 200) {
                phase = 1;
                mark = t;
                dragon.setMode(FireDragonEntity.Mode.HOVER);
                // From here dir holds the hover target, starting at least 12 blocks above the
                // spot.
                dir = new Vec3(point.x, Math.max(dragon.getY(), point.y + 11.999999559842623), point.z);
            }
            return;
        }
        // descend; an exact landing only sinks once it is over the spot
        double sink = exactLanding && flatDistance(point) >= 1.5 ? 0 : 0.8999999669881967;
        // The hover target sinks 0.9 blocks per tick but never below the spot.
        dir = new Vec3(point.x, Math.max(point.y, dir.y - sink), point.z);
        dragon.hoverAt(dir, face);
        // Touching down includes bumping into something below while not rising.
        boolean touched = dragon.onGround() || dragon.verticalCollision && dragon.getDeltaMovement().y <= 0.0;
        boolean down = exactLanding
                ? (touched && flatDistance(point) < 3f) || (dragon.getY() <= point.y + 0.2 && flatDistance(point) < 1.5)
                : (touched || dragon.getY() <= point.y + 0.2);
        if (down) {
            dragon.setMode(FireDragonEntity.Mode.LANDING);
            dragon.setDeltaMovement(Vec3.ZERO);
            // A soft landing starts the queued plan without the landing impact, defaulting to
            // WANDER.
            if (softLanding) {
                dragon.softLanding();
                Plan after = then != null ? then : Plan.WANDER;
                start(after);
                return;
            }
            // A fighting landing lands with the impact, cools LAND down for 260 ticks and fights
            // on the ground.
            dragon.landingImpact();
            cooldown(Plan.LAND, 260);
            start(Plan.GROUND);
        } else if (t - mark > 160) {
            toFlight();
        }
    }

    /** Hold still, leap at tick 12, and fly off at tick 30 into the queued plan,
     *  a fight, or wandering. */
    private void takeoff() {
        Vec3 fwd = Vec3.directionFromRotation(0, dragon.getYRot());
        if (t == 12) {
            // The leap at tick 12 throws it forward and sharply up.
            dragon.setDeltaMovement(fwd.scale(0.5999999779921311).add(0, 1.8999999303084152, 0));
            dragon.playSound(ModSounds.DRAGON_FLAP.get(), 5f, 0.7f);
            if (dragon.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CLOUD, dragon.getX(), dragon.getY() + 0.3, dragon.getZ(), 60,
                        4.999999816601093, 0.2, 4.999999816601093, 0.12);
            }
        } else if (t < 12) {
            // Before the leap it holds still.
            dragon.setDeltaMovement(Vec3.ZERO);
        }
        if (t >= FireDragonEntity.TAKEOFF_TICKS) {
            dragon.setMode(FireDragonEntity.Mode.FLYING);
            dragon.setDeltaMovement(fwd.scale(1.399999948648306).add(0, 0.5999999779921311, 0));
            // a queued attack goes ahead only against a live foe
            if (then != null && target() != null && !prey) {
                switch (then) {
                    case STRAFE, FIREBALLS, DIVE, INFERNO, HOVER_BREATH,
                         FIRESTORM, SUPERNOVA -> { start(then); return; }
                    default -> {}
                }
            }
            // A live foe otherwise gets circled, even when a non-attack plan was queued.
            if (target() != null && !prey) start(Plan.CIRCLE);
            else if (then != null) start(then);
            else start(isRaiding() ? Plan.RAID : Plan.WANDER);
        }
    }

    // ============================== ground behaviour ============================
    private void ground() {
        // While the landing animation plays it only turns toward the target, then switches to
        // GROUND mode.
        if (dragon.getMode() == FireDragonEntity.Mode.LANDING) {
            LivingEntity target = target();
            dragon.standFacing(target != null ? target.position() : null, 3f);
            if (dragon.modeTicks() >= FireDragonEntity.LAND_TICKS) dragon.setMode(FireDragonEntity.Mode.GROUND);
            return;
        }
        if (dragon.getMode() != FireDragonEntity.Mode.GROUND) {
            dragon.setMode(FireDragonEntity.Mode.GROUND);
        }
        // groundT counts only ticks of real ground play, not the landing animation.
        groundT++;

        // A move in progress owns the tick.
        if (move != Move.NONE) {
            tickMove();
            return;
        }

        LivingEntity target = target();
        // No foe, or only prey: it stands idle and wanders after 60 ground ticks.
        if (target == null || prey) {
            dragon.standFacing(null, 0);
            dragon.setLook(null);
            if (groundT > 60) start(Plan.WANDER);
            return;
        }

        // the target is hiding in the keep: dig for it
        if (hiding(target)) {
            start(Plan.DIG);
            return;
        }

        // the target is well below and close: breathe down at it, or take off and shell it
        double below = dragon.getY() - target.getY();
        double flatTo = flatDistance(target.position());
        if (below > 4.999999816601093 && flatTo < 23.999999119685246) {
            if (dragon.canSee(target.getEyePosition()) && moveReady(Move.BREATH)) {
                startMove(Move.BREATH);
            } else {
                then = Plan.FIREBALLS;
                start(Plan.TAKEOFF);
            }
            return;
        }

        dragon.setLook(target.getEyePosition());
        Vec3 d = target.position().subtract(dragon.position());
        // distance to the target's edge rather than its centre
        double distance = Math.sqrt(d.x * d.x + d.z * d.z) - target.getBbWidth() / 2;
        // Angle of the target from straight ahead, wrapped to ±180; its sign chooses the side for
        // stomps and tail swipes.
        float angle = Mth.wrapDegrees((float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f - dragon.getYRot());

        // farT counts consecutive ticks beyond about 40 blocks and resets when closer.
        farT = distance > 39.999998532808746 ? farT + 1 : 0;
        // A target more than about 14 blocks above, or gliding, is out of reach on foot.
        boolean high = target.getY() > dragon.getY() + 13.999999486483059 || target.isFallFlying();
        // The longest ground stay is 420 ticks against players and 240 against others, shortened
        // when enraged.
        int stay = target instanceof Player ? (dragon.isEnraged() ? 300 : 420)
                : (dragon.isEnraged() ? 160 : 240);
        // take off when the target is out of reach, too far for too long, the
        // ground stay is over, or it has taken too much damage down here
        if (high || farT > 40 || groundT > stay || hurtOnGround > 75f) {
            start(Plan.TAKEOFF);
            return;
        }

        if (pause > 0) {
            pause--;
            dragon.standFacing(target.position(), 4f);
            return;
        }

        // attackers close around it
        int around = dragon.level().getEntitiesOfClass(LivingEntity.class,
                dragon.getBoundingBox().inflate(13.999999486483059),
                e -> e != dragon && e.isAlive() && (e instanceof Player p && !p.isCreative()
                        || VillageSide.isDefender(e) || e instanceof Enemy && e.getType() != dragon.getType()))
                .size();
        // Moves are tried in priority order, roar first when three or more attackers are close.
        if (around >= 3 && moveReady(Move.ROAR)) {
            startMove(Move.ROAR);
        } else if (distance < 17.999999339763935 && Math.abs(angle) < 70f && moveReady(Move.STOMP_RIGHT)
                && (around >= 2 || random.nextFloat() < 0.3f)) {
            startMove(angle >= 0 ? Move.STOMP_RIGHT : Move.STOMP_LEFT);
        } else if (distance < 15.999999413123497 && Math.abs(angle) < 55f) {
            // Close in front it bites 35% of the time and claws otherwise.
            if (random.nextFloat() < 0.35f) {
                startMove(Move.BITE);
            } else {
                startMove(nextClawLeft ? Move.CLAW_LEFT : Move.CLAW_RIGHT);
                nextClawLeft = !nextClawLeft;
            }
        } else if (distance > 15.999999413123497 && distance < 43.999998386089615
                && Math.abs(angle) > 125f
                && moveReady(Move.TAIL_SLAM)) {
            startMove(Move.TAIL_SLAM);
        } else if (distance < 32.499998807907104 && Math.abs(angle) > 95f) {
            startMove(angle > 0 ? Move.TAIL_RIGHT : Move.TAIL_LEFT);
        } else if (distance > 13.999999486483059 && distance < 50
                && Math.abs(angle) < 30f
                && moveReady(Move.BREATH)
                && dragon.canSee(target.getEyePosition())) {
            startMove(Move.BREATH);
        } else if (distance > 50 && distance < 90
                && Math.abs(angle) < 35f
                && moveReady(Move.FIREBALL)
                && dragon.canSee(target.getEyePosition())) {
            startMove(Move.FIREBALL);
        } else if (Math.abs(angle) > 60f && distance < 17.999999339763935) {
            dragon.standFacing(target.position(), 6f);
        } else {
            // It walks toward the target at double pace beyond 24 blocks.
            dragon.walkToward(target.position(), distance > 23.999999119685246 ? 0.22 : 0.11);
        }
    }

    /**
     * Ready once the game time reaches the stored deadline; a move never cooled down is always
     * ready.
     */
    private boolean moveReady(Move m) {
        return dragon.level().getGameTime() >= moveReadyAt.getOrDefault(m, 0L);
    }

    /**
     * Every move starts here: it resets the move timer, clears the hit list and plays the matching
     * animation.
     */
    private void startMove(Move m) {
        move = m;
        moveT = 0;
        hitThisMove.clear();
        String anim = switch (m) {
            case CLAW_RIGHT -> "attack.claw_right";
            case CLAW_LEFT -> "attack.claw_left";
            case BITE -> "attack.bite";
            case TAIL_RIGHT -> "attack.tail_swipe";
            case TAIL_LEFT -> "attack.tail_swipe_left";
            case BREATH -> "attack.breath";
            case FIREBALL -> random.nextBoolean() ? "attack.fireball_triple" : "attack.fireball_double";
            case ROAR -> "attack.roar";
            case STOMP_RIGHT -> "attack.stomp";
            case STOMP_LEFT -> "attack.stomp_left";
            case TAIL_SLAM -> "attack.tail_slam";
            case NONE -> null;
        };
        // count fixes how many fireballs tickMove() shoots: 3 or 2 to match the chosen animation,
        // and 1 for other moves.
        count = "attack.fireball_triple".equals(anim) ? 3
                : "attack.fireball_double".equals(anim) ? 2 : 1;
        if (anim != null) dragon.playAttack(anim);
    }

    private void tickMove() {
        moveT++;
        int s = moveT;
        int d = FireDragonEntity.ANIM_DELAY;
        LivingEntity target = target();
        Vec3 face = target != null ? target.position() : null;
        // turn toward the target only at the start of a move
        boolean turning = s < 8;
        // the tail slam turns its back on the target first
        if (move == Move.TAIL_SLAM && face != null) {
            Vec3 to = face.subtract(dragon.position());
            // Adding 180 degrees to the bearing to the target points it away, so the tail faces
            // the target; the turn is allowed for 24 ticks instead of 8.
            float bearing = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f + 180f;
            face = dragon.position().add(Vec3.directionFromRotation(0, bearing).scale(10));
            turning = s < 24;
        }
        dragon.standFacing(turning ? face : null, 5f);
        if (target != null) {
            // For tail and stomp moves the head follows the animation rather than the target.
            boolean own = move == Move.TAIL_LEFT || move == Move.TAIL_RIGHT
                    || move == Move.STOMP_RIGHT || move == Move.STOMP_LEFT || move == Move.TAIL_SLAM;
            // tail and stomp moves leave the head to the animation
            dragon.setLook(own ? null : target.getEyePosition());
        }

        int length;
        switch (move) {
            case CLAW_RIGHT, CLAW_LEFT -> {
                length = 22;
                // Claws hit once at 10 ticks after the animation delay, slanting to the side of
                // the striking claw.
                if (s == 10 + d) {
                    dragon.sweepHit(7.5, 80, 12f, 1.3, 0.35, move == Move.CLAW_RIGHT ? -15f : 15f);
                    dragon.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2f, 0.5f);
                }
            }
            case BITE -> {
                length = 18;
                // just in front of the mouth, along the look direction
                if (s == 9 + d) {
                    dragon.pointHit(dragon.mouthPos().add(dragon.lookDirection().scale(2.9999998899606557)), 2.8, 16f, 0.8, 0.2);
                    dragon.playSound(ModSounds.DRAGON_BITE.get(), 3f, 0.6f);
                }
            }
            case TAIL_RIGHT, TAIL_LEFT -> {
                length = 30;
                if (s == 9 + d) dragon.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.5f, 0.4f);
                // sweep points along the tail across the arc; each entity is hit once per swipe
                if (s >= 12 + d && s <= 17 + d) {
                    float side = move == Move.TAIL_RIGHT ? -1f : 1f;
                    double[] frac = {4.5, 6.75, 9.0, 11.25};
                    for (double back : frac) {
                        // k goes from 0 to 1 across the six swing ticks, carrying the four tail
                        // sample points from one side to the other.
                        double k = (s - 12 - d) / 5.0;
                        double along = FireDragonEntity.tail(back);
                        // The tail sweeps from 2 blocks on one side out to 4.5 plus a share of the
                        // tail length on the other, while drawing in from full to 55% of its
                        // length.
                        double x = side * Mth.lerp(k, -2.0, 4.5 + along * 0.12);
                        double z = along * Mth.lerp(k, 1.0, 0.55);
                        Vec3 at = dragon.modelPoint(x, 2.06, z);
                        dragon.smash(new AABB(at, at).inflate(2.9999998899606557), 8);
                        for (LivingEntity e : dragon.level().getEntitiesOfClass(LivingEntity.class,
                                new AABB(at, at).inflate(4.799999823937049),
                                e2 -> e2 != dragon && e2.isAlive() && !hitThisMove.contains(e2))) {
                            hitThisMove.add(e);
                            dragon.pointHit(e.getBoundingBox().getCenter(), 0.1, 10f, 2.6, 0.7);
                        }
                    }
                }
            }
            case BREATH -> {
                length = 102;
                // Heat rises to 0.6 over 17 ticks, and the stream runs from 17 to 91 ticks after
                // the delay.
                dragon.setHeat(s < 17 ? s / 17f * 0.6f : (s < 92 + d ? 0.6f : 0f));
                dragon.setBreath(s >= 17 + d && s < 92 + d ? FireDragonEntity.Breath.STREAM : FireDragonEntity.Breath.NONE);
                // the breath sways from side to side across the target
                if (target != null) {
                    Vec3 side = Vec3.directionFromRotation(0, dragon.getYRot() + 90);
                    dragon.setLook(target.position().add(0, 0.5, 0)
                            .add(side.scale(Math.sin(s * 0.12) * 2.5 * G)));
                    dragon.standFacing(target.position(), 2.5f);
                }
                // On the last tick the fire stops and the breath cools down for 160 ticks.
                if (s == length - 1) {
                    endFire();
                    moveReadyAt.put(Move.BREATH, dragon.level().getGameTime() + 160L);
                }
            }
            case FIREBALL -> {
                // Three shots make a 32-tick move with shots at 7, 15 and 23 ticks after the
                // delay; two shots make 24 ticks.
                length = 8 + 8 * count;
                for (int i = 0; i < count; i++) {
                    if (s == 7 + 8 * i + d && target != null) {
                        dragon.shootFireball(lead(target, FireDragonEntity.fireballSpeed(false)), false);
                    }
                }
                if (s == length - 1) moveReadyAt.put(Move.FIREBALL, dragon.level().getGameTime() + 100L);
            }
            case ROAR -> {
                length = 75;
                // The roar lands at 29 ticks after the delay, and roaring then cools down for 400
                // ticks.
                if (s == 29 + d) dragon.roar(true);
                if (s == length - 1) moveReadyAt.put(Move.ROAR, dragon.level().getGameTime() + 400L);
            }
            case STOMP_RIGHT, STOMP_LEFT -> {
                length = 35;
                // The foot is chosen by the move; the stomp lands at 16 ticks after the delay.
                if (s == 16 + d) dragon.stomp(move == Move.STOMP_RIGHT);
                // both stomps share one cooldown
                if (s == length - 1) moveReadyAt.put(Move.STOMP_RIGHT, dragon.level().getGameTime() + 160L);
            }
            case TAIL_SLAM -> {
                length = 60;
                if (s == 31 + d) dragon.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 3f, 0.35f);
                // The slam lands three ticks after its sound; it cools down for 240 ticks.
                if (s == 34 + d) dragon.tailSlam();
                if (s == length - 1) moveReadyAt.put(Move.TAIL_SLAM, dragon.level().getGameTime() + 240L);
            }
            default -> length = 1;
        }
        // a short pause after every move, shorter when enraged
        if (s >= length) {
            // Ending the move lets ground() choose again after the pause.
            move = Move.NONE;
            pause = dragon.isEnraged() ? 3 : 8;
        }
    }

    // ============================== the hiding dig ==============================
    /** A foe in the keep that has been out of sight for a while. */
    private boolean hiding(LivingEntity target) {
        // Digging needs a non-prey target out of sight for about 100 ticks, standing inside the
        // keep, with DIG off cooldown.
        return !prey && unseen >= 100 && dragon.inKeep(target.position()) && ready(Plan.DIG);
    }

    /** Walk toward a hidden target tearing through what is in the way, then claw
     *  at it until it is seen again or time runs out. */
    private void dig() {
        LivingEntity target = target();
        if (target == null || prey) { start(Plan.WANDER); return; }
        // An airborne dragon lands first; once it is in GROUND, ground() sees the hiding target
        // and starts DIG.
        if (dragon.isAirborne()) {
            start(Plan.LAND);
            return;
        }
        if (dragon.getMode() != FireDragonEntity.Mode.GROUND) dragon.setMode(FireDragonEntity.Mode.GROUND);
        if (dragon.canSee(target.getEyePosition())) {
            // it came back into view: fight
            unseen = 0;
            start(Plan.GROUND);
            return;
        }
        // After 1200 ticks without reaching it, digging cools down for 400 ticks and it stands to
        // fight.
        if (t > 60 * 20) { cooldown(Plan.DIG, 400); start(Plan.GROUND); return; }
        dragon.setLook(target.getEyePosition());
        Vec3 tp = target.position();
        // Farther than about 13 blocks it walks in, tearing at walls every 10 ticks while blocked.
        if (flatDistance(tp) > 12.999999523162842) {
            // close in, tearing through walls it runs into
            dragon.walkToward(tp, 0.15);
            if (dragon.horizontalCollision && t % 10 == 0) dragon.tearToward(target, 10);
            return;
        }
        dragon.standFacing(tp, 6f);
        // A 26-tick cycle: the claw animation at tick 1, the tear and hit at tick 13.
        int s = t % 26;
        if (s == 1) {
            count++;
            dragon.playAttack(count % 2 == 0 ? "attack.claw_left" : "attack.claw_right");
        } else if (s == 13) {
            dragon.tearToward(target, 18);
            dragon.sweepHit(7.5, 80, 12f, 1.3, 0.35, 0f);
            dragon.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2f, 0.5f);
            // Every third strike adds a roar.
            if (count % 3 == 0) {
                dragon.playSound(ModSounds.DRAGON_ROAR.get(), 4f, 0.9f + random.nextFloat() * 0.1f);
            }
        }
    }

    // ============================== sleep =======================================
    /** The plan tick at which it lay down to sleep. */
    private int lieDown = -1000;

    private void sleep() {
        // The first tick forgets any earlier lie-down time, so an old value cannot trigger the
        // thud.
        if (t == 1) lieDown = -1000;
        // lieDown records the plan tick at which it switched to SLEEP mode.
        if (dragon.getMode() != FireDragonEntity.Mode.SLEEP) {
            dragon.setMode(FireDragonEntity.Mode.SLEEP);
            lieDown = t;
        }
        int d = FireDragonEntity.ANIM_DELAY;
        // the thud of the body settling, with dust from the block beneath
        if (t == lieDown + FireDragonEntity.LIE_THUD_TICKS + d && dragon.level() instanceof ServerLevel level) {
            dragon.playSound(ModSounds.DRAGON_STEP.get(), 2.5f, 0.6f);
            BlockState under = level.getBlockState(dragon.blockPosition().below());
            if (!under.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    dragon.getX(), dragon.getY() + 0.2, dragon.getZ(), 40, 2.5, 0.1, 2.5, 0.05);
        }
        // Horizontal motion is stopped so it cannot slide while asleep; vertical motion is kept so
        // it can still fall.
        dragon.setDeltaMovement(0, dragon.getDeltaMovement().y, 0);
        dragon.setLook(null);
        long now = dragon.level().getGameTime();
        // sometimes a night's sleep becomes a long sleep of several days
        if (t == 1 && night() && !dragon.isSlumbering() && random.nextFloat() < 0.15f) {
            long morning = 24000 - (dragon.level().getDayTime() % 24000);
            dragon.setSlumberUntil(now + morning + (1 + random.nextInt(9)) * 24000L + 1000);
        }
        // wake in the day once any long sleep or nap is over
        if (!night() && !dragon.isSlumbering() && now >= napUntil && t > 100) start(Plan.WAKE);
    }

    private void wake() {
        // Waking clears any long sleep and nap.
        if (t == 1) {
            dragon.setMode(FireDragonEntity.Mode.WAKING);
            dragon.setSlumberUntil(0);
            napUntil = 0;
        }
        dragon.standFacing(target() != null ? target().position() : null, 3f);
        // After the waking animation it stands up in GROUND.
        if (t >= FireDragonEntity.WAKE_TICKS) {
            dragon.setMode(FireDragonEntity.Mode.GROUND);
            start(Plan.GROUND);
            // woken by a foe: roar at it
            if (target() != null && !prey) {
                screamed = true;
                startMove(Move.ROAR);
            }
        }
    }
}
