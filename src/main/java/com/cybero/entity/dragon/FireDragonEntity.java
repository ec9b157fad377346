/*
 * Runs a large boss mob whose DragonBrain steers it each server tick through flyToward, hoverAt,
 * walkToward and standFacing, and whose attack helpers (sweepHit, pointHit, stomp, tailSlam, roar,
 * breath and fireballs) apply damage, knockback, ground cracks and block smashing. Mode, flags,
 * breath, bank, heat, look point and name live in synced entity data, so the client picks
 * animation clips, rolls the body and spawns breath particles from the same values the server
 * sets. Seven DragonPart hitboxes are repositioned every tick from modelPoint, which maps model
 * coordinates to world space using yaw, pitch and SCALE. Damage through any part funnels into
 * hurtFromPart, which feeds the brain. Death waits for the body to reach the ground, then runs a
 * timer before the experience, the egg and removal.
 */
package com.cybero.entity.dragon;

import com.cybero.config.ServerConfig;
import com.cybero.entity.GroundCracks;
import com.cybero.entity.nether.HoglinRiderEntity;
import com.cybero.entity.nether.PiglinBerserkerEntity;
import com.cybero.entity.nether.PiglinChieftainEntity;
import com.cybero.entity.nether.PiglinWarlordEntity;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.network.CameraShakePayload;
import com.cybero.network.GroundWavePayload;
import com.cybero.network.ShockwavePayload;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModDamageTypes;
import com.cybero.registry.ModItems;
import com.cybero.registry.ModParticles;
import com.cybero.registry.ModSounds;
import com.cybero.world.dragon.DragonAttacks;
import com.cybero.world.dragon.DragonLairs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Fire Dragon boss: boss bar, camera shake, breath, fireballs and melee, driven by {@link DragonBrain}.
 *
 * <p>The body carries invisible {@link DragonPart} hitboxes and is animated through {@link GeoEntity}.
 * {@link #forcePlan} asks the brain to run a named plan, for tests and commands.
 */
public class FireDragonEntity extends Monster implements GeoEntity {
    public static final int TAKEOFF_TICKS = 30;
    public static final int LAND_TICKS = 34;
    public static final int WAKE_TICKS = 32;
    /**
     * DEATH_TICKS is the length of the timer tickDeath runs once the body is down; at that count
     * the rewards are handed out and the entity is removed.
     */
    public static final int DEATH_TICKS = 80;
    public static final int ANIM_DELAY = 3;
    /** Model scale of the rendered dragon. */
    public static final float SCALE = 2.6F;
    /** Factor applied to distances and reaches for the grown body. */
    public static final double GROW = 1.9999999266404371;
    /**
     * Read only by tail(): a tail depth is stretched from the tail root at 1.875, so tail(4.2) =
     * 1.875 + (4.2 - 1.875) * 1.5 = 5.3625 model units.
     */
    private static final double TAIL_LONGER = 1.5;
    private static final float WINGS_BIGGER = 1.3333334F;
    /**
     * Height of the body pitch pivot in model units; modelPoint multiplies it by SCALE, so the
     * dragon pitches around a point 2.8125 * 2.6 = 7.3125 blocks above its feet.
     */
    public static final float BODY_PIVOT = 2.8125F;
    static final float BREAK_FREE_DAMAGE = 20.0F;

    /**
     * The ordinal is synced as a byte in DATA_MODE and the name is written to NBT, so reordering
     * changes what clients decode, and renaming a constant makes readAdditionalSaveData fall back
     * to GROUND for older saves.
     */
    public enum Mode { GROUND, TAKEOFF, FLYING, HOVER, DIVE, LANDING, SLEEP, WAKING }
    /**
     * Synced as an ordinal in DATA_BREATH; NONE is ordinal 0, which matches the default defined in
     * defineSynchedData.
     */
    public enum Breath { NONE, STREAM, INFERNO }

    /**
     * All seven accessors get their defaults in defineSynchedData; the server writes them and the
     * client reads them for animation, banking, breath particles and the displayed name.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_FLAGS = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_BREATH = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_BANK = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAT = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DATA_LOOK = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<String> DATA_NAME = SynchedEntityData.defineId(FireDragonEntity.class, EntityDataSerializers.STRING);

    /** Synced look y sentinel for "no point of interest". */
    private static final float NO_LOOK = -10000f;

    /**
     * Bit masks packed into the DATA_FLAGS byte; each is a distinct power of two, so flag() and
     * setFlag() can test and toggle one without touching the others. Five of the byte's eight bits
     * are used.
     */
    private static final int FLAG_FLAPPING = 1;
    private static final int FLAG_ENRAGED = 2;
    private static final int FLAG_CARRYING = 4;
    private static final int FLAG_IN_MOUTH = 8;
    private static final int FLAG_HEAVY_LANDING = 16;

    /**
     * Clip names must match the animation file; thenLoop clips repeat, thenPlay runs once, and
     * thenPlayAndHold stops on its last frame until movementState picks something else.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation IDLE_PROUD = RawAnimation.begin().thenPlay("misc.idle_proud");
    /**
     * How long proud() keeps reporting the proud idle after it starts, in ticks.
     */
    private static final int PROUD_TICKS = 178;
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("move.glide");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("move.hover");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("move.dive");
    private static final RawAnimation CLIMB = RawAnimation.begin().thenLoop("move.climb");
    private static final RawAnimation DESCEND = RawAnimation.begin().thenLoop("move.descend");
    /** Steep climb/descent clips. Hysteresis so a pitch near the threshold can't flicker. */
    private static final float CLIMB_FROM = -14f, DESCEND_FROM = 14f;
    /**
     * Exit threshold for both slope clips: CLIMB is held while pitch stays below -8 and DESCEND
     * while it stays above 8, so a pitch of -10 keeps an already playing CLIMB but cannot start
     * one (that needs below -14).
     */
    private static final float SLOPE_UNTIL = 8f;

    /** Pitch past which flight plays the dive clip and counts as steep for the spiral. */
    static final float STOOP_FROM = 40f;

    /**
     * Exit threshold for the dive clip: entered above STOOP_FROM (40) and held until pitch falls
     * to 30 or below.
     */
    private static final float STOOP_UNTIL = 30f;
    /** Blend length for takeoff, landing and dive transitions. */
    private static final int OPEN_TICKS = 3;
    private static final RawAnimation FIRE_GLIDE = RawAnimation.begin().thenLoop("move.fire_glide");
    private static final RawAnimation CARRY = RawAnimation.begin().thenLoop("move.carry");
    /**
     * Takeoff, landing, wake and the death clips hold their last frame, so the pose stays put if
     * the mode lasts longer than the clip.
     */
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlayAndHold("misc.takeoff");
    private static final RawAnimation LAND = RawAnimation.begin().thenPlayAndHold("misc.land");
    private static final RawAnimation LAND_HEAVY = RawAnimation.begin().thenPlayAndHold("misc.land_heavy");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop("misc.sleep");
    /**
     * One clip that plays the lie-down once and then loops the sleep pose, so the controller does
     * not need to switch clips when the dragon has settled.
     */
    private static final RawAnimation LIE_DOWN = RawAnimation.begin()
            .thenPlay("misc.lie_down")
            .thenLoop("misc.sleep");
    public static final int LIE_DOWN_TICKS = 46;
    public static final int LIE_THUD_TICKS = 22;

    private static final RawAnimation WAKE = RawAnimation.begin().thenPlayAndHold("misc.wake");
    private static final RawAnimation FALL = RawAnimation.begin().thenLoop("misc.fall");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation DIE_FALLEN = RawAnimation.begin().thenPlayAndHold("misc.die_fallen");

    /** One-shot attacks on the top layer, triggered by name. */
    public static final String ATTACK_CONTROLLER = "attack";
    /**
     * Each name here is registered as a triggerable clip in registerControllers; playAttack passes
     * these names through unchanged, so an attack name must be listed here or in HEAD_ATTACKS to
     * play.
     */
    private static final List<String> ATTACKS = List.of(
            "attack.claw_right", "attack.claw_left", "attack.bite", "attack.tail_swipe", "attack.tail_swipe_left",
            "attack.roar", "attack.grab", "attack.toss_bite", "attack.stomp", "attack.stomp_left",
            "attack.tail_slam", "misc.eat");
    /** Head clips; the mode picks the _air / _hover variant by name. */
    private static final List<String> HEAD_ATTACKS = List.of(
            "attack.breath", "attack.inferno", "attack.fireball", "attack.fireball_double",
            "attack.fireball_triple", "attack.fireball_quad", "attack.fireball_volley", "attack.scream",
            "attack.firestorm", "attack.supernova");

    /**
     * GeckoLib's per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final DragonPart head, neck, tail1, tail2, tail3, leftWing, rightWing;
    /**
     * Order matters: setId gives parts[i] the id body + i + 1, so head is always body + 1 and the
     * right wing body + 7.
     */
    private final DragonPart[] parts;

    /**
     * Package-visible so the brain and other dragon classes in the package can reach it; it is
     * ticked only from customServerAiStep, which the server runs.
     */
    final DragonBrain brain = new DragonBrain(this);
    /**
     * Ticked on the server in tick() and cleared in remove(); the impact methods add bursts to it.
     */
    final GroundCracks cracks = new GroundCracks(this);
    /**
     * Red with ten notches; setEnraged swaps it to purple, and updateBossBar decides which players
     * see it.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.translatable("entity.sundered_realms.fire_dragon"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Where the dragon returns to; the spawn position unless a lair sets it. */
    @Nullable
    BlockPos home;

    /** The hoard this dragon guards, if it belongs to a lair. */
    @Nullable
    private BlockPos lair;

    /** Damage taken from the held victim while carrying it. */
    float breakFree;
    
    /**
     * Set only around the stopRiding calls in release and devour, so refusesDismount lets those
     * dismounts through while a sneaking held player is otherwise kept aboard.
     */
    boolean releasing;

    /**
     * Counts ticks between flap sounds in serverEffects; reset to 0 each time a flap plays.
     */
    private int flapTimer;
    /**
     * Scalar flight speed carried from tick to tick by flyToward and hoverAt; flyToward
     * accelerates it toward the requested speed instead of setting velocity outright. Not saved.
     */
    private double airSpeed;
    /**
     * Current yaw rate in degrees per tick; flyToward ramps it toward the wanted rate, hoverAt
     * records the yaw change it made, and walkToward zeroes it.
     */
    private float turnSpeed;
    // 0 fed to 1 starving
    private float hunger = 0.3f;
    // by world time, so leaving and rejoining can't end a nap early
    private long slumberUntil;
    /**
     * Cached result of perch(); perchLooked makes the expensive search run once per loaded entity,
     * even when it finds nothing.
     */
    @Nullable private BlockPos perch;
    private boolean perchLooked;
    /**
     * While eating is true, positionRider slides the victim toward eatPos, using eatingTicks to
     * finish the move over 10 ticks.
     */
    private boolean eating;
    private int eatingTicks;
    // consecutive checks spent running into something
    private int blocked;
    private float desiredPitch;

    /**
     * Ticks spent in the current mode: reset by setMode only when the mode actually changes, and
     * incremented each tick on both sides.
     */
    private int modeTicks;
    /**
     * Death bookkeeping for tickDeath: landedDead latches once the body is down, and fallDeath
     * counts the ticks spent falling before that.
     */
    private boolean landedDead;
    private int fallDeath;
    /** Whether a player had hurt the dragon recently when it died. */
    private boolean killedByPlayer;

    /**
     * Spring state: clientTick pulls bank toward getBankTarget() with bankSpeed as velocity, and
     * bankO keeps last tick's value for render interpolation.
     */
    public float bankO, bank, bankSpeed; // client turn roll, springing toward the synced bank
    public float spiralO, spiral; // client dive roll
    /**
     * steepTicks counts consecutive steep client ticks; spiralT is the tick within a running
     * spiral, with -1 meaning none is running.
     */
    private int steepTicks;
    private int spiralT = -1;
    /**
     * Ticks since the last spiral ended, starting high so that wingsOpenAfterSpiral returns 0 and
     * spiralCounter returns 0 before any spiral has happened.
     */
    public int sinceSpiral = 1000;
    /** How open the wings sit. 0 tucked, 1 spread. */
    public float wingsOpen;
    /**
     * Roll direction of the current spiral, +1 or -1, chosen when the spiral starts.
     */
    private float spiralDir = 1f;
    /**
     * A spiral starts after 3 steep ticks, rolls for 24 ticks and ends at tick 60; SPIRAL_PAST is
     * the overshoot beyond a full turn, in degrees.
     */
    static final int SPIRAL_AFTER = 3, SPIRAL_ROLL = 24, SPIRAL_TICKS = 60;
    static final float SPIRAL_PAST = 35f;

    // smoothed breath charge; the data value jumps, this one swells
    public float heatO, heat;
    /** Where the rendered mouth was and where its snout pointed, for the breath particles. */
    @Nullable public Vec3 clientMouth, clientSnout;

    public float lookYaw, lookPitch;
    public long lookTime;
    public float gazeYaw, gazePitch, eyeYaw, eyePitch, nextGlance;
    public float nextBlink = 40f, blinkStart = -100f, blinkAgain = -100f;

    public boolean asleepOnArrival;

    /**
     * Set to tickCount by movementState on the tick the lie-down clip begins.
     */
    public float lieDownStart = -1000f;

    // the idle occasionally plays the proud clip
    private int proudStart = -1;
    /**
     * nextProud is the earliest tick for the next proud idle; lastBusy is the last tick the dragon
     * did anything but idle, and proud() needs 240 quiet ticks after it.
     */
    private int nextProud = 300, lastBusy;

    public int swayTick = -1;
    public float swayRate, swayYawAccel, swayPitchRate, swayPitchAccel;
    public double swayVy, swayVf;
    public float swayUpAccel, swayFwdAccel;
    public float swayRoll, swayRollRate, swayRollAccel;
    public final float[] sway = new float[22];

    /**
     * FLIGHT_SPEED multiplies both the requested speed and the acceleration in flyToward;
     * WALK_FASTER multiplies the ground step in walkToward.
     */
    static final double FLIGHT_SPEED = 4.32, WALK_FASTER = 1.5;
    /**
     * Largest bank angle flyToward will sync, in degrees either way.
     */
    static final float MAX_BANK = 80f;

    /**
     * Multiplies the turn rate the brain passes to flyToward.
     */
    static final float TURN_FASTER = 1.845f;

    /** Yaw acceleration sized so the bank flattens as the turn aligns with the target. */
    private static final float TURN_ACCEL = 0.953127f;

    /**
     * Velocity magnitude for the supernova fireball, in blocks per tick, applied to the unit
     * direction in shootSupernova.
     */
    static final double SUPERNOVA_SPEED = 1.1700000000000002;

    /**
     * Ends of the tail-slam line in model units behind the body; tailSlam maps both through
     * modelPoint and drops them to foot height.
     */
    static final Vec3 SLAM_FROM = new Vec3(0.0, 0.0, 7.0);
    static final Vec3 SLAM_TO = new Vec3(0.0, 0.0, 16.5);
    static final float HUNGER_PER_DAY = 0.2F;
    /**
     * Horizontal radius in blocks around the lair: smash skips blocks inside it, and inKeep
     * reports positions inside it.
     */
    private static final double KEEP_SAFE = 130.0;

    /**
     * Builds the seven part hitboxes, reserves a block of ids so the parts follow the body, and
     * disables vanilla head aiming in favour of the synced look point.
     */
    public FireDragonEntity(EntityType<? extends FireDragonEntity> type, Level level) {
        super(type, level);
        // Vanilla death experience is off; tickDeath awards 500 by hand, and only when a player
        // hurt the dragon recently.
        this.xpReward = 0; 
        // Keeps the dragon from despawning; removeWhenFarAway also returns false.
        this.setPersistenceRequired();

        this.head = new DragonPart(this, "head", 4.68f, 4.16f, 1.5f);
        this.neck = new DragonPart(this, "neck", 4.42f, 4.42f, 1.0f);
        this.tail1 = new DragonPart(this, "tail1", 4.16f, 3.6399999f, 1.0f);
        this.tail2 = new DragonPart(this, "tail2", 3.3799996f, 3.1200001f, 1.0f);
        this.tail3 = new DragonPart(this, "tail3", 2.86f, 2.6f, 1.0f);
        this.leftWing = new DragonPart(this, "left_wing", 23.920002f, 2.3999999f, 1.0f);
        this.rightWing = new DragonPart(this, "right_wing", 23.920002f, 2.3999999f, 1.0f);
        // The array is handed out by getParts and walked by setId and tickParts, so its order
        // fixes each part's id offset.
        this.parts = new DragonPart[]{head, neck, tail1, tail2, tail3, leftWing, rightWing};
        // reserve ids for the parts right after this one, so head.getId() is always this + 1
        this.setId(ENTITY_COUNTER.getAndAdd(this.parts.length + 1) + 1);

        // Culling is off because the wings and tail reach far outside the body box;
        // getBoundingBoxForCulling widens the box as well.
        this.noCulling = true;

        // the head is aimed by the synced look point, not by the vanilla look control
        this.lookControl = new LookControl(this) {
            // Empty on purpose: the head follows DATA_LOOK through lookDirection, so vanilla's
            // look control must not turn it.
            @Override public void tick() {}
        };
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The base stats of the fight: 500 health, full knockback resistance, 3-block step height
        // and a 192-block follow range.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 500.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25) 
                .add(Attributes.FOLLOW_RANGE, 192.0)
                .add(Attributes.STEP_HEIGHT, 3.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0);
    }

    @Override
    public void setId(int id) {
        // ENTITY_COUNTER.getAndAdd(8) returns the old counter c and advances it by 8; the
        // constructor passes c + 1 here, so the body takes c + 1, the parts take c + 2 through c +
        // 8, and the next entity gets c + 9.
        super.setId(id);
        // Re-stamps the part ids whenever the body id changes, so a client assigning the id from
        // the spawn packet also ends up with part ids matching the server's.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override
    public boolean isMultipartEntity() { return true; }

    @Override
    public PartEntity<?>[] getParts() { return parts; }

    /**
     * Gives typed access to the same array, without the PartEntity wildcard that getParts returns.
     */
    public DragonPart[] dragonParts() { return parts; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: grounded, no flags, no breath, flat bank, cold, no look point (y at NO_LOOK),
        // and an empty name that finalizeSpawn fills in.
        builder.define(DATA_MODE, (byte) Mode.GROUND.ordinal());
        builder.define(DATA_FLAGS, (byte) 0);
        builder.define(DATA_BREATH, (byte) 0);
        builder.define(DATA_BANK, 0f);
        builder.define(DATA_HEAT, 0f);
        builder.define(DATA_LOOK, new Vector3f(0f, NO_LOOK, 0f));
        builder.define(DATA_NAME, "");
    }

    /** The brain moves the body by hand; no goals compete with it. */
    @Override
    protected void registerGoals() {
        // deliberately empty
    }

    // body = facing, on the ground and in the air
    protected BodyRotationControl createBodyControl() {
        // Only the client tick is overridden: it copies the entity yaw straight into body and head
        // yaw, so the rendered body never lags behind the direction the brain sets.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                yBodyRot = getYRot();
                yHeadRot = getYRot();
            }
        };
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Runs vanilla spawn setup first, then fills in what it lacks.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // The name seed is the XOR of the two UUID halves, so the same UUID always produces the
        // same name; a name already set (for example by a lair) is kept.
        if (getDragonName().isEmpty()) setDragonName(DragonNames.generate(getUUID().getMostSignificantBits() ^ getUUID().getLeastSignificantBits()));
        // Home defaults to the spawn block unless setLair already set it.
        if (home == null) home = blockPosition();
        return result;
    }

    public Mode getMode() {
        int i = entityData.get(DATA_MODE);
        // A byte outside the enum's range decodes to GROUND instead of throwing.
        return i >= 0 && i < Mode.values().length ? Mode.values()[i] : Mode.GROUND;
    }

    void setMode(Mode mode) {
        if (mode != getMode()) {
            entityData.set(DATA_MODE, (byte) mode.ordinal());
            // Only a real change resets modeTicks; setting the same mode again leaves the counter
            // running.
            modeTicks = 0;
        }
        boolean airborne = mode == Mode.FLYING || mode == Mode.HOVER || mode == Mode.DIVE;
        // Gravity is refreshed on every call; TAKEOFF has no gravity so the body can rise, while
        // LANDING, GROUND, SLEEP and WAKING fall normally.
        setNoGravity(airborne || mode == Mode.TAKEOFF);
    }

    int modeTicks() { return modeTicks; }

    /** In the air, taking off included. */
    public boolean isAirborne() {
        Mode mode = getMode();
        // Counts TAKEOFF as airborne, unlike the gravity check in setMode, so head reach, the
        // mouth and the parts already use the flying layout while the dragon lifts off.
        return mode == Mode.FLYING || mode == Mode.HOVER || mode == Mode.DIVE || mode == Mode.TAKEOFF;
    }

    private boolean flag(int bit) { return (entityData.get(DATA_FLAGS) & bit) != 0; }

    private void setFlag(int bit, boolean on) {
        int flags = entityData.get(DATA_FLAGS);
        // Read-modify-write of the whole byte; the new value is written even when the bit was
        // already in the wanted state.
        entityData.set(DATA_FLAGS, (byte) (on ? flags | bit : flags & ~bit));
    }

    public boolean isFlapping() { return flag(FLAG_FLAPPING); }
    public boolean isEnraged() { return flag(FLAG_ENRAGED); }
    void setEnraged(boolean enraged) {
        // The enraged bit also switches breath and heat particles to their soul variants on the
        // client.
        setFlag(FLAG_ENRAGED, enraged);
        bossEvent.setColor(enraged ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED);
    }
    public boolean isCarrying() { return flag(FLAG_CARRYING); }
    public boolean isHoldingInMouth() { return flag(FLAG_IN_MOUTH); }

    public Breath getBreath() {
        int i = entityData.get(DATA_BREATH);
        return i >= 0 && i < Breath.values().length ? Breath.values()[i] : Breath.NONE;
    }

    /**
     * Takes effect on both sides: serverEffects applies breath damage and clientTick draws the
     * flames whenever this is not NONE.
     */
    void setBreath(Breath breath) { entityData.set(DATA_BREATH, (byte) breath.ordinal()); }

    /** 0 to 1: how far the breath is charged. */
    public float getHeat() { return entityData.get(DATA_HEAT); }

    /**
     * Values outside 0 to 1 are clamped, so setHeat(1.5f) stores 1.
     */
    void setHeat(float heat) { entityData.set(DATA_HEAT, Mth.clamp(heat, 0f, 1f)); }

    public float getBankTarget() { return entityData.get(DATA_BANK); }

    /** The point the head is aimed at, or null for none. */
    @Nullable
    public Vec3 getLook() {
        Vector3f v = entityData.get(DATA_LOOK);
        // Any synced y at or below -9999 means no look point, which covers the NO_LOOK default of
        // -10000.
        return v.y() <= -9999f ? null : new Vec3(v.x(), v.y(), v.z());
    }

    // only resync when the point actually moved
    void setLook(@Nullable Vec3 at) {
        // Clearing the point is stored as the NO_LOOK vector, so getLook returns null for it.
        Vector3f now = entityData.get(DATA_LOOK);
        Vector3f next = at == null ? new Vector3f(0f, NO_LOOK, 0f) : new Vector3f((float) at.x, (float) at.y, (float) at.z);
        // The squared-distance test skips moves under 0.1 blocks; a switch between a real point
        // and none is a jump of thousands of blocks in y, so it is always sent.
        if (now.distanceSquared(next) > 0.01f) entityData.set(DATA_LOOK, next);
    }

    public String getDragonName() { return entityData.get(DATA_NAME); }
    void setDragonName(String name) {
        entityData.set(DATA_NAME, name);
        // The bar shows getName(), so a custom name still overrides the generated one on the boss
        // bar.
        bossEvent.setName(getName());
    }

    /** A custom name wins; otherwise the generated dragon name, if any. */
    @Override
    public Component getName() {
        // A name tag or command name takes priority over the generated name, and an empty
        // generated name falls back to the entity type's name.
        if (hasCustomName()) return super.getName();
        String name = getDragonName();
        return name.isEmpty() ? super.getName() : Component.literal(name);
    }
    
    // model math

    /**
     * A model point in world space: +x dragon-left, +y model-up, +z toward the tail, in model units,
     * with the body pitch applied around the model pivot.
     */
    public static Vec3 modelPoint(Vec3 base, float yaw, float pitch, double x, double y, double z) {
        // Pitch is negated because positive pitch in the game points the nose down; up is the
        // angle the nose rises by.
        double yr = yaw * Mth.DEG_TO_RAD, up = -pitch * Mth.DEG_TO_RAD;
        // Yaw 0 faces +z here: fwd = (0, 0, 1) and left = (1, 0, 0), matching the game's yaw
        // convention.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr)); // the nose unit in the yaw plane
        Vec3 left = new Vec3(Math.cos(yr), 0, Math.sin(yr));
        // forward and up axes after pitching
        Vec3 f2 = fwd.scale(Math.cos(up)).add(0, Math.sin(up), 0);
        // u2 is the body's up axis tipped by the same pitch, so f2 and u2 stay perpendicular.
        Vec3 u2 = new Vec3(0, Math.cos(up), 0).subtract(fwd.scale(Math.sin(up)));
        double pivot = BODY_PIVOT * SCALE;
        // The point is built around the pivot: lift to the pivot, then offset along left, tipped
        // up and forward. Model z is negated so +z goes toward the tail. Example at yaw 0 and
        // pitch 0: model (0, 0, -5) gives base + (0, 7.3125, 0) + (0, -7.3125, 0) + (0, 0, 13),
        // which is 13 blocks ahead at foot height, the spot eatPos uses.
        return base.add(0, pivot, 0)
                .add(left.scale(x * SCALE))
                .add(u2.scale(y * SCALE - pivot))
                .add(f2.scale(-z * SCALE));
    }

    public Vec3 modelPoint(double x, double y, double z) {
        // Uses the current position, yaw and pitch, so the result follows the body from one tick
        // to the next.
        return modelPoint(position(), getYRot(), getXRot(), x, y, z);
    }
    
    // whole-body turns

    /**
     * The dive roll: a full turn plus an overshoot over the first {@link #SPIRAL_ROLL} ticks, then a
     * damped settle back to 360 degrees that fades out by {@link #SPIRAL_TICKS}.
     */
    static float spiralAngle(float t) {
        // Two phases: a smootherstep roll up to tick 24, then a damped return toward 360 degrees
        // that fades out at tick 60.
        if (t <= SPIRAL_ROLL) {
            // smootherstep, scaled to overshoot past the full turn
            float k = Mth.clamp(t / SPIRAL_ROLL, 0f, 1f);
            // 6k^5 - 15k^4 + 10k^3 runs from 0 to 1 with zero slope at both ends; at t = 24 it is
            // 1, so the roll reaches 395, that is 360 plus SPIRAL_PAST.
            return 395f * k * k * k * (10f + k * (-15f + 6f * k));
        }
        float u = (t - SPIRAL_ROLL) / 20f;
        float tau = 0.33f;
        // A critically damped curve that starts at 1 and decays without going negative. Example at
        // t = 34: u = 0.5, back = (1 + 1.515) * e^-1.515, about 0.553, and fade is 1, so the angle
        // is about 360 + 35 * 0.553 = 379.3.
        float back = (1f + u / tau) * (float) Math.exp(-u / tau);
        float fade = Mth.clamp((SPIRAL_TICKS - t) / 12f, 0f, 1f);
        // The fade smoothsteps the leftover overshoot to zero over the last 12 ticks, so the angle
        // is exactly 360 at t = 60, where clientTick resets it to 0.
        return 360f + SPIRAL_PAST * back * fade * fade * (3f - 2f * fade);
    }

    /** How open the wings are through the end of the roll and shortly after it. */
    public float wingsOpenAfterSpiral() {
        if (spiralT >= 0) {
            // During the roll the wings stay tucked until 72% of SPIRAL_ROLL (about tick 17.3) and
            // then smoothstep open by tick 24; past that k is clamped at 1.
            float k = Mth.clamp((spiralT / (float) SPIRAL_ROLL - 0.72f) / 0.28f, 0f, 1f);
            return k * k * (3f - 2f * k);
        }
        // After the spiral they stay fully open for the first few ticks, since (20 - 4) / 16 = 1,
        // and then close linearly to 0 by tick 20.
        return Mth.clamp((20 - sinceSpiral) / 16f, 0f, 1f);
    }

    /** Counter-roll for the tail during and after the spiral: a wind-up, then a damped swing. */
    public float spiralCounter(float partial) {
        // Time keeps counting past the roll through sinceSpiral, so the tail swing continues after
        // spiralT resets; beyond 200 ticks t becomes huge and the swing is zero.
        float t = spiralT >= 0 ? spiralT + partial
                : sinceSpiral < 200 ? SPIRAL_TICKS + sinceSpiral + partial : 1e6f;
        if (t < SPIRAL_ROLL) {
            // Wind-up: nothing until 75% of the roll (tick 18), then a smoothstep to 28 degrees
            // against the roll direction by tick 24.
            float k = Mth.clamp((t / SPIRAL_ROLL - 0.75f) / 0.25f, 0f, 1f);
            return -spiralDir * 28f * k * k * (3f - 2f * k);
        }
        float u = (t - SPIRAL_ROLL) / 20f;
        if (u > 2.8f) return 0;
        // A damped cosine that starts at the wind-up value (exp(0) * cos(0) = 1), with a period of
        // 2.2 in u (44 ticks) and decay 0.85; it is cut to 0 past u = 2.8, that is tick 80.
        return -spiralDir * 28f * (float) (Math.exp(-u / 0.85) * Math.cos(6.2831855f * u / 2.2f));
    }

    public Vec3 neckBase() {
        // Neck root in model units, forward of the body centre; lookDirection, mouthPos and
        // tickParts all measure from it.
        return modelPoint(0, 3.4625, -1.95);
    }

    /** Where the head should point, with the neck as the pivot. */
    public Vec3 lookDirection() {
        float yaw = getYRot();
        // With no look point the head rests slightly nose-down (positive pitch), a little more on
        // the ground than in the air.
        float pitch = isAirborne() ? 4f : 6f;
        Vec3 look = getLook();
        if (look != null) {
            Vec3 d = look.subtract(neckBase());
            double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
            // atan2(dz, dx) - 90 converts a horizontal vector to the game's yaw: for d = (0, 0, 1)
            // it gives 90 - 90 = 0, facing +z.
            float wantYaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
            // the neck turns at most 75 degrees off the body
            yaw += Mth.clamp(Mth.wrapDegrees(wantYaw - yaw), -75f, 75f);
            // Pitch is limited to 50 degrees up and 80 down. Example: a point 10 blocks above the
            // neck and 10 away horizontally gives -atan2(10, 10) = -45.
            pitch = Mth.clamp((float) (-Mth.atan2(d.y, horizontal) * Mth.RAD_TO_DEG), -50f, 80f);
        }
        // Returns a unit vector; with a target straight behind the body the yaw clamp leaves the
        // head turned 75 degrees off the body instead of facing backward.
        return Vec3.directionFromRotation(pitch, yaw);
    }

    /** The mouth, for breath and fireballs; the head sits higher on the ground than in flight. */
    public Vec3 mouthPos() {
        Mode mode = getMode();
        // Height of the mouth above the neck root, in model units before SCALE: on the ground 1.6
        // * 2.6 = 4.16 blocks, hovering 2.6, otherwise 0.78.
        double rise = switch (mode) {
            case GROUND, LANDING -> 1.6;
            case HOVER -> 1.0;
            default -> 0.3;
        } * SCALE;
        // Distance along the look direction: 3.8 * 2.6 = 9.88 blocks on the ground and 4.4 * 2.6 =
        // 11.44 otherwise.
        double reach = (mode == Mode.GROUND || mode == Mode.LANDING ? 3.8 : 4.4) * SCALE;
        return neckBase().add(0, rise, 0).add(lookDirection().scale(reach));
    }

    /** The forepaw, where carried victims hang. */
    public Vec3 clawPos() {
        // Under the chest and forward of it; positionRider hangs claw-held victims 0.8 of their
        // height below this point.
        return modelPoint(0, 0.57, -1.875);
    }

    /** Moves the part hitboxes along with the body, head and neck following the look direction. */
    private void tickParts() {
        // remember where everything was, so the parts interpolate from there
        Vec3[] old = new Vec3[parts.length];
        // Positions are taken before moving, so the loop at the end can set each part's previous
        // position.
        for (int i = 0; i < parts.length; i++) old[i] = parts[i].position();

        Vec3 dir = lookDirection();
        Vec3 base = neckBase();
        Mode mode = getMode();
        // The head rises 1.4 * 2.6 = 3.64 blocks on the ground, while landing or asleep, and 0.4 *
        // 2.6 = 1.04 in the other modes.
        double rise = (mode == Mode.GROUND || mode == Mode.LANDING || mode == Mode.SLEEP ? 1.4 : 0.4)
                * SCALE;
        // The neck box sits half the head's rise up and a fixed 4.16 blocks along the look
        // direction, so it bends with the head.
        part(neck, base.add(0, rise * 0.5, 0).add(dir.scale(4.159999847412109)));
        // The head box sits 3.9 * 2.6 = 10.14 blocks along the look when airborne and 8.84 on the
        // ground.
        part(head, base.add(0, rise, 0).add(dir.scale((isAirborne() ? 3.9 : 3.4) * SCALE)));
        // The tail boxes follow the body only, stretched through tail(), so they pitch with the
        // body but ignore the look point.
        part(tail1, modelPoint(0, 2.6, tail(4.2)));
        part(tail2, modelPoint(0, 2.05, tail(7.4)));
        part(tail3, modelPoint(0, 1.95, tail(10.6)));

        // Wings count as spread only in full flight; during TAKEOFF they stay folded beside the
        // back.
        boolean spread = isAirborne() && mode != Mode.TAKEOFF;
        double out = 11.600000345706938;
        // Spread wing boxes sit 11.6 model units (30.16 blocks) to each side; folded ones 1.3
        // units (3.38 blocks). Positive x is the dragon's left.
        part(leftWing, spread ? modelPoint(out, 3.76, 1.0) : modelPoint(1.3, 4.06, 1.3));
        part(rightWing, spread ? modelPoint(-out, 3.76, 1.0) : modelPoint(-1.3, 4.06, 1.3));

        // setPos does not touch the previous-position fields, so they are filled by hand here;
        // anything interpolating a part between ticks then moves it from last tick's place to this
        // one.
        for (int i = 0; i < parts.length; i++) {
            parts[i].xo = old[i].x;
            parts[i].yo = old[i].y;
            parts[i].zo = old[i].z;
            parts[i].xOld = old[i].x;
            parts[i].yOld = old[i].y;
            parts[i].zOld = old[i].z;
        }
    }

    /** A tail depth stretched by {@link #TAIL_LONGER} from the tail root. */
    static double tail(double z) { return 1.875 + (z - 1.875) * TAIL_LONGER; }

    /** Centers a part hitbox on the given point. */
    private static void part(DragonPart part, Vec3 center) {
        // setPos takes the bottom-centre of the box, so half the height is subtracted to centre
        // the box on the point.
        part.setPos(center.x, center.y - part.getBbHeight() / 2, center.z);
    }
    
    // flight kinematics

    /** Turn, climb and accelerate toward the target, pulling up over terrain ahead. */
    void flyToward(Vec3 target, double speed, float turnRate, double clearance) {
        // The brain passes unscaled values; speed, turn rate and clearance are scaled to the grown
        // body here, so callers never apply the factors themselves.
        speed *= FLIGHT_SPEED; turnRate *= TURN_FASTER; clearance *= GROW;
        Vec3 pos = position();
        Vec3 to = target.subtract(pos);
        double horizontal = Math.sqrt(to.x * to.x + to.z * to.z);

        // Within half a block horizontally the yaw is kept, so a target almost straight above or
        // below does not swing the heading around.
        float wantYaw = horizontal < 0.5 ? getYRot() : (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
        float wantPitch = (float) (-Mth.atan2(to.y, Math.max(horizontal, 0.1)) * Mth.RAD_TO_DEG);
        // Climbs are capped at 45 degrees; dives may reach 80 degrees nose-down, normal flight 55.
        wantPitch = Mth.clamp(wantPitch, -45f, getMode() == Mode.DIVE ? 80f : 55f);
        boolean diving = getMode() == Mode.DIVE;

        double current = airSpeed;
        // Look-ahead uses at least 0.4 blocks per tick, so a nearly stopped dragon still checks
        // the ground in front of it.
        double ahead = Math.max(current, 0.4);
        // a dive doesn't look for ground beyond the target
        double limit = diving ? to.length() - 5.999999779921311 : Double.MAX_VALUE;
        // Probes the ground along the current heading at 4, 10, 18 and 28 ticks of travel; the
        // first probe below ground plus clearance forces a climb and ends the search. Example: 3
        // blocks short of clearance gives need * 6 = 18, so the pitch goes to at most -18 (clamped
        // between -10 and -50).
        for (int t : new int[]{4, 10, 18, 28}) {
            // In a dive, limit stops probes past a point about 6 blocks short of the target, so
            // the ground under the target does not pull the dive up.
            if (ahead * t > limit) break;
            Vec3 p = pos.add(Vec3.directionFromRotation(getXRot(), getYRot()).scale(ahead * t));
            int ground = groundHeight(p.x, p.z);
            double need = ground + clearance - p.y;
            if (need > 0) {
                wantPitch = Math.min(wantPitch, (float) -Mth.clamp(need * 6, 10, 50));
                break;
            }
        }

        // flat against a wall: climb
        if (horizontalCollision) wantPitch = -45f;
        // Dives turn with a larger yaw acceleration than level flight.
        float turnAccel = diving ? 2.3828175f : TURN_ACCEL;
        // full rate while far off, easing in so the turn stops on the heading
        float err = Mth.wrapDegrees(wantYaw - getYRot());
        // sqrt(2 * a * |err|) is the rate from which steady deceleration a stops exactly on the
        // heading. Example with a = 0.953 and a 10-degree error: sqrt(19.06) is about 4.37, so the
        // wanted rate is 4.37 unless turnRate is lower.
        float wantRate = Math.signum(err)
                * Math.min(turnRate, (float) Math.sqrt(2 * turnAccel * Math.abs(err)));
        // The actual rate moves toward the wanted one by at most turnAccel per tick, in both
        // directions.
        turnSpeed = Mth.approach(turnSpeed, wantRate, turnAccel);
        float yaw = getYRot() + turnSpeed;
        // Snaps onto the heading once the error is under half a degree and the rate is small
        // enough to stop within one step, so the yaw settles instead of oscillating.
        if (Math.abs(err) < 0.5f && Math.abs(turnSpeed) <= turnAccel) {
            yaw = wantYaw;
            turnSpeed = 0f;
        }
        // The yaw change actually made this tick, used for banking and for the flap decision.
        float yawRate = Mth.wrapDegrees(yaw - getYRot());

        // Pitch changes by up to 6 degrees per tick in a dive, otherwise 3 plus 1.2 per block per
        // tick of speed.
        float pitch = Mth.approach(getXRot(), wantPitch, diving ? 6f : 3f + (float) current * 1.2f);
        // Per-tick speed change after the FLIGHT_SPEED factor: 0.1512 speeding up, 0.3024 speeding
        // up in a dive, 0.216 slowing down.
        double accel = speed > current ? (diving ? 0.07 : 0.035) : 0.05;
        accel *= FLIGHT_SPEED;
        // The clamp lets the speed reach the requested value without overshooting it.
        double newSpeed = current + Mth.clamp(speed - current, -accel, accel);
        // climbing steeply costs speed
        if (pitch < -15f) newSpeed = Math.min(newSpeed, speed * 0.85);

        // Velocity is rebuilt from pitch, yaw and speed every tick, so no sideways momentum
        // carries over between ticks.
        setYRot(yaw);
        setXRot(pitch);
        airSpeed = newSpeed;
        setDeltaMovement(Vec3.directionFromRotation(pitch, yaw).scale(newSpeed));

        // Bank mixes the wanted and the actual turn rate. Example: wantRate 3 and yawRate 2 give
        // (1.8 + 0.8) * 14 = 36.4 degrees, within the ±80 clamp.
        float bank = Mth.clamp((wantRate * 0.6f + yawRate * 0.4f) * 14f,
                -MAX_BANK, MAX_BANK);
        // The synced bank moves at most 5 degrees per tick; the client springs toward it in
        // clientTick.
        entityData.set(DATA_BANK, Mth.approach(getBankTarget(), bank, 5f));

        // flap while climbing, slow, carrying or turning hard, and part of every cycle anyway
        setFlag(FLAG_FLAPPING, pitch < -6f || newSpeed < 3.24
                || isCarrying() || Math.abs(yawRate) > 3.5f || tickCount % 200 < 70);
    }

    /** Station-keeping: bleed off speed and drift toward the point instead of flying into it. */
    void hoverAt(Vec3 point, @Nullable Vec3 face) {
        // Keeps 80% of the old velocity and adds 3.5% of the offset to the point, so the dragon
        // drifts in and slows as it closes instead of overshooting.
        Vec3 velocity = getDeltaMovement().scale(0.8).add(point.subtract(position()).scale(0.035));
        // The cap shrinks by 12% of airSpeed each tick until it reaches 0.7, so speed left over
        // from flight bleeds off gradually.
        double most = Math.max(0.7, airSpeed * 0.88);
        if (velocity.length() > most) velocity = velocity.normalize().scale(most);
        setDeltaMovement(velocity);
        airSpeed = velocity.length();

        float yawBefore = getYRot();
        if (face != null) {
            Vec3 d = face.subtract(position());
            // Turns at most 5 degrees per tick toward the face point; with no face point the yaw
            // is left alone.
            setYRot(Mth.approachDegrees(getYRot(), (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f, 5f));
        }
        // Records the turn made this tick so the next flyToward call starts from the current yaw
        // rate.
        turnSpeed = Mth.wrapDegrees(getYRot() - yawBefore);
        // Hovering holds the body nose-up at 28 degrees, levels the bank and keeps the wings
        // beating.
        setXRot(Mth.approach(getXRot(), -28f, 2.5f));
        entityData.set(DATA_BANK, Mth.approach(getBankTarget(), 0f, 3f));
        setFlag(FLAG_FLAPPING, true);
    }

    /** Ground movement without pathfinding: face the way you want to go and walk forward, slowly while turning. */
    void walkToward(Vec3 target, double speed) {
        Vec3 d = target.subtract(position());
        float wantYaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        // Turns at most 7 degrees per tick.
        float yaw = Mth.approachDegrees(getYRot(), wantYaw, 7f);
        setYRot(yaw);
        turnSpeed = 0f;

        // Full speed only while the heading is within 45 degrees of the target, 20% otherwise, so
        // the dragon turns nearly in place before setting off. The speed is scaled by GROW and
        // WALK_FASTER, about 3 times the value passed in.
        double move = (Math.abs(Mth.wrapDegrees(wantYaw - yaw)) < 45 ? speed : speed * 0.2) * GROW * WALK_FASTER;
        Vec3 dir = Vec3.directionFromRotation(0f, yaw).scale(move);
        // Vertical velocity is kept so gravity and steps still act.
        setDeltaMovement(dir.x, getDeltaMovement().y, dir.z);
        groundPose();
    }

    /** Stop on the spot and, if given a point, turn toward it. */
    void standFacing(@Nullable Vec3 face, float rate) {
        if (face != null) {
            Vec3 d = face.subtract(position());
            setYRot(Mth.approachDegrees(getYRot(), (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f, rate));
        }
        // Horizontal motion is zeroed and vertical kept, so the dragon stops but still falls.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        groundPose();
    }

    private void groundPose() {
        // Ground poses level the pitch and bank at 4 degrees per tick and stop flapping.
        setXRot(Mth.approach(getXRot(), 0f, 4f));
        entityData.set(DATA_BANK, Mth.approach(getBankTarget(), 0f, 4f));
        setFlag(FLAG_FLAPPING, false);
    }

    // an unloaded column has no heightmap; assume ground a little below
    int groundHeight(double x, double z) {
        // The column is taken at the dragon's own height; only x and z matter for the heightmap.
        BlockPos pos = BlockPos.containing(x, getY(), z);
        if (!level().isLoaded(pos)) return Mth.floor(getY()) - 8;
        // MOTION_BLOCKING gives the y of the first free block above the top blocking block.
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }
    
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // The dragon takes no fall damage, so a long fall while dying never becomes a second
        // death.
        return false;
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public void push(Entity entity) {}

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn up to 256 blocks away.
        return distance < 256 * 256;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // wings, neck and tail reach far past the body box
        return getBoundingBox().inflate(47.99999823937049, 21.999999193044808, 47.99999823937049);
    }

    @Override
    public void tick() {
        // Vanilla tick first, so movement and the AI step have already run when the effects below
        // use the new position.
        super.tick();
        modeTicks++;
        if (level().isClientSide()) {
            clientTick();
        } else {
            // Server-only work: ground cracks, sounds and breath damage, and block smashing while
            // alive.
            cracks.tick();
            serverEffects();
            if (!isDeadOrDying()) smashThrough();
        }
        // Runs on both sides, so client-side part hitboxes follow the body too.
        tickParts();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The brain stops while dying; tickDeath takes over from here.
        if (isDeadOrDying()) return;
        // a lair dragon that lost its claim on the lair is a duplicate
        if (lair != null && tickCount % 20 == 0 && level() instanceof ServerLevel level
                && !DragonLairs.get(level).claim(lair, this)) {
            // The claim is checked every 20 ticks; a dragon whose lair claim fails is discarded
            // without dying, so no egg and no experience.
            discard();
            return;
        }
        // The brain runs before the boss bar update, so the bar reflects this tick's fight state.
        brain.tick();
        updateBossBar();
        // 8.333333e-06 per tick adds about 0.2 over a 24000-tick day; asleep the rate is cut to
        // 30%. Hunger is capped at 1.
        hunger = Math.min(1f, hunger + 8.333333e-06f * (getMode() == Mode.SLEEP ? 0.3f : 1f));
        // Counts up only while eating, for positionRider's slide toward eatPos.
        if (eating) eatingTicks++;
    }

    private void serverEffects() {
        ServerLevel level = (ServerLevel) level();
        Mode mode = getMode();
        // Flap sounds play only in FLYING or HOVER while flapping, every 18 ticks when hovering
        // and every 26 when flying.
        if (isFlapping() && (mode == Mode.FLYING || mode == Mode.HOVER) && !isDeadOrDying()) {
            int period = mode == Mode.HOVER ? 18 : 26;
            if (++flapTimer >= period) {
                flapTimer = 0;
                // Pitch varies between 0.85 and 0.95.
                playSound(ModSounds.DRAGON_FLAP.get(), 4f, 0.85f + random.nextFloat() * 0.1f);
            }
        }
        Breath breath = getBreath();
        if (breath != Breath.NONE && !isDeadOrDying()) {
            Vec3 look = getLook();
            // Damage and block effects run every tick while breathing, but only with a look point
            // to aim at.
            if (look != null) DragonFire.breathe(this, level, mouthPos(), look, breath == Breath.INFERNO);
            // The breath sound replays every 8 ticks, louder for INFERNO.
            if (tickCount % 8 == 0) {
                playSound(ModSounds.DRAGON_BREATH.get(), breath == Breath.INFERNO ? 5f : 3f,
                        0.6f + random.nextFloat() * 0.15f);
            }
        }
        // Idle snorts: a 1 in 90 chance per tick asleep, 1 in 160 on the ground.
        if ((mode == Mode.GROUND || mode == Mode.SLEEP) && random.nextInt(mode == Mode.SLEEP ? 90 : 160) == 0) {
            Vec3 m = mouthPos();
            level.sendParticles(ParticleTypes.LARGE_SMOKE, m.x, m.y, m.z, 4, 0.2, 0.1, 0.2, 0.02);
            playSound(ModSounds.DRAGON_SNORT.get(), 1f, 0.5f + random.nextFloat() * 0.1f);
        }
    }

    private void clientTick() {
        // Previous values are saved before anything changes, so render interpolation between the
        // two is correct.
        bankO = bank;
        spiralO = spiral;
        // a steep dive held for a few ticks starts the spiral roll
        boolean steep = getMode() == Mode.DIVE || getMode() == Mode.FLYING && getXRot() > STOOP_FROM;
        // Dying or leaving the steep state resets the counter, so a spiral needs three unbroken
        // steep ticks.
        steepTicks = steep && !isDeadOrDying() ? steepTicks + 1 : 0;
        // Testing for == rather than >= starts a spiral only once per steep stretch, not again
        // after one finishes.
        if (spiralT < 0 && steepTicks == SPIRAL_AFTER) {
            spiralT = 0;
            // The roll follows the bank when it is clearly over 2 degrees either way; otherwise
            // the parity of the entity id picks a side, so the same dragon rolls the same way each
            // time.
            spiralDir = getBankTarget() > 2f ? 1f
                    : getBankTarget() < -2f ? -1f : (getId() & 1) == 0 ? 1f : -1f;
        }
        // Zero throughout a spiral, counting up afterwards.
        sinceSpiral = spiralT >= 0 ? 0 : sinceSpiral + 1;
        if (spiralT >= 0) {
            spiralT++;
            spiral = spiralDir * spiralAngle(spiralT);
            if (spiralT >= SPIRAL_TICKS) {
                spiral = 0f;
                // On the last tick the angle jumps from 360 to 0; shifting the previous value by a
                // full turn in the same direction keeps interpolation from unwinding a whole turn
                // backwards in one frame.
                spiralO -= 360f * spiralDir;
                spiralT = -1;
            }
        }
        // A damped spring: pulled by 8% of the gap and damped by 32% of its speed each tick.
        // Example with target 40 from rest: speed 3.2 and bank 3.2 after the first tick.
        bankSpeed += (getBankTarget() - bank) * 0.08f - bankSpeed * 0.32f;
        bank += bankSpeed;
        heatO = heat;
        float wantHeat = getHeat();
        // Heat rises by 25% of the gap per tick but falls by only 8%, so the glow builds fast and
        // fades slowly.
        heat += (wantHeat - heat) * (wantHeat > heat ? 0.25f : 0.08f);

        Breath breath = getBreath();
        // use the rendered mouth when it is fresh and near
        boolean drawn = clientMouth != null && clientMouth.distanceToSqr(position()) < 1023.999924879809;
        // The rendered mouth is used only when it was recorded within about 32 blocks of the body;
        // otherwise the computed mouthPos stands in.
        Vec3 mouth = drawn ? clientMouth : mouthPos();
        if (breath != Breath.NONE && !isDeadOrDying()) {
            Vec3 look = getLook();
            // Without a look point the flames follow the head's own look direction.
            Vec3 dir = look != null ? look.subtract(mouth).normalize() : lookDirection();
            // Keeps the jet within 35 degrees of where the rendered snout points, so the flames
            // don't leave the mouth sideways.
            if (drawn && clientSnout != null) dir = within(dir, clientSnout, 35.0);
            boolean inferno = breath == Breath.INFERNO;
            ParticleOptions flame = isEnraged() ? ModParticles.SOUL_DRAGON_FLAME.get() : ModParticles.DRAGON_FLAME.get();
            // 60 particles per tick for INFERNO, 27 for a normal stream, each with a random spread
            // around the aim.
            int count = inferno ? 60 : 27;
            Vec3 carried = getDeltaMovement();
            for (int i = 0; i < count; i++) {
                double speed = (inferno ? 3.0 + random.nextDouble() * 1.8 : 2.6 + random.nextDouble() * 1.5) * 1.5;
                double spread = inferno ? 0.29 : 0.15;
                Vec3 v = dir.add(random.nextGaussian() * spread, random.nextGaussian() * spread,
                        random.nextGaussian() * spread).normalize().scale(speed).add(carried);
                // Each particle starts a random fraction along half its first step, which spreads
                // the jet out instead of starting every flame at one point.
                double back = random.nextDouble();
                level().addParticle(flame, mouth.x + v.x * back * 0.5, mouth.y + v.y * back * 0.5,
                        mouth.z + v.z * back * 0.5, v.x, v.y, v.z);
            }
            // Adds a lava particle on about one tick in three.
            if (random.nextInt(3) == 0) level().addParticle(ParticleTypes.LAVA, mouth.x, mouth.y, mouth.z, 0, 0, 0);
        }
        // Embers and smoke at the mouth once heat passes 0.25, more likely as it rises: at heat 1
        // there is a 60% chance per tick.
        if (heat > 0.25f && random.nextFloat() < heat * 0.6f) {
            level().addParticle(isEnraged() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                    mouth.x + random.nextGaussian() * 0.2, mouth.y - 0.1, mouth.z + random.nextGaussian() * 0.2,
                    0, -0.02, 0);
            level().addParticle(ParticleTypes.SMOKE, mouth.x, mouth.y, mouth.z, 0, 0.03, 0);
        }
    }

    /** Clamps a unit direction to a cone of the given half-angle around a unit axis. */
    public static Vec3 within(Vec3 dir, Vec3 axis, double degrees) {
        // Both vectors are assumed to be unit length, so the dot product is the cosine of the
        // angle between them.
        double cos = dir.dot(axis);
        double limit = Math.cos(Math.toRadians(degrees));
        if (cos >= limit) return dir;
        // The part of dir perpendicular to the axis gives the direction to tilt in.
        Vec3 side = dir.subtract(axis.scale(cos));
        // A dir pointing straight against the axis has no sideways part, so the axis itself is
        // returned.
        if (side.lengthSqr() < 1e-6) return axis;
        side = side.normalize();
        // Rebuilds a unit vector on the cone's edge in the same plane: at 35 degrees, axis * cos35
        // + side * sin35, whatever the input's original angle.
        return axis.scale(limit).add(side.scale(Math.sqrt(1 - limit * limit)));
    }

    /** Triggers an attack clip; head clips get the variant for the current mode. */
    void playAttack(String name) {
        String full = name;
        // Only head clips get a mode suffix; body attacks are triggered by their bare name.
        if (HEAD_ATTACKS.contains(name)) {
            Mode mode = getMode();
            // Example: "attack.fireball" becomes "attack.fireball_hover" in HOVER,
            // "attack.fireball_air" in TAKEOFF, FLYING, DIVE, SLEEP or WAKING, and stays bare in
            // GROUND or LANDING.
            full = name + (mode == Mode.HOVER ? "_hover" : mode != Mode.GROUND && mode != Mode.LANDING ? "_air" : "");
            // Firestorm and supernova use the hover clip in every mode; registerControllers
            // registers firestorm only with that suffix.
            if (name.equals("attack.firestorm") || name.equals("attack.supernova")) full = name + "_hover";
        }
        triggerAnim(ATTACK_CONTROLLER, full);
    }

    DamageSource fireDamage() {
        // The dragon is both the direct and the causing entity, so hurtFromPart rejects these
        // sources if they ever reach the dragon itself.
        return damageSources().source(ModDamageTypes.DRAGON_FIRE, this, this);
    }

    DamageSource breathDamage() {
        return damageSources().source(ModDamageTypes.DRAGON_BREATH, this, this);
    }

    /** Melee arc in front of the chest, turned by {@code sideways} degrees. */
    void sweepHit(double reach, float halfAngle, float damage, double knockback, double lift, float sideways) {
        // Example: a reach of 5 becomes about 10 blocks for the grown body.
        reach *= GROW;
        Vec3 chest = modelPoint(0, 2.16, -1.85);
        float faceYaw = getYRot() + sideways;
        // The smash box is centred 55% of the reach ahead of the chest, facing the swing, and
        // breaks at most 14 blocks.
        Vec3 ahead = chest.add(Vec3.directionFromRotation(0f, faceYaw).scale(reach * 0.55));
        smash(new AABB(ahead, ahead).inflate(reach * 0.55, 2 * GROW, reach * 0.55), 14);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(chest, chest).inflate(reach + 1.5),
                other -> other != this && other.isAlive() && !hasPassenger(other))) {
            Vec3 d = victim.position().add(0, victim.getBbHeight() / 2f, 0).subtract(chest);
            // Distance is measured to the near edge of the victim, so wide mobs are hit slightly
            // beyond the reach.
            double horizontal = Math.sqrt(d.x * d.x + d.z * d.z) - victim.getBbWidth() / 2f;
            // Victims more than about 8 blocks above or below the chest are skipped.
            if (horizontal > reach || Math.abs(d.y) > 4 * GROW) continue;
            // The victim's bearing relative to the swing's facing; anyone outside ±halfAngle or
            // behind a wall is left out.
            float angle = Mth.wrapDegrees((float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f - faceYaw);
            if (Math.abs(angle) > halfAngle || walled(chest, victim)) continue;
            // Knockback points from the chest toward the victim's middle.
            strike(victim, damage, knockback, lift, d);
        }
    }

    /** Melee hit in a sphere around a point. */
    void pointHit(Vec3 at, double radius, float damage, double knockback, double lift) {
        // The radius is scaled to the grown body, as in sweepHit.
        radius *= GROW;
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius + 1.0),
                other -> other != this && other.isAlive() && !hasPassenger(other))) {
            Vec3 d = victim.getBoundingBox().getCenter().subtract(at);
            // Line of sight is tested from the chest, not from the hit point, so a blow through a
            // wall between body and victim is blocked.
            if (d.length() - victim.getBbWidth() / 2f <= radius && !walled(modelPoint(0, 2.16, -1.85), victim)) {
                // Knockback here points away from the dragon's feet, not from the hit point.
                strike(victim, damage, knockback, lift, victim.position().subtract(position()));
            }
        }
    }

    /** True when blocks stand between the point and both the victim's center and eyes. */
    boolean walled(Vec3 from, LivingEntity victim) {
        // Either clear line lets the hit through: the check fails only when both the centre ray
        // and the eye ray hit a block.
        Vec3 to = victim.getBoundingBox().getCenter();
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.BLOCK
                && level().clip(new ClipContext(from, victim.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.BLOCK;
    }

    private void strike(LivingEntity victim, float damage, double knockback, double lift, Vec3 away) {
        // Knockback and the sound happen only when the hurt call actually deals damage, so
        // invulnerable or immune victims are not pushed.
        if (!victim.hurt(damageSources().mobAttack(this), damage)) return;
        Vec3 push = new Vec3(away.x, 0, away.z);
        // Horizontal push is scaled by the victim's knockback resistance; the vertical lift is
        // added in full.
        if (push.lengthSqr() > 1e-4 && knockback > 0) {
            push = push.normalize().scale(knockback * (1 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)));
            victim.setDeltaMovement(victim.getDeltaMovement().add(push.x, lift, push.z));
            // Marks the velocity change for sending to clients; players would otherwise not see
            // their own knockback.
            victim.hurtMarked = true;
        }
        level().playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.HOSTILE, 1f, 0.6f);
    }

    void shootSupernova(Vec3 target) {
        Vec3 from = mouthPos();
        Vec3 dir = target.subtract(from).normalize();
        // Constructor arguments past the velocity belong to DragonFireballEntity and are passed as
        // they stand.
        level().addFreshEntity(new DragonFireballEntity(level(), this, from, dir.scale(SUPERNOVA_SPEED), 2, true));
        playSound(ModSounds.DRAGON_INFERNO.get(), 8f, 0.45f);
        playSound(ModSounds.DRAGON_FIREBALL.get(), 6f, 0.4f);
    }

    static double fireballSpeed(boolean big) {
        // Big fireballs fly at 1.625 blocks per tick, small ones at 2.21.
        return (big ? 1.25 : 1.7) * 1.3;
    }

    void shootFireball(Vec3 target, boolean big) {
        Vec3 from = mouthPos();
        Vec3 dir = target.subtract(from).normalize();
        double speed = fireballSpeed(big);
        // The enraged state is passed along, so fireballs fired while enraged differ from normal
        // ones.
        DragonFireballEntity ball = new DragonFireballEntity(level(), this, from, dir.scale(speed), big, isEnraged());
        level().addFreshEntity(ball);
        // Big fireballs use pitch 0.55; small ones a random pitch from 0.75 to 0.85.
        playSound(ModSounds.DRAGON_FIREBALL.get(), 5f, big ? 0.55f : 0.75f + random.nextFloat() * 0.1f);
    }

    void roar(boolean pushBack) {
        playSound(ModSounds.DRAGON_ROAR.get(), 10f, 0.85f + random.nextFloat() * 0.1f);
        playSound(SoundEvents.RAVAGER_ROAR, 6f, 0.5f);
        // Sounds play from any side; the shake, shockwave and particles are sent only by the
        // server.
        if (!(level() instanceof ServerLevel level)) return;
        CameraShakePayload.around(level, position(), 80.0, 0.7f, 64);
        Vec3 m = mouthPos();
        ShockwavePayload.around(level, m, 96.0, 1f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, m.x, m.y, m.z, 20, 0.4, 0.3, 0.4, 0.08);
        // a ring of dust blown outward
        for (int i = 0; i < 56; i++) {
            double a = i * Math.PI * 2 / 56.0;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            level.sendParticles(ParticleTypes.POOF, getX() + dx * 3.0 * GROW, getY() + 0.3,
                    getZ() + dz * 3.0 * GROW, 0, dx, 0.03, dz, 2.199999919304481);
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, getX() + dx * 2.0 * GROW, getY() + 0.6,
                        getZ() + dz * 2.0 * GROW, 0, dx, 0.05, dz, 1.399999948648306);
            }
        }
        if (pushBack) {
            // Everything living within 18 blocks of the body box is thrown out and up, except the
            // dragon and its held victim.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(17.999999339763935),
                    other -> other != this && other.isAlive() && !hasPassenger(other))) {
                Vec3 away = e.position().subtract(position());
                // Horizontal push of 2 scaled by knockback resistance, plus 0.5 up; an entity
                // exactly under the dragon gets a zero push, since Vec3.normalize returns zero for
                // a near-zero vector.
                away = new Vec3(away.x, 0, away.z).normalize()
                        .scale(2.0 * (1 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)));
                e.setDeltaMovement(e.getDeltaMovement().add(away.x, 0.5, away.z));
                e.hurtMarked = true;
            }
        }
    }

    /** A heavy landing: shake, cracks, dust, and damage to grounded entities nearby. */
    void landingImpact() {
        if (!(level() instanceof ServerLevel level)) return;
        // Setting the heavy flag makes the LANDING clip play LAND_HEAVY; softLanding clears it.
        setFlag(FLAG_HEAVY_LANDING, true);
        Vec3 at = position();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 3f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 0.5f);
        CameraShakePayload.around(level, at, 55.999997945932236, 0.8f, 18);
        cracks.burst(at, 9.999999633202187, 8);
        // Dust takes its texture from the block under the dragon; over air no dust is sent.
        BlockState ground = level.getBlockState(blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.2, at.z,
                    240, 5.999999779921311, 0.2, 5.999999779921311, 0.3);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.3, at.z, 80, 5.999999779921311, 0.2,
                5.999999779921311, 0.15);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(13.999999486483059, 1.0, 13.999999486483059),
                other -> other != this && other.isAlive() && !hasPassenger(other) && other.onGround())) {
            // Distance is divided by GROW into body units.
            double distance = e.position().distanceTo(at) / GROW;
            // Within 3.5 units the hit is 14; beyond, it falls from 8 at 3.5 to 3 at 8.5. Example:
            // at 6 units (6 - 3.5) / 5 = 0.5, so 5.5 damage. Mth.lerp does not clamp, so between
            // 8.5 and 9 it drops just below 3.
            float damage = distance < 3.5 ? 14f : (float) Mth.lerp((distance - 3.5) / 5.0, 8.0, 3.0);
            // Cut off at 9 units, and the line-of-sight check starts a block above the feet so the
            // ground itself does not block it.
            if (distance < 9.0 && !walled(at.add(0, 1, 0), e) && e.hurt(damageSources().mobAttack(this), damage)) {
                Vec3 away = e.position().subtract(at);
                away = new Vec3(away.x, 0, away.z).normalize().scale(1.4);
                e.setDeltaMovement(e.getDeltaMovement().add(away.x, 0.55, away.z));
                e.hurtMarked = true;
            }
        }
    }

    /** A forefoot stomp: shockwave, cracks, block smashing and falloff damage on the ground around the foot. */
    void stomp(boolean right) {
        if (!(level() instanceof ServerLevel level)) return;
        // Positive model x is the dragon's left, so the right foot uses -1.1.
        Vec3 foot = modelPoint(right ? -1.1 : 1.1, 0, -2.1);
        // The foot point is dropped to the dragon's feet height so the effects start on the
        // ground.
        Vec3 at = new Vec3(foot.x, getY(), foot.z);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 3f, 0.55f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.DRAGON_STEP.get(), SoundSource.HOSTILE, 3f, 0.7f);
        CameraShakePayload.around(level, at, 63.99999765249399, 0.6f, 16);
        GroundWavePayload.around(level, at, 21.999998f, 1f);
        cracks.burst(at, 4 * GROW, 7);
        double g = 2 * GROW;
        // Smashes up to 20 blocks in a box about 4 blocks wide, starting just above the foot, so
        // the floor it stands on is kept.
        smash(new AABB(at.x - g, at.y + 0.1, at.z - g, at.x + g, at.y + 4.999999816601093, at.z + g), 20);
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.2, at.z,
                    140, 3.1999998826246996, 0.2, 3.1999998826246996, 0.25);
        }
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI * 2 / 32.0;
            level.sendParticles(ParticleTypes.POOF, at.x + Math.cos(a) * GROW, at.y + 0.2,
                    at.z + Math.sin(a) * GROW, 0, Math.cos(a), 0.02, Math.sin(a), 1.1999999559842622);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(17.999999339763935, 2.5, 17.999999339763935),
                other -> other != this && other.isAlive() && !hasPassenger(other)
                        && (other.onGround() || other.getY() < at.y + 0.4))) {
            Vec3 away = e.position().subtract(at);
            double reach = Math.sqrt(away.x * away.x + away.z * away.z);
            double distance = reach / GROW;
            if (distance > 9.0 || walled(at.add(0, 1, 0), e)) continue;
            // Within 3 units the hit is 16; beyond, it falls linearly from 10 to 3 at the 9-unit
            // cutoff. Example: at 6 units, (6 - 3) / 6 = 0.5 gives 6.5.
            float damage = distance < 3.0 ? 16f : (float) Mth.lerp((distance - 3.0) / 6.0, 10.0, 3.0);
            if (e.hurt(damageSources().mobAttack(this), damage)) {
                // Push shrinks with distance: full 1.3 at the foot, about 0.33 at 9 units, before
                // knockback resistance.
                double push = 1.3 * (1 - distance / 12.0) * (1 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                // An entity right on the foot gets no horizontal push, only the lift.
                Vec3 out = reach > 0.01 ? new Vec3(away.x / reach, 0, away.z / reach) : Vec3.ZERO;
                e.setDeltaMovement(e.getDeltaMovement().add(out.x * push, 0.45, out.z * push));
                e.hurtMarked = true;
            }
        }
    }

    /** The tail slammed down along a line behind the body; whoever is right under it takes the full blow. */
    void tailSlam() {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 a = modelPoint(SLAM_FROM.x, SLAM_FROM.y, SLAM_FROM.z);
        Vec3 b = modelPoint(SLAM_TO.x, SLAM_TO.y, SLAM_TO.z);
        // Both ends are dropped to foot height so the line runs along the ground behind the body.
        a = new Vec3(a.x, getY(), a.z);
        b = new Vec3(b.x, getY(), b.z);
        Vec3 mid = a.add(b).scale(0.5);
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 4f, 0.45f);
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 0.5f);
        level.playSound(null, mid.x, mid.y, mid.z, ModSounds.DRAGON_STEP.get(), SoundSource.HOSTILE, 4f, 0.6f);
        CameraShakePayload.around(level, mid, 79.99999706561749, 1f, 24);
        GroundWavePayload.around(level, mid, 23.999998f, 1.3f);
        // The dust block is sampled once, at the middle of the line, and reused for all five
        // points.
        BlockState ground = level.getBlockState(BlockPos.containing(mid.x, mid.y - 0.5, mid.z));
        for (int i = 0; i <= 4; i++) {
            Vec3 p = a.lerp(b, i / 4.0);
            // Five evenly spaced points; the middle one (i == 2) gets the larger crack burst.
            cracks.burst(p, 4.399999838608962, i == 2 ? 7 : 5);
            double g = SCALE;
            // Each point smashes at most 10 blocks in its own box, so the whole slam can break up
            // to 50.
            smash(new AABB(p.x - g, p.y + 0.1, p.z - g, p.x + g, p.y + 2 * GROW, p.z + g), 10);
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), p.x, p.y + 0.2, p.z,
                        50, 2.3999999119685245, 0.2, 2.3999999119685245, 0.25);
            }
            level.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.3, p.z, 12, GROW, 0.2, GROW, 0.15);
        }
        Vec3 line = b.subtract(a);
        // Squared length of the line, used to turn the dot product into the fraction along it.
        double len2 = line.lengthSqr();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, b).inflate(19.999999266404373, 3.0, 19.999999266404373),
                other -> other != this && other.isAlive() && !hasPassenger(other))) {
            Vec3 p = e.position();
            // nearest point on the slam line, horizontally
            double k = Mth.clamp(((p.x - a.x) * line.x + (p.z - a.z) * line.z) / len2, 0.0, 1.0);
            // The clamp to 0..1 keeps the nearest point on the segment. Example: an entity level
            // with the middle of the line gets k = 0.5, so near is the midpoint.
            Vec3 near = a.add(line.scale(k));
            Vec3 away = new Vec3(p.x - near.x, 0, p.z - near.z);
            double reach = away.length();
            double distance = reach / GROW;
            // Under means within 2.2 units of the line and below 6 blocks above it, whether
            // grounded or not.
            boolean under = distance < 2.2 && p.y < near.y + 5.999999779921311;
            boolean shaken = e.onGround() || p.y < near.y + 0.4;
            // Entities that are neither under the tail nor on the ground within 10 units are
            // skipped, as is anyone walled off from a point a block above the line.
            if (!under && (!shaken || distance > 10.0) || walled(near.add(0, 1, 0), e)) continue;
            // Under the tail the hit is 20; otherwise it falls from 10 at 2.2 units to 3 at 10.
            // Example: at 6.1 units, (6.1 - 2.2) / 7.8 = 0.5 gives 6.5.
            float damage = under ? 20f : (float) Mth.lerp((distance - 2.2) / 7.8, 10.0, 3.0);
            if (e.hurt(damageSources().mobAttack(this), damage)) {
                double push = (under ? 1.8 : 1.3 * (1 - distance / 13.0))
                        * (1 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                // Someone exactly on the line is pushed sideways, perpendicular to the dragon's
                // heading.
                Vec3 out = reach > 0.01 ? away.scale(1 / reach) : Vec3.directionFromRotation(0f, getYRot() - 90f);
                e.setDeltaMovement(e.getDeltaMovement().add(out.x * push, under ? 0.7 : 0.45, out.z * push));
                e.hurtMarked = true;
            }
        }
    }

    // carrying

    boolean grab(LivingEntity victim) {
        // The victim leaves any mount and the dragon drops any earlier passenger, so only one
        // creature is ever held at a time.
        if (victim.isPassenger()) victim.stopRiding();
        ejectPassengers();
        // The forced ride bypasses canAddPassenger, which refuses everyone; a false return leaves
        // the flags untouched.
        if (!victim.startRiding(this, true)) return false;
        // Break-free damage counts again from zero for each new grab, and the victim starts in the
        // claws, not the mouth.
        breakFree = 0f;
        setFlag(FLAG_CARRYING, true);
        setFlag(FLAG_IN_MOUTH, false);
        // A grabbed player is made to stop whatever item use was in progress.
        if (victim instanceof Player player) player.stopUsingItem();
        level().playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.HOSTILE, 1.5f, 0.5f);
        return true;
    }

    @Nullable
    LivingEntity held() {
        // Null when no passenger or the passenger is not living.
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    /**
     * Switches where positionRider hangs the victim: the mouth instead of the claws.
     */
    void holdInMouth(boolean mouth) { setFlag(FLAG_IN_MOUTH, mouth); }

    void release(Vec3 velocity) {
        LivingEntity victim = held();
        // The flags clear even when nothing is held, so calling release with no victim still
        // resets the carrying state.
        setFlag(FLAG_CARRYING, false);
        setFlag(FLAG_IN_MOUTH, false);
        if (victim == null) return;
        releasing = true;
        // releasing stays set during stopRiding so refusesDismount lets this dismount through.
        victim.stopRiding();
        releasing = false;
        // The given velocity replaces the victim's own, so callers choose the throw.
        victim.setDeltaMovement(velocity);
        victim.hurtMarked = true;
    }

    public boolean isHolding(Entity entity) {
        // Riding the dragon alone is not enough; the carrying flag must be set too.
        return entity != null && hasPassenger(entity) && isCarrying();
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() { return null; }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Dismounting leaves the passenger where it hung, in the air under the claws or at the
        // mouth.
        return passenger.position();
    }

    // passengers only come aboard through grab, which forces the ride
    protected boolean canAddPassenger(Entity passenger) { return false; }

    /** Held victims hang under the claws or in the mouth, and are pulled in front while being eaten. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // In the mouth the victim's middle sits at the mouth; in the claws its top sits about 0.2
        // of its height below the claw point.
        Vec3 at = isHoldingInMouth()
                ? mouthPos().subtract(0, passenger.getBbHeight() * 0.5, 0)
                : clawPos().subtract(0, passenger.getBbHeight() * 0.8, 0);
        // While eating, the victim slides toward the ground spot in front of the body, reaching it
        // after 10 eating ticks.
        if (eating) at = at.lerp(eatPos(), Math.min(1, eatingTicks / 10.0));
        callback.accept(passenger, at.x, at.y, at.z);
        // a held mob must not try to walk away or turn on its own
        if (passenger instanceof Mob mob) {
            // Navigation is stopped on the server only; the rotation below is copied on both sides
            // so the victim faces the way the dragon does.
            if (!level().isClientSide()) {
                mob.getNavigation().stop();
                mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
            }
            mob.setYRot(getYRot());
            mob.setYBodyRot(getYRot());
            mob.setYHeadRot(getYRot());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) { return hurtFromPart(null, source, amount); }

    /** Damage through a part is scaled by that part's factor; the dragon never hurts itself. */
    boolean hurtFromPart(@Nullable DragonPart part, DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Any damage the dragon causes itself (its fire, breath or fireballs) is rejected before
        // anything else.
        if (attacker == this || source.getDirectEntity() == this) return false;
        // Example: a part with damageFactor 1.5 turns a 10-point hit into 15 before armour.
        if (part != null) amount *= part.damageFactor;
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide()) {
            // A held attacker's damage adds to breakFree, after the part factor, so hitting a weak
            // spot counts for more.
            if (attacker != null && isHolding(attacker)) {
                breakFree += amount;
            }
            // The brain hears about every successful hit on the server, with the attacker possibly
            // null for sources like lava or falls.
            brain.onHurt(attacker, amount);
        }
        return hurt;
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        super.actuallyHurt(source, amount);
        // Refreshes the bar right away instead of waiting for updateBossBar.
        bossEvent.setProgress(getHealth() / getMaxHealth());
    }
    
    // the boss bar shows only to nearby players while the dragon is fighting

    private void updateBossBar() {
        // Progress is set every tick, but viewers are updated only every 10 ticks.
        bossEvent.setProgress(getHealth() / getMaxHealth());
        if (tickCount % 10 != 0) return;
        boolean fighting = brain.isFighting();
        for (ServerPlayer player : ((ServerLevel) level()).players()) {
            // Players within 96 blocks, and not spectating, see the bar only while the brain
            // reports a fight; everyone else is removed.
            boolean show = fighting && player.distanceToSqr(this) < 96 * 96 && !player.isSpectator();
            if (show) bossEvent.addPlayer(player);
            else bossEvent.removePlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Players who stop tracking the dragon lose the bar at once, before the next 10-tick
        // check.
        bossEvent.removePlayer(player);
    }
    
    @Override
    public void die(DamageSource source) {
        // Vanilla death handling runs first; the rest is server only.
        super.die(source);
        if (!level().isClientSide()) {
            // The vanilla counter is still above zero when a player hurt the dragon recently;
            // latching it here keeps the answer for the reward 80 or more ticks later.
            killedByPlayer = lastHurtByPlayerTime > 0;
            // drop whoever is being carried
            release(getDeltaMovement());
            // Breath, heat, look point and the attack clip are cleared so nothing keeps firing or
            // aiming from the corpse.
            setBreath(Breath.NONE);
            setHeat(0f);
            setLook(null);
            stopTriggeredAnim(ATTACK_CONTROLLER, null);
            // Gravity is switched back on so a dragon that died in the air falls.
            setNoGravity(false);
            bossEvent.setProgress(0);
            // The death roar is played here, and getDeathSound returns null.
            roarDying();
        }
    }

    private void roarDying() { playSound(ModSounds.DRAGON_DEATH.get(), 10.0f, 0.8f); }

    /**
     * The death timer only starts once the body is down. A long fall ends with an impact; otherwise
     * the collapse lands mid-clip. After 80 ticks: experience, the egg, and the lair is told.
     */
    protected void tickDeath() {
        // The death timer does not advance until the body is down; each tick spent falling
        // increases fallDeath instead.
        if (!landedDead) {
            // give up waiting for the ground after 300 ticks
            boolean down = onGround() || isInWater() || verticalCollision || ++fallDeath > 300;
            // Still falling: return without touching deathTime.
            if (!down) return;
            landedDead = true;
            // A fall of more than 10 ticks ends with a landing impact; movementState also picks
            // the fallen death clip in that case.
            if (level() instanceof ServerLevel level && fallDeath > 10) {
                CameraShakePayload.around(level, position(), 40.0, 0.9f, 24);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 3f, 0.5f);
                // Cracks spread at the spot the body lands.
                cracks.burst(position(), 6.0, 9);
            }
        }
        // Counts only once the body is down; tickDeath replaces vanilla's timer, so DEATH_TICKS
        // sets the delay.
        deathTime++;
        // the collapse on the ground, skipped when the fall already made an impact
        if (level() instanceof ServerLevel level && deathTime == 45 && fallDeath <= 10) {
            // The collapse thud lands 45 ticks in, only when there was no long fall.
            CameraShakePayload.around(level, position(), 30.0, 0.7f, 16);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.MACE_SMASH_GROUND_HEAVY,
                    SoundSource.HOSTILE, 3f, 0.5f);
        }
        // Once DEATH_TICKS is reached on the server, rewards happen once; isRemoved guards against
        // running them twice.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            if (level() instanceof ServerLevel level) {
                // This gives 500 experience, only if a player hurt the dragon shortly before it
                // died. xpReward is 0 so vanilla gives none.
                if (killedByPlayer) {
                    ExperienceOrb.award(level, position().add(0, 1, 0), 500);
                }
                // The egg is laid on every death, whoever the killer.
                layEgg(level);
                if (lair != null) {
                    // The message only fires when the dragon died 300 or more blocks from its
                    // lair.
                    tellKeepUnguarded(level);
                    DragonLairs.get(level).dragonDied(lair);
                }
            }
            // Entity event 60 makes clients show the vanilla death poof before removal.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    private void layEgg(ServerLevel level) {
        // The first free block above the surface in the dragon's column, leaves ignored.
        BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockPosition());
        // The block is placed only within 6 blocks vertically of the body and into a replaceable
        // spot; otherwise the egg drops as an item.
        if (Math.abs(spot.getY() - getY()) < 6 && level.getBlockState(spot).canBeReplaced()) {
            level.setBlockAndUpdate(spot, ModBlocks.FIRE_DRAGON_EGG.get().defaultBlockState());
            level.sendParticles(ParticleTypes.FLAME, spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5,
                    30, 0.4, 0.4, 0.4, 0.02);
        } else {
            // no place for the block: drop the egg as an item
            spawnAtLocation(new ItemStack(ModItems.FIRE_DRAGON_EGG.get()));
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cracks and boss bar viewers are cleared for every removal reason, death, discard or
        // unload, before the entity goes.
        cracks.clear();
        bossEvent.removeAllPlayers();
        super.remove(reason);
    }

    // the brain's state is not saved; name, mode, home, lair, hunger and sleep are
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Brain state is not saved; the dragon resumes with whatever the brain starts from.
        super.addAdditionalSaveData(tag);
        // The mode is saved by name, and readAdditionalSaveData maps it back to a safe state.
        tag.putString("DragonName", getDragonName());
        tag.putString("Mode", getMode().name());
        tag.putBoolean("Enraged", isEnraged());
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
        if (lair != null) tag.put("Lair", NbtUtils.writeBlockPos(lair));
        tag.putFloat("Hunger", hunger);
        tag.putLong("SlumberUntil", slumberUntil);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An empty saved name stays empty, and the type's name shows instead.
        setDragonName(tag.getString("DragonName"));
        try {
            // sleep resumes as sleep, grounded modes as ground, everything else as flight
            Mode mode = Mode.valueOf(tag.getString("Mode"));
            // TAKEOFF, FLYING, HOVER, DIVE and WAKING all resume as FLYING; LANDING resumes as
            // GROUND.
            setMode(mode == Mode.SLEEP ? Mode.SLEEP
                    : mode == Mode.GROUND || mode == Mode.LANDING ? Mode.GROUND : Mode.FLYING);
        } catch (IllegalArgumentException e) {
            // A missing or unknown mode name makes valueOf throw, so the dragon loads standing on
            // the ground.
            setMode(Mode.GROUND);
        }
        // Also restores the boss bar colour through setEnraged.
        setEnraged(tag.getBoolean("Enraged"));
        NbtUtils.readBlockPos(tag, "Home").ifPresent(pos -> home = pos);
        NbtUtils.readBlockPos(tag, "Lair").ifPresent(pos -> lair = pos);
        // Without a saved value the field keeps its starting 0.3.
        if (tag.contains("Hunger")) hunger = tag.getFloat("Hunger");
        // A missing tag reads as 0, which lies in the past, so the dragon loads awake.
        slumberUntil = tag.getLong("SlumberUntil");
    }
    
    // sounds

    @Nullable
    protected SoundEvent getAmbientSound() {
        // Silent while asleep, so the ambient growl never wakes anyone.
        return getMode() == Mode.SLEEP ? null : ModSounds.DRAGON_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() { return 240; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.DRAGON_HURT.get(); }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() { return null; /* the death roar is played from die() */ }

    @Override
    protected float getSoundVolume() { return 4f; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(ModSounds.DRAGON_STEP.get(), 1.5f, 0.7f);
    }
    
    // animation

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement layer blends clips over 6 ticks by default; movementState overrides the
        // blend per transition.
        controllers.add(new AnimationController<>(this, "movement", 6, this::movementState));

        // one-shot attacks on a top layer so they play over the locomotion instead of replacing it
        AnimationController<FireDragonEntity> attacks = new AnimationController<>(this, ATTACK_CONTROLLER, 3,
                state -> PlayState.STOP);
        // Each body attack is a one-shot clip under its own name, so playAttack can trigger it by
        // that name.
        for (String name : ATTACKS) attacks.triggerableAnim(name, RawAnimation.begin().thenPlay(name));
        for (String name : HEAD_ATTACKS) {
            // Head attacks are registered bare, _air and _hover, which covers every name
            // playAttack builds; firestorm is the exception and exists only as _hover.
            for (String suffix : new String[] {"", "_air", "_hover"}) {
                // the firestorm only exists as a hover clip
                if (name.equals("attack.firestorm") && !suffix.equals("_hover")) continue;
                attacks.triggerableAnim(name + suffix, RawAnimation.begin().thenPlay(name + suffix));
            }
        }
        // Added after movement, so attack clips layer over the locomotion.
        controllers.add(attacks);
    }

    private PlayState movementState(AnimationState<FireDragonEntity> state) {
        AnimationController<FireDragonEntity> controller = state.getController();
        // Speed resets to 1 each call; only the walking and running branches change it.
        controller.setAnimationSpeed(1.0);

        if (isDeadOrDying()) {
            // Once down (or flagged landed by tickDeath) the death clip plays, the fallen version
            // after a long fall; until then the falling loop.
            if (onGround() || isInWater() || landedDead) {
                return state.setAndContinue(fallDeath > 10 ? DIE_FALLEN : DIE);
            }
            return state.setAndContinue(FALL);
        }

        // The clip playing now, compared by reference against the constants for hysteresis and
        // transition lengths.
        RawAnimation current = controller.getCurrentRawAnimation();

        if (getMode() != Mode.SLEEP) {
            // Leaving sleep forgets the arrival state, so the next sleep plays the lie-down clip.
            asleepOnArrival = false;
        } else if (current == null) {
            // no clip yet: already asleep when first seen, so skip lying down
            asleepOnArrival = true;
        }

        RawAnimation animation = switch (getMode()) {
            // Ground speed in blocks per tick from the actual position change, so a dragon pushed
            // or stuck shows what it really does.
            case GROUND -> {
                // ground speed from the actual movement, which scales the clip
                double speed = Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
                if (speed > 0.33999998752887434) {
                    // Run clip speed is proportional to movement, clamped 0.8 to 1.8. Example:
                    // 0.44 blocks per tick plays at 1.0.
                    controller.setAnimationSpeed(Mth.clamp(speed / 0.43999998386089617, 0.8, 1.8));
                    yield RUN;
                }
                if (speed > 0.029999998899606556) {
                    // Walk speed scales likewise, clamped 0.6 to 2.0. Example: 0.1 blocks per tick
                    // gives 0.556, clamped to 0.6.
                    controller.setAnimationSpeed(Mth.clamp(speed / 0.17999999339763934, 0.6, 2.0));
                    yield WALK;
                }
                yield proud() ? IDLE_PROUD : IDLE;
            }
            case TAKEOFF -> TAKEOFF;
            case FLYING -> {
                // Carrying and breathing override the pitch-based clips in flight.
                if (isCarrying()) yield CARRY;
                if (getBreath() != Breath.NONE) yield FIRE_GLIDE;
                // Example: with DIVE already playing, pitch 35 keeps DIVE (above 30); from GLIDE
                // the same 35 picks DESCEND, since it is over 14 but not over 40.
                float pitch = getXRot();
                // each slope clip is entered past one threshold and held until a lower one
                yield pitch > STOOP_FROM || current == DIVE && pitch > STOOP_UNTIL ? DIVE
                        : pitch < CLIMB_FROM || current == CLIMB && pitch < -SLOPE_UNTIL ? CLIMB
                        : pitch > DESCEND_FROM || current == DESCEND && pitch > SLOPE_UNTIL ? DESCEND
                        : isFlapping() ? FLY : GLIDE;
            }
            case HOVER -> HOVER;
            case DIVE -> DIVE;
            // The heavy flag set by landingImpact or cleared by softLanding chooses the landing
            // clip.
            case LANDING -> flag(FLAG_HEAVY_LANDING) ? LAND_HEAVY : LAND;
            // A client seeing the dragon already asleep skips the lie-down and goes straight to
            // the sleep loop.
            case SLEEP -> asleepOnArrival ? SLEEP : LIE_DOWN;
            case WAKING -> WAKE;
        };

        // Any clip other than idle marks the dragon busy and cancels a running proud clip.
        if (animation != IDLE && animation != IDLE_PROUD) notProud();
        // Records the start only on the switch into lie-down, not on every frame it plays.
        if (animation == LIE_DOWN && current != LIE_DOWN) lieDownStart = tickCount;
        // quick blends into and out of takeoff, landing and dive; slower ones otherwise
        if (animation != current) {
            // Takeoff, landing and leaving takeoff or dive blend in 3 ticks; leaving a landing or
            // entering a dive in 4; everything else in 6. Example: IDLE to WALK blends over 6
            // ticks.
            controller.transitionLength(animation == TAKEOFF || animation == LAND || animation == LAND_HEAVY || current == TAKEOFF ? OPEN_TICKS
                    : current == DIVE ? OPEN_TICKS
                    : current == LAND || current == LAND_HEAVY || animation == DIVE ? OPEN_TICKS + 1
                    : 6);
        }
        return state.setAndContinue(animation);
    }

    /** Idle only, played now and then for {@link #PROUD_TICKS} ticks after a quiet spell. */
    private boolean proud() {
        // A look point means the dragon is watching something, which counts as busy.
        if (getLook() != null) { notProud(); return false; }
        if (proudStart >= 0) {
            // The proud clip stays selected for its full 178 ticks once started.
            if (tickCount - proudStart < PROUD_TICKS) return true;
            proudStart = -1;
            // After it ends, the next one is scheduled 400 to 899 ticks later.
            nextProud = tickCount + 400 + random.nextInt(500);
        }
        // It starts only once nextProud has passed and the dragon has been idle for over 240
        // ticks; the first one can come from tick 300.
        if (tickCount >= nextProud && tickCount - lastBusy > 240) { proudStart = tickCount; return true; }
        return false;
    }

    /** Anything else is busy, and a busy dragon is not being proud. */
    private void notProud() { proudStart = -1; lastBusy = tickCount; }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    
    // control

    /** Line of sight from the neck to the point, directly or past the mouth. */
    boolean canSee(Vec3 pos) {
        Vec3 neck = neckBase();
        Vec3 mouth = mouthPos();
        // Sight passes straight from the neck, or in two legs through the mouth, so the head can
        // peek past a corner the neck alone could not.
        return clear(neck, mouth) && clear(mouth, pos) || clear(neck, pos);
    }

    private boolean clear(Vec3 from, Vec3 to) {
        // Only block colliders count; fluids and entities don't block the line.
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** The config switch and NeoForge's grief gate. */
    boolean mayBurnBlocks() {
        // Both the server config switch and the NeoForge griefing check must allow it.
        return ServerConfig.DRAGONS_BURN_BLOCKS.get() && EventHooks.canEntityGrief(level(), this);
    }

    public boolean refusesDismount(Entity passenger) {
        // A sneaking held passenger is refused only while the dragon is alive, not removed, and
        // not releasing; release and devour set releasing, so their dismounts pass.
        return isAlive() && !isRemoved() && !releasing && isHolding(passenger) && passenger.isShiftKeyDown();
    }

    /**
     * Hands the target to the brain; asPrey is passed through unchanged.
     */
    public void forceTarget(LivingEntity target, boolean asPrey) { brain.forceTarget(target, asPrey); }

    /** Ties the dragon to a lair; the lair becomes its home. */
    public void setLair(BlockPos hoard) {
        // Stored as an immutable copy, so a mutable position passed in cannot move the lair later.
        lair = hoard.immutable();
        // Home moves to the lair, so a dragon tied to a lair returns there.
        home = lair;
    }

    @Nullable
    public BlockPos getLair() { return lair; }

    // lair dragons are not saved with the chunk
    @Override
    public boolean shouldBeSaved() { return lair == null && super.shouldBeSaved(); }

    public void setDragonNameFromLair(String name) { setDragonName(name); }

    public boolean isFightingAnyone() { return brain.isFighting() || brain.isRaiding(); }

    /**
     * Reports a zero-damage hit, so the brain reacts to the entity as if it had attacked.
     */
    public void disturb(LivingEntity by) { brain.onHurt(by, 0); }

    /**
     * A raid without a radius uses 30.
     */
    public void startRaid(Vec3 center) { startRaid(center, 30); }

    public void startRaid(Vec3 center, int radius) { brain.startRaid(center, radius); }

    /** Announces near the village which way the dragon flew off, unless its home is close by. */
    void raidOver(Vec3 village, boolean hurt) {
        // No message without a server level or a home.
        if (!(level() instanceof ServerLevel level) || home == null) return;
        // A home within 64 blocks of the village means it didn't really fly off, so nothing is
        // announced.
        if (home.distSqr(BlockPos.containing(village)) <= 64 * 64) return;
        // Players within 160 blocks of the village are told the direction from the village toward
        // home.
        DragonAttacks.tell(level, village, 160.0,
                Component.translatable(hurt ? "sundered_realms.dragon.attack.leaves_hurt" : "sundered_realms.dragon.attack.leaves",
                        getName(), DragonAttacks.direction(village, Vec3.atCenterOf(home))).withStyle(ChatFormatting.GOLD));
    }

    // when the dragon dies far from its lair, tell nearby players the keep stands unguarded
    private void tellKeepUnguarded(ServerLevel level) {
        // Only dying 300 or more blocks from the lair triggers the message.
        if (lair == null || lair.distSqr(blockPosition()) < 300 * 300) return;
        Vec3 here = position();
        Vec3 keep = Vec3.atCenterOf(lair);
        // The distance uses the lair's own y at the death point's x and z, so height difference is
        // ignored and only the horizontal distance is reported.
        DragonAttacks.tell(level, here, 160.0,
                Component.translatable("sundered_realms.dragon.attack.keep_unguarded", getName(),
                        DragonAttacks.roughly(Math.sqrt(lair.distToCenterSqr(here.x, lair.getY(), here.z))),
                        DragonAttacks.direction(here, keep)).withStyle(ChatFormatting.GOLD));
    }

    /** Knights and the heavy piglin units. */
    public static boolean burnsHarder(Entity entity) {
        // Knights and the heavy piglin types; DragonFire and other callers decide what harder
        // burning means.
        return entity instanceof AbstractKnight
                || entity instanceof PiglinWarlordEntity
                || entity instanceof PiglinBerserkerEntity
                || entity instanceof PiglinChieftainEntity
                || entity instanceof HoglinRiderEntity;
    }

    public static boolean isDragonFire(DamageSource source) {
        // True for both the fireball and breath damage types set up in fireDamage and
        // breathDamage.
        return source.is(ModDamageTypes.DRAGON_FIRE) || source.is(ModDamageTypes.DRAGON_BREATH);
    }

    /**
     * The last raid time lives in the brain; these accessors let outside code read and restore it.
     */
    public long getLastRaid() { return brain.lastRaid(); }

    public void setLastRaid(long lastRaid) { brain.setLastRaid(lastRaid); }

    /** Adult villagers, golems, guards, builders, knights, illagers, ravagers and piglins. */
    public static boolean isCivilization(Entity entity) {
        // Non-living entities and babies never count.
        if (!(entity instanceof LivingEntity living) || living.isBaby()) return false;
        return living instanceof AbstractVillager || living instanceof IronGolem
                || living instanceof GuardEntity
                || living instanceof BuilderEntity
                || living instanceof AbstractKnight
                || living instanceof AbstractIllager
                || living instanceof Ravager
                || living instanceof AbstractPiglin
                || living instanceof PiglinWarlordEntity
                || living instanceof PiglinBerserkerEntity
                || living instanceof PiglinChieftainEntity;
    }

    // things to eat

    public float getHunger() { return hunger; }

    /**
     * Clamped to 0..1, the same range customServerAiStep keeps.
     */
    public void setHunger(float hunger) { this.hunger = Mth.clamp(hunger, 0f, 1f); }

    /** The game time he sleeps until. */
    public long getSlumberUntil() { return slumberUntil; }

    /**
     * No clamp or check: any game time can be stored, and a past time means awake.
     */
    public void setSlumberUntil(long until) { this.slumberUntil = until; }

    /**
     * Game time, not the time of day, so commands that change the day don't cut a nap short.
     */
    public boolean isSlumbering() { return level().getGameTime() < slumberUntil; }

    /**
     * A high flat spot near home to rest on, searched once when home is loaded: the highest sturdy
     * ground at least six blocks above home with a flat 5x5 around it, nearest the middle of the ties.
     */
    @Nullable
    public BlockPos perch() {
        // Runs once, on the first call after home is loaded; perchLooked latches even when nothing
        // is found, so a failed search is not repeated.
        if (!perchLooked && home != null && level().isLoaded(home)) {
            perchLooked = true;
            Level level = level();
            // Scans a 181 by 181 square of columns around home, 32761 heightmap lookups.
            int r = 90;
            int[][] tops = new int[2 * r + 1][2 * r + 1];
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        home.offset(dx, 0, dz)).below();
                BlockState state = level.getBlockState(top);
                // Logs, leaves, fluids and blocks without a sturdy top are unusable and stored as
                // Integer.MIN_VALUE, which fails every later test.
                boolean stand = !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)
                        && state.getFluidState().isEmpty() && state.isFaceSturdy(level, top, Direction.UP);
                tops[dx + r][dz + r] = stand ? top.getY() : Integer.MIN_VALUE;
            }
            // Candidates must stand at least 6 blocks above home's surface; the free block above
            // home's top plus 6.
            int lowest = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.getX(), home.getZ()) + 6;
            int bestY = Integer.MIN_VALUE;
            List<BlockPos> best = new ArrayList<>();
            // A margin of 2 keeps the 5x5 window inside the array.
            for (int i = 2; i <= 2 * r - 2; i++) {
                for (int j = 2; j <= 2 * r - 2; j++) {
                    int y = tops[i][j];
                    // Skips columns too low, lower than the best found so far, or outside the
                    // 90-block circle; equal heights stay in as ties.
                    if (y < lowest || y < bestY || (i - r) * (i - r) + (j - r) * (j - r) > r * r) continue;
                    int flat = 0;
                    for (int a = -2; a <= 2; a++)
                        for (int b = -2; b <= 2; b++)
                            flat += Math.abs(tops[i + a][j + b] - y) <= 1 ? 1 : 0;
                    // At least 21 of the 25 cells must be flat; a higher spot discards all earlier
                    // ties.
                    if (flat >= 21) {
                        if (y > bestY) { bestY = y; best.clear(); }
                        // The stored position is the top block itself, at the candidate's height.
                        best.add(home.offset(i - r, 0, j - r).atY(y));
                    }
                }
            }
            if (!best.isEmpty()) {
                double mx = best.stream().mapToInt(Vec3i::getX).average().orElse(0);
                double mz = best.stream().mapToInt(Vec3i::getZ).average().orElse(0);
                // Among the tied highest spots, the one nearest their average x and z wins, so a
                // flat summit gives its middle.
                perch = best.stream().min(Comparator.comparingDouble(p -> (p.getX() - mx) * (p.getX() - mx)
                        + (p.getZ() - mz) * (p.getZ() - mz))).orElse(null);
            }
        }
        // Null when home was never loaded or no spot qualified.
        return perch;
    }

    // where prey is held while being eaten: on the ground in front of the body
    Vec3 eatPos() {
        // Five model units ahead of the body (13 blocks), dropped to foot height.
        Vec3 p = modelPoint(0, 0, -5.0);
        return new Vec3(p.x, getY(), p.z);
    }

    void setEating(boolean eating) {
        this.eating = eating;
        // eatingTicks resets on both starting and stopping, so positionRider's slide restarts from
        // the hold position.
        eatingTicks = 0;
    }

    void devour(LivingEntity prey) {
        if (!(level() instanceof ServerLevel level)) return;
        // Effects at the middle of the prey's body.
        Vec3 at = prey.position().add(0, prey.getBbHeight() * 0.5, 0);
        chew(at, mealOf(prey));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.HOSTILE, 1.5f, 0.6f);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 16, 0.4, 0.4, 0.4, 0.2);
        // releasing is set so refusesDismount lets the prey go.
        releasing = true;
        prey.stopRiding();
        releasing = false;
        // The carrying flag is cleared here; the mouth flag is left as it is.
        setFlag(FLAG_CARRYING, false);
        // discard removes the prey without a death, so it leaves no drops or death message.
        prey.discard();
    }

    /** Meat particles and chewing sounds at a point. */
    void chew(Vec3 at, ItemStack meat) {
        if (!(level() instanceof ServerLevel level)) return;
        // The meat item decides the particle texture, so a sheep sprays mutton.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, meat), at.x, at.y, at.z, 14,
                0.35, 0.25, 0.35, 0.12);
        level.playSound(null, at.x, at.y, at.z, ModSounds.DRAGON_BITE.get(), SoundSource.HOSTILE, 2f, 0.75f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EAT, SoundSource.HOSTILE, 1.5f, 0.5f);
    }

    static ItemStack mealOf(@Nullable LivingEntity prey) {
        // Sheep and goats give mutton, pigs porkchop, and anything else, null included, beef.
        if (prey instanceof Sheep || prey instanceof Goat) return new ItemStack(Items.MUTTON);
        if (prey instanceof Pig) return new ItemStack(Items.PORKCHOP);
        return new ItemStack(Items.BEEF);
    }

    /** Hunger fraction a meal answers, by size. */
    static float mealSize(LivingEntity prey) {
        // Cows and horses answer 0.4 of hunger, other animals 0.3, everything else 0.2.
        if (prey instanceof Cow || prey instanceof AbstractHorse) return 0.4f;
        return prey instanceof Animal ? 0.3f : 0.2f;
    }

    void softLanding() {
        if (!(level() instanceof ServerLevel level)) return;
        // Clearing the heavy flag makes LANDING play the light clip.
        setFlag(FLAG_HEAVY_LANDING, false);
        Vec3 at = position();
        level.playSound(null, at.x, at.y, at.z, ModSounds.DRAGON_STEP.get(), SoundSource.HOSTILE, 3f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.DRAGON_FLAP.get(), SoundSource.HOSTILE, 3f, 0.7f);
        // A small, short shake compared with landingImpact.
        CameraShakePayload.around(level, at, 20.0, 0.2f, 10);
        BlockState ground = level.getBlockState(blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.2, at.z,
                    40, 2.0, 0.2, 2.0, 0.15);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.3, at.z, 16, 2.5, 0.2, 2.5, 0.08);
    }
    
    // destruction

    /** Soft solid blocks without block entities that are not fire or dragon-immune. */
    public static boolean smashable(BlockState state, BlockGetter level, BlockPos pos) {
        // Air, fluids and blocks with block entities are excluded, so chests and similar blocks
        // are never smashed.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        if (state.getBlock() instanceof BaseFireBlock) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks; the cap of 3.5 keeps the list to soft
        // blocks.
        return hardness >= 0 && hardness <= 3.5F && !state.is(BlockTags.DRAGON_IMMUNE);
    }

    /** Breaks up to {@code max} smashable blocks in the box, never within the lair's radius. */
    public int smash(AABB box, int max) {
        // Does nothing on the client, or when config or the griefing check forbid it; returns how
        // many blocks broke.
        if (!(level() instanceof ServerLevel level)) return 0;
        if (!ServerConfig.DRAGONS_BREAK_BLOCKS.get() || !EventHooks.canEntityGrief(level, this)) return 0;

        int broken = 0;
        // betweenClosed includes both ends, so every block the box touches is tried.
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            // The budget stops the loop once max blocks are broken.
            if (broken >= max) break;
            if (lair != null) {
                double dx = pos.getX() + 0.5 - lair.getX(), dz = pos.getZ() + 0.5 - lair.getZ();
                // Distance is measured horizontally from the lair block's centre, the same test as
                // inKeep.
                if (dx * dx + dz * dz < KEEP_SAFE * KEEP_SAFE) continue; // the keep itself is never smashed
            }
            BlockState state = level.getBlockState(pos);
            if (smashable(state, level, pos)) {
                // Pickaxe blocks break without drops, others (dirt, wood, glass) drop their items.
                level.destroyBlock(pos, !state.is(BlockTags.MINEABLE_WITH_PICKAXE), this);
                broken++;
            }
        }
        return broken;
    }

    /** Inside the lair's protected radius. */
    public boolean inKeep(Vec3 pos) {
        if (lair == null) return false;
        // Horizontal only; any height counts as inside.
        double dx = pos.x - lair.getX() - 0.5, dz = pos.z - lair.getZ() - 0.5;
        return dx * dx + dz * dz < KEEP_SAFE * KEEP_SAFE;
    }

    /** Blocks that can be torn inside the keep: anything breakable below hardness 30 without a block entity. */
    static boolean tearable(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        // Same exclusions as smashable, but anything below hardness 30 passes, so tougher blocks
        // than smash allows can go.
        if (state.getBlock() instanceof BaseFireBlock || state.is(BlockTags.DRAGON_IMMUNE)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0 && hardness < 30.0F;
    }

    /** Tears a tunnel of tearable, unsealed keep blocks along the line toward the target. */
    public int tearToward(LivingEntity target, int max) {
        // Same config and griefing checks as smash.
        if (!(level() instanceof ServerLevel level)
                || !ServerConfig.DRAGONS_BREAK_BLOCKS.get() || !EventHooks.canEntityGrief(level, this)) return 0;
        Vec3 from = modelPoint(0, 2.16, -1.85);
        Vec3 d = target.getBoundingBox().getCenter().subtract(from);
        // The tunnel reaches no further than 14 blocks.
        double length = Math.min(d.length(), 14);
        d = d.normalize();
        int broken = 0;
        // One step per block along the line, stopping at the budget.
        for (double s = 1; s <= length && broken < max; s++) {
            Vec3 p = from.add(d.scale(s));
            // Each step clears a cube about 1.2 blocks each way round the line point.
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(p.x - 1.2, p.y - 1.2, p.z - 1.2),
                    BlockPos.containing(p.x + 1.2, p.y + 1.2, p.z + 1.2))) {
                if (broken >= max) break;
                if (inKeep(Vec3.atCenterOf(pos)) && tearable(level.getBlockState(pos), level, pos)
                        && !DragonLairs.get(level).isSealed(pos)) {
                    // Torn blocks drop nothing.
                    level.destroyBlock(pos, false, this);
                    broken++;
                }
            }
        }
        // Cracks at the target and a small shake only when something broke.
        if (broken > 0) {
            cracks.burst(target.position(), 2.0, 5);
            CameraShakePayload.around(level, position(), 24.0, 0.35f, 10);
        }
        return broken;
    }

    /**
     * Breaks blocks in the way of the moving body, head and neck, above a floor height. After being
     * blocked for a while the floor drops and the budget grows.
     */
    private void smashThrough() {
        Mode mode = getMode();
        // Every other tick, and never asleep or waking.
        if (tickCount % 2 != 0 || mode == Mode.SLEEP || mode == Mode.WAKING) return;
        Vec3 motion = getDeltaMovement();
        // A dragon barely moving (under 0.05 blocks per tick horizontally) and not against a wall
        // doesn't smash.
        if (motion.horizontalDistanceSqr() < 0.0025 && !horizontalCollision) return;

        // Counts consecutive checks with a wall hit, which are 2 ticks apart; 6 checks (12 ticks)
        // of being stuck lower the floor and double the budget.
        blocked = horizontalCollision ? blocked + 1 : 0;
        // The floor keeps the ground under the feet: 3.2 blocks up on the ground, 0.6 when stuck,
        // 1.0 in the air.
        double floor = getY() + (isAirborne() ? 1.0 : blocked >= 6 ? 0.6 : 3.2);
        int most = blocked >= 6 ? 48 : 24;
        // Two ticks of motion, upward only, so a falling dragon doesn't dig down.
        Vec3 push = new Vec3(motion.x, Math.max(0, motion.y), motion.z).scale(2);
        // Body, head and neck each get their own budget, so up to three times most can break in a
        // check.
        for (AABB box : new AABB[]{getBoundingBox().expandTowards(push).inflate(0.2),
                head.getBoundingBox().expandTowards(push), neck.getBoundingBox().expandTowards(push)}) {
            // A box entirely under the floor is skipped; others are cut off at the floor.
            if (box.maxY <= floor) continue;
            smash(new AABB(box.minX, Math.max(box.minY, floor), box.minZ, box.maxX, box.maxY, box.maxZ), most);
        }
    }

    /** Asks the brain to run the named plan, for commands and tests. */
    public boolean forcePlan(String name) { return brain.force(name); }

    /** What the brain is doing, for the commands. */
    public String describeBrain() { return brain.describe(); }
}
