package com.cybero.entity.village;

import com.cybero.block.ThroneBlock;
import com.cybero.entity.ai.KingCourtGoal;
import com.cybero.entity.ai.KingFightGoal;
import com.cybero.entity.ai.KingKeepAwayGoal;
import com.cybero.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The king of a settlement.  He keeps to a throne near his home, holds court on
 * it by day, and when threatened draws his sword and calls nearby guards on the
 * foe.
 */
public class KingEntity extends AbstractKnight {
    /** Where he is in sitting down on, or getting up from, his throne. */
    public enum Court { STANDING, SITTING_DOWN, SEATED, STANDING_UP }

    private static final EntityDataAccessor<Byte> DATA_COURT = SynchedEntityData.defineId(KingEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_ARMED = SynchedEntityData.defineId(KingEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_THRONE = SynchedEntityData.defineId(KingEntity.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /** The animation controller and its one-shot gesture animations. */
    public static final String CONTROLLER = "actions";
    public static final String DRAW = "draw_sword";
    public static final String DECREE = "decree";
    public static final String POINT = "point";
    public static final String GREET = "greet";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("misc.guard");
    private static final RawAnimation SIT_DOWN = RawAnimation.begin().thenPlayAndHold("misc.sit_down");
    private static final RawAnimation THRONE = RawAnimation.begin().thenLoop("misc.throne");
    private static final RawAnimation STAND_UP = RawAnimation.begin().thenPlayAndHold("misc.stand_up");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /** Ticks the sitting down takes. */
    public static final int SIT_TICKS = 26;
    /** How far in front of the seat he stands. */
    public static final double IN_FRONT = 0.5;
    /** Ticks into dying at which the crown and sceptre drop. */
    public static final int CROWN_LANDS_AT = 41;
    private static final double CROWN_AHEAD = 1.6875;
    private static final double CROWN_RIGHT = 0.875;
    private static final int DEATH_TICKS = 70;

    /** A target this close is a threat. */
    public static final double THREAT_RANGE = 12.0;
    /** How far the call goes for the guard. */
    public static final double CALL_RANGE = 24.0;
    /** How far from his throne he will stray. */
    private static final int HALL = 10;
    /** Ticks without a foe before he folds his sword. */
    private static final int CALM_TICKS = 100;
    /** How often a throneless king looks again. */
    private static final int THRONE_LOOK_EVERY = 100;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int throneLookIn;

    /** Whether the current phase is one of holding court.  See wantsToSit. */
    private boolean holdingCourt = true;
    /** Game time at which holdingCourt next flips. */
    private long nextCourtChange;
    /** Sitting always, whatever the time of day. */
    private boolean alwaysCourt;
    /** Game time from which he may greet a player again. */
    private long nextGreet;
    /** Game time of his next decree. */
    private long nextDecree;
    /** Ticks left in the current courtly gesture — he stays until it plays out. */
    private int gestureTicks;
    /** Ticks he has been armed without a living target. */
    private int calmTicks;
    /** Who he last pointed his men at — he points once per foe. */
    @Nullable
    private UUID pointedAt;

    public KingEntity(EntityType<? extends KingEntity> type, Level level) {
        super(type, level);
        // Door opening needs ground navigation; any other navigation skips it.
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        this.xpReward = 40;
        this.setDropChance(EquipmentSlot.MAINHAND, 0.085F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COURT, (byte) Court.STANDING.ordinal());
        builder.define(DATA_ARMED, false);
        builder.define(DATA_THRONE, Optional.empty());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new KingFightGoal(this));
        goalSelector.addGoal(2, new KingKeepAwayGoal(this));
        goalSelector.addGoal(3, new KingCourtGoal(this));
        goalSelector.addGoal(4, new OpenDoorGoal(this, true));
        // Strolls only while standing free of the throne and of gestures.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.45) {
            @Override
            public boolean canUse() { return KingEntity.this.isFree() && super.canUse(); }

            @Override
            public boolean canContinueToUse() { return KingEntity.this.isFree() && super.canContinueToUse(); }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        registerTargets();
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        // The king is always spawned with his visor raised.
        setVisor(false);
        // A non-structure spawn looks for a throne nearby.
        if (getThrone() == null && spawnType != MobSpawnType.STRUCTURE) {
            BlockPos throne = findThrone(level.getLevel(), blockPosition(), 12);
            if (throne != null) {
                setThrone(throne);
            }
        }
        return data;
    }

    /** The nearest lower throne half within reach of a point, or null. */
    @Nullable
    public static BlockPos findThrone(Level level, BlockPos around, int reach) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        // The search covers a box of reach blocks on each side horizontally and 4 up and down; for
        // a reach of 12 that is 25 by 9 by 25 blocks.
        for (BlockPos pos : BlockPos.betweenClosed(around.offset(-reach, -4, -reach),
                around.offset(reach, 4, reach))) {
            BlockState state = level.getBlockState(pos);
            // Only the lower half counts, so a two-block throne is found once and its position is
            // the seat block.
            if (state.getBlock() instanceof ThroneBlock
                    && state.getValue(ThroneBlock.HALF) == DoubleBlockHalf.LOWER
                    && pos.distSqr(around) < nearestDist) {
                // betweenClosed reuses one mutable position, so the match must be copied before
                // the loop moves on.
                nearest = pos.immutable();
                nearestDist = pos.distSqr(around);
            }
        }
        return nearest;
    }

    @Override
    public void equip() {
        // A golden sword with Sharpness II.
        ItemStack sword = new ItemStack(Items.GOLDEN_SWORD);
        // If the enchantment registry or Sharpness is unavailable, the sword is given unenchanted.
        this.registryAccess().registry(Registries.ENCHANTMENT)
                .flatMap(r -> r.getHolder(Enchantments.SHARPNESS))
                .ifPresent(sharpness -> sword.enchant(sharpness, 2));
        setItemSlot(EquipmentSlot.MAINHAND, sword);
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    // ------------------------------------------------------------------ throne

    @Nullable
    public BlockPos getThrone() {
        return entityData.get(DATA_THRONE).orElse(null);
    }

    @Override
    protected Set<String> bedBuildings() {
        return Set.of("castle_keep");
    }

    public void setThrone(@Nullable BlockPos throne) {
        // The position is copied with immutable so a mutable position passed in cannot change the
        // synced value later.
        entityData.set(DATA_THRONE, Optional.ofNullable(throne == null ? null : throne.immutable()));
        if (throne != null) {
            // Clearing the throne leaves the old home and restriction in place; only a new throne
            // moves them.
            setHome(throne);
        }
    }

    @Override
    public void setHome(BlockPos home) {
        super.setHome(home);
        // Every home, throne or not, confines him to HALL blocks around it.
        restrictTo(home, HALL);
    }

    /** The way he faces at his throne, or null if there is no throne there. */
    @Nullable
    public Direction throneFacing() {
        BlockPos throne = getThrone();
        if (throne == null) {
            return null;
        }
        BlockState state = level().getBlockState(throne);
        if (state.getBlock() instanceof ThroneBlock && state.getValue(ThroneBlock.HALF) == DoubleBlockHalf.LOWER) {
            return state.getValue(ThroneBlock.FACING);
        }
        return null;
    }

    /** Where he sits: the throne's spot. */
    public static Vec3 seatPos(BlockPos throne) {
        // The seat is the block's centre, raised an eighth of a block.
        return new Vec3(throne.getX() + 0.5, throne.getY() + 0.125, throne.getZ() + 0.5);
    }

    /** Where he stands before it. */
    public static Vec3 frontPos(BlockPos throne, Direction facing) {
        // With a facing of south (+Z) and IN_FRONT 0.5, the front spot is half a block south of
        // the seat centre.
        return seatPos(throne).add(facing.getStepX() * IN_FRONT, 0, facing.getStepZ() * IN_FRONT);
    }

    // ------------------------------------------------------------------- court

    public Court getCourt() {
        // The byte holds a Court ordinal; reordering or inserting enum values changes what
        // existing synced values mean.
        return Court.values()[entityData.get(DATA_COURT)];
    }

    public void setCourt(Court court) {
        entityData.set(DATA_COURT, (byte) court.ordinal());
    }

    /** Standing free: movement goals run. */
    public boolean isFree() {
        // Gesturing counts as not free even while standing, which keeps the stroll goal from
        // moving him.
        return getCourt() == Court.STANDING && gestureTicks <= 0;
    }

    /** Mid-gesture — he stands still until the animation has played out. */
    public boolean isGesturing() {
        return gestureTicks > 0;
    }

    /** He holds court in daylight during a court phase — and always, if set to. */
    public boolean wantsToSit() {
        if (alwaysCourt) {
            return true;
        }
        // Day time runs in 24000-tick days, so 0 to 11999 is daylight; for example 30500 gives
        // 6500, which counts as day.
        long day = level().getDayTime() % 24000L;
        // Both must hold, so an off phase or the night keeps him standing even if the court phase
        // is on.
        return day < 12000L && holdingCourt;
    }

    public void setAlwaysCourt(boolean alwaysCourt) {
        this.alwaysCourt = alwaysCourt;
    }

    /** Snap to the seat — for a king that is already where he belongs. */
    public void seatNow() {
        BlockPos throne = getThrone();
        Direction facing = throneFacing();
        if (throne == null || facing == null) {
            return;
        }
        Vec3 seat = seatPos(throne);
        moveTo(seat.x, seat.y, seat.z, facing.toYRot(), 0);
        setYHeadRot(facing.toYRot());
        setYBodyRot(facing.toYRot());
        setCourt(Court.SEATED);
    }

    // ------------------------------------------------------------------ duties

    /** A live target within range, or a recent hit, is a threat. */
    public boolean threatened() {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive() && distanceToSqr(target) < THREAT_RANGE * THREAT_RANGE) {
            return true;
        }
        // A hit counts as a threat for CALM_TICKS ticks after it was taken, even with no target.
        return getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < CALM_TICKS;
    }

    /**
     * Whether he must fight the foe himself: it is very close, it hurt him
     * recently and is near, or it is near and no defenders are around.
     */
    public boolean cornered(LivingEntity foe) {
        double dist = distanceToSqr(foe);
        // Squared distances are compared throughout, so 3.2 * 3.2 means 3.2 blocks.
        if (dist < 3.2 * 3.2) {
            return true;
        }
        // The && binds tighter than ||: it reads as (he was hurt by this foe lately and it is
        // within 8) or (it is within 8 and no defender is within 16).
        return getLastHurtByMob() == foe && tickCount - getLastHurtByMobTimestamp() < CALM_TICKS
                && dist < 8.0 * 8.0
                || dist < 8.0 * 8.0 && !defendersNear(16.0);
    }

    /** Whether a guard, an iron golem or another knight is within range. */
    private boolean defendersNear(double range) {
        return !level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range),
                e -> e != this && e.isAlive() && (e instanceof GuardEntity || e instanceof IronGolem
                        || (e instanceof AbstractKnight && !(e instanceof KingEntity)))).isEmpty();
    }

    /**
     * Call the guard: guards, iron golems and other knights nearby that have no
     * live target are set on the foe.  Returns whether anyone heard him.
     */
    public boolean callGuards(LivingEntity foe) {
        // He points once per foe: a second call on the same foe does nothing and returns false,
        // even if new men have arrived since.
        if (foe.getUUID().equals(pointedAt)) {
            return false; // he already pointed them at this one
        }
        List<Mob> men = level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(CALL_RANGE),
                e -> e != this && e.isAlive() && (e instanceof GuardEntity || e instanceof IronGolem
                        || (e instanceof AbstractKnight && !(e instanceof KingEntity))));
        if (men.isEmpty()) {
            return false;
        }
        // The foe is recorded only when someone is in range, so a call with nobody near may be
        // repeated later.
        pointedAt = foe.getUUID();
        for (Mob man : men) {
            // Men that already have a living target keep it; only idle ones are turned on the foe,
            // though all of them count as having heard him.
            if (man.getTarget() == null || !man.getTarget().isAlive()) {
                man.setTarget(foe);
            }
        }
        startGesture(POINT, 30);
        return true;
    }

    // ---------------------------------------------------------------- weapons

    public boolean isArmed() {
        return entityData.get(DATA_ARMED);
    }

    public void setArmed(boolean armed) {
        entityData.set(DATA_ARMED, armed);
    }

    /** Play a one-shot gesture, holding still until it has played out. */
    public void startGesture(String animation, int ticks) {
        this.gestureTicks = ticks;
        getNavigation().stop();
        triggerAnim(CONTROLLER, animation);
    }

    // ------------------------------------------------------------------- brain

    @Override
    public void tick() {
        super.tick();
        // While not standing, his body is pinned to the throne's facing; the head
        // keeps its offset from it.
        if (getCourt() != Court.STANDING && !isDeadOrDying()) {
            Direction facing = throneFacing();
            if (facing != null) {
                float yaw = facing.toYRot();
                setYRot(yaw);
                // Setting the previous-tick values too stops the renderer interpolating from an
                // old yaw, which would show a swing each tick.
                yRotO = yaw;
                yBodyRot = yaw;
                yBodyRotO = yaw;
                // The head yaw is re-based onto the body so its offset survives; wrapDegrees keeps
                // that offset in -180 to 180, so a head at 350 over a body at 0 stays 10 degrees
                // to the left rather than spinning.
                yHeadRot = yaw + Mth.wrapDegrees(yHeadRot - yaw);
                yHeadRotO = yaw + Mth.wrapDegrees(yHeadRotO - yaw);
            }
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // Still throneless, look for one now and then.
        if (getThrone() == null && --throneLookIn <= 0) {
            throneLookIn = THRONE_LOOK_EVERY;
            BlockPos throne = findThrone(level(), blockPosition(), 12);
            if (throne != null) {
                setThrone(throne);
            }
        }

        // Alternate court phases: holding court for 2400-5999 ticks, then off
        // for 400-1199.  The first phase is always one of holding court.
        long time = level().getGameTime();
        if (time >= nextCourtChange) {
            // On the first change nextCourtChange is still 0, so the phase stays holding court
            // instead of flipping off; every later change toggles it.
            holdingCourt = !holdingCourt || nextCourtChange == 0;
            // A court phase lasts 2400 to 5999 ticks and an off phase 400 to 1199, measured from
            // the current game time.
            nextCourtChange = time + (holdingCourt ? 2400 + random.nextInt(3600) : 400 + random.nextInt(800));
        }

        if (gestureTicks > 0) {
            gestureTicks--;
            // Navigation is stopped every gesture tick, not just at the start, so no goal can walk
            // him off mid-gesture.
            getNavigation().stop();
        }

        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            calmTicks = 0;
        } else if (isArmed() && ++calmTicks > CALM_TICKS) {
            setArmed(false);
        }

        // Courtly gestures, checked once a second while idle and standing.
        if (target == null && !isArmed() && getCourt() == Court.STANDING
                && gestureTicks <= 0 && tickCount % 20 == 11) {
            courtlyGestures(time);
        }
    }

    /** Greets a nearby player he can see, and now and then issues a decree. */
    private void courtlyGestures(long time) {
        if (time >= nextGreet) {
            Player nearby = level().getNearestPlayer(this, 5.0);
            if (nearby != null && !nearby.isSpectator() && !isAngryAt(nearby) && hasLineOfSight(nearby)) {
                // Greetings to anyone are spaced at least 2400 ticks apart, and a greeting takes
                // the place of that check's decree.
                nextGreet = time + 2400;
                getLookControl().setLookAt(nearby, 30, 30);
                startGesture(GREET, 32);
                return;
            }
        }
        // The first decree is scheduled 600 to 1799 ticks after his first idle check, so a new
        // king does not decree at once.
        if (nextDecree == 0) {
            nextDecree = time + 600 + random.nextInt(1200);
        } else if (time >= nextDecree && getNavigation().isDone()) {
            nextDecree = time + 2400 + random.nextInt(3600);
            startGesture(DECREE, 48);
        }
    }

    @Override
    public boolean isPushable() {
        // While sitting or rising he cannot be pushed off the seat.
        return getCourt() == Court.STANDING && super.isPushable();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // One-shot gestures must not be held into the death animation.
        stopTriggeredAnim(CONTROLLER, null);
    }

    /**
     * Drops the crown and sceptre partway through dying, then removes the body
     * with a puff of smoke.
     */
    @Override
    protected void tickDeath() {
        // This replaces the usual death handling, so the body stays for DEATH_TICKS ticks, which
        // lets the death animation play out.
        ++this.deathTime;
        if (!level().isClientSide()) {
            // The check is == rather than >=, so the crown drops exactly once, on that tick.
            if (this.deathTime == CROWN_LANDS_AT) {
                dropCrown();
            }
            // The isRemoved check keeps the smoke and removal from happening twice.
            if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
                ((ServerLevel) level()).sendParticles(ParticleTypes.POOF, getX(), getY() + 0.4, getZ(),
                        20, 0.5, 0.3, 0.5, 0.02);
                remove(Entity.RemovalReason.KILLED);
            }
        }
    }

    private void dropCrown() {
        // With mob loot turned off, neither the crown nor the sceptre drops.
        if (!level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            return;
        }
        // With pitch 0 this is a flat unit vector along his body yaw.
        Vec3 ahead = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 right = new Vec3(-ahead.z, 0, ahead.x); // his right, yaw 0 facing +Z
        // Placed 1.6875 ahead and 0.875 to his right, so the crown lands where the death animation
        // puts his head.
        Vec3 at = position().add(ahead.scale(CROWN_AHEAD)).add(right.scale(CROWN_RIGHT));
        ItemEntity crown = new ItemEntity(level(), at.x, getY() + 0.05, at.z,
                new ItemStack(ModItems.CROWN.get()), 0, 0, 0);
        crown.setDefaultPickUpDelay();
        level().addFreshEntity(crown);
        // The royal sceptre lands half as far ahead, to his left, apart from the crown.
        Vec3 hand = position().add(ahead.scale(CROWN_AHEAD / 2)).subtract(right.scale(CROWN_RIGHT));
        ItemEntity scepter = new ItemEntity(level(), hand.x, getY() + 0.05, hand.z,
                new ItemStack(ModItems.ROYAL_SCEPTER.get()), 0, 0, 0);
        scepter.setDefaultPickUpDelay();
        level().addFreshEntity(scepter);
    }

    // --------------------------------------------------------------- animation

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Dying is checked first, so the death animation overrides every court state.
        controllers.add(new AnimationController<>(this, "movement", 4, state -> {
            if (isDeadOrDying()) {
                return state.setAndContinue(DIE);
            }
            return switch (getCourt()) {
                case SITTING_DOWN -> state.setAndContinue(SIT_DOWN);
                case SEATED -> state.setAndContinue(THRONE);
                case STANDING_UP -> state.setAndContinue(STAND_UP);
                default -> {
                    if (state.isMoving()) {
                        yield state.setAndContinue(isArmed() ? RUN : WALK);
                    }
                    yield state.setAndContinue(isArmed() ? GUARD : IDLE);
                }
            };
        }));
        // Gestures and melee blows — one-shot animations triggered on a single
        // controller that plays nothing on its own.
        AnimationController<KingEntity> actions = new AnimationController<>(this, CONTROLLER, 2,
                state -> PlayState.STOP);
        for (String gesture : new String[]{DRAW, DECREE, POINT, GREET}) {
            // Gesture triggers are named after their animations with a "misc." prefix, so DRAW
            // plays misc.draw_sword.
            actions.triggerableAnim(gesture, RawAnimation.begin().thenPlay("misc." + gesture));
        }
        for (KingFightGoal.Blow blow : KingFightGoal.Blow.values()) {
            actions.triggerableAnim(blow.trigger, RawAnimation.begin().thenPlay(blow.animation));
        }
        controllers.add(actions);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // -------------------------------------------------------------------- NBT

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        BlockPos throne = getThrone();
        if (throne != null) {
            tag.put("Throne", NbtUtils.writeBlockPos(throne));
        }
        // Sitting down is saved as seated, so a king saved mid-sit loads already on the throne;
        // standing up is saved as standing.
        tag.putBoolean("Seated", getCourt() == Court.SEATED || getCourt() == Court.SITTING_DOWN);
        tag.putBoolean("Armed", isArmed());
        tag.putBoolean("AlwaysCourt", alwaysCourt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Going through setThrone also sets the home and restricts him to the hall around the
        // throne.
        NbtUtils.readBlockPos(tag, "Throne").ifPresent(this::setThrone);
        // Only SEATED or STANDING come back from a save; the transitional states never do.
        setCourt(tag.getBoolean("Seated") ? Court.SEATED : Court.STANDING);
        setArmed(tag.getBoolean("Armed"));
        alwaysCourt = tag.getBoolean("AlwaysCourt");
    }
}
