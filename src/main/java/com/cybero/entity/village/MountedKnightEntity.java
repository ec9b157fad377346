package com.cybero.entity.village;

import com.cybero.config.ServerConfig;
import com.cybero.entity.ai.MountedKnightAttackGoal;
import com.cybero.entity.ai.OutdoorStrollGoal;
import com.cybero.entity.ai.ReturnToPostGoal;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.registry.ModEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.CombatRules;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The mounted knight. This entity is the horse: its hitbox, movement and health are the horse's.
 * The rider is a separate hit part ({@link KnightRiderPart}) with its own synced health. When the
 * rider dies, a real saddled horse is left behind; when the horse dies, the rider leaps off as a
 * knight on foot.
 */
public class MountedKnightEntity extends AbstractKnight {
    /** Rider health, separate from the horse's. */
    private static final EntityDataAccessor<Float> DATA_RIDER_HEALTH =
        SynchedEntityData.defineId(MountedKnightEntity.class, EntityDataSerializers.FLOAT);
    /** Horse coat, an index into {@link #COATS}. */
    private static final EntityDataAccessor<Integer> DATA_COAT =
        SynchedEntityData.defineId(MountedKnightEntity.class, EntityDataSerializers.INT);
    /** Ordinal of {@link State}. */
    private static final EntityDataAccessor<Integer> DATA_STATE =
        SynchedEntityData.defineId(MountedKnightEntity.class, EntityDataSerializers.INT);
    /** Drives the couched-lance charge animation. */
    private static final EntityDataAccessor<Boolean> DATA_CHARGING =
        SynchedEntityData.defineId(MountedKnightEntity.class, EntityDataSerializers.BOOLEAN);
    /** Shield raised, for {@link #BLOCK_TICKS} after a projectile hit. */
    private static final EntityDataAccessor<Boolean> DATA_BLOCKING =
        SynchedEntityData.defineId(MountedKnightEntity.class, EntityDataSerializers.BOOLEAN);

    public enum State {
        RIDING,        // horse and rider both alive
        RIDER_FALLING, // rider killed: leaves the horse after RIDER_FALL_TICKS
        HORSE_FALLING, // horse died: the rider leaps off at LEAP_TICK
        RIDER_GONE     // the rider has left as a knight on foot
    }

    public static final float RIDER_HEALTH = 40.0F;
    private static final float RIDER_ARMOR = 15.0F;
    private static final float RIDER_TOUGHNESS = 2.0F;
    /** Height of the rider part above the entity origin. */
    private static final double SEAT = 1.45;
    /** Ticks from the rider's death until the horse is left behind. */
    private static final int RIDER_FALL_TICKS = 40;
    /** Death animation length; the hull is removed after this. */
    private static final int HORSE_FALL_TICKS = 46;
    /** deathTime at which the knight leaves the saddle. */
    private static final int LEAP_TICK = 10;
    /** Ticks the shield stays up. */
    private static final int BLOCK_TICKS = 40;
    /** Horse coats, in the order of the vanilla horse {@link Variant} ids. */
    public static final String[] COATS = {
        "white", "creamy", "chestnut", "brown", "black", "gray", "darkbrown"
    };

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation GALLOP = RawAnimation.begin().thenLoop("move.gallop");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("attack.charge");

    /** Limb swing thresholds for the gait animations; gallop uses hysteresis. */
    private static final float MOVING_FROM = 0.08F;
    private static final float GALLOP_FROM = 0.75F;
    private static final float GALLOP_UNTIL = 0.62F;
    private boolean gallopShown;

    private static final RawAnimation BLOCK =
        RawAnimation.begin().thenLoop("misc.ride_block");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final KnightRiderPart riderPart;
    private final KnightRiderPart[] parts;

    private int fallTicks;
    public int lanceHits;
    private int blockTicks;
    @Nullable
    private DamageSource riderKiller; // kept until the rider leaves the horse, for the kill score

    public MountedKnightEntity(EntityType<? extends MountedKnightEntity> type, Level level) {
        super(type, level);
        this.xpReward = 3;
        this.riderPart = new KnightRiderPart(this);
        this.parts = new KnightRiderPart[] { riderPart };
        // Reserve consecutive ids for the parts.
        this.setId(ENTITY_COUNTER.getAndAdd(this.parts.length + 1) + 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 30.0)
            .add(Attributes.ARMOR, 5.0)
            .add(Attributes.ATTACK_DAMAGE, 3.0)
            .add(Attributes.MOVEMENT_SPEED, 0.25)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
            .add(Attributes.FOLLOW_RANGE, 40.0)
            .add(Attributes.STEP_HEIGHT, 1.0)
            .add(Attributes.SAFE_FALL_DISTANCE, 6.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_RIDER_HEALTH, RIDER_HEALTH);
        builder.define(DATA_COAT, 0);
        builder.define(DATA_STATE, State.RIDING.ordinal());
        builder.define(DATA_CHARGING, false);
        builder.define(DATA_BLOCKING, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MountedKnightAttackGoal(this));
        this.goalSelector.addGoal(4, new ReturnToPostGoal(this, 0.8));
        this.goalSelector.addGoal(5, new OutdoorStrollGoal(this, 0.6));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        registerTargets();
    }

    @Override
    public SpawnGroupData finalizeSpawn(
        ServerLevelAccessor level,
        DifficultyInstance difficulty,
        MobSpawnType spawnType,
        @Nullable SpawnGroupData spawnGroupData
    ) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        setCoat(this.random.nextInt(COATS.length));
        return data;
    }

    // --- Compound entity ---

    @Override
    public void setId(int id) {
        super.setId(id);
        // Part ids follow this entity's id.
        for (int i = 0; i < parts.length; i++) {
            parts[i].setId(id + i + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    // --- Rider: offset, timers ---

    @Override
    public void tick() {
        super.tick();
        // Keep the rider part on the saddle, with its old position set so it interpolates smoothly.
        Vec3 old = riderPart.position();
        riderPart.setPos(getX(), getY() + SEAT, getZ());
        riderPart.xo = old.x; riderPart.yo = old.y; riderPart.zo = old.z;
        riderPart.xOld = old.x; riderPart.yOld = old.y; riderPart.zOld = old.z;

        if (!level().isClientSide()) {
            // The shield drops on the tick the counter reaches 0. A blockTicks of 0 never reaches
            // the set, so the flag is left to riderKilled and die.
            if (blockTicks > 0 && --blockTicks == 0) entityData.set(DATA_BLOCKING, false);
            // fallTicks counts server ticks from riderKilled, which resets it to 0. At 40 ticks
            // the hull is replaced by a real horse.
            if (getState() == State.RIDER_FALLING && ++fallTicks >= RIDER_FALL_TICKS) {
                leaveTheHorse();
            }
        }
    }

    private void setState(State s) {
        entityData.set(DATA_STATE, s.ordinal());
    }

    public State getState() {
        // This depends on State ordinals. Reordering or inserting constants changes what stored or
        // synced ints mean.
        return State.values()[entityData.get(DATA_STATE)];
    }

    public boolean hasRider() {
        return getState() == State.RIDING;
    }

    /** Whether the rider is still drawn on the horse. */
    public boolean riderShown() {
        State state = getState();
        return state == State.RIDING || state == State.RIDER_FALLING || state == State.HORSE_FALLING;
    }

    public float getRiderHealth() {
        return entityData.get(DATA_RIDER_HEALTH);
    }

    public void setRiderHealth(float health) {
        // Health is always kept between 0 and maxRiderHealth. For example, a saved value of 55
        // loads as 40.
        entityData.set(DATA_RIDER_HEALTH, Mth.clamp(health, 0.0F, maxRiderHealth()));
    }

    public float maxRiderHealth() {
        return RIDER_HEALTH;
    }

    public int getCoat() {
        return entityData.get(DATA_COAT);
    }

    public void setCoat(int coat) {
        // floorMod keeps any int in range, so a bad saved value still maps to a valid coat. For
        // example, -1 maps to 6 ("darkbrown") and 9 maps to 2.
        entityData.set(DATA_COAT, Math.floorMod(coat, COATS.length));
    }

    public boolean isCharging() {
        return entityData.get(DATA_CHARGING);
    }

    public void setCharging(boolean charging) {
        entityData.set(DATA_CHARGING, charging);
    }

    @Override
    public boolean isBlocking() {
        return entityData.get(DATA_BLOCKING);
    }

    public void raiseShield() {
        blockTicks = BLOCK_TICKS;
        entityData.set(DATA_BLOCKING, true);
    }

    /** Damage to this entity is damage to the horse, and only while the rider is mounted. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The horse can only be hurt while the rider is mounted. Once the rider falls or leaves,
        // the hull ignores all damage until it is replaced or removed.
        if (getState() != State.RIDING) return false;
        return super.hurt(source, amount);
    }

    /**
     * Damage aimed at the rider part. Dragon fire is scaled by config; a projectile raises the
     * shield and is blocked outright if the shield was already up.
     */
    public boolean hurtRider(DamageSource source, float amount) {
        // Damage to the rider is server-only and accepted only while riding, so a falling or gone
        // rider cannot be hit again or re-killed.
        if (!hasRider() || level().isClientSide() || isInvulnerableTo(source)) return false;

        boolean dragon = FireDragonEntity.isDragonFire(source);
        if (dragon) {
            // Dragon fire skips the shield logic entirely: it is scaled by config and then still
            // reduced by rider armor below.
            amount *= ServerConfig.DRAGON_FIRE_VS_KNIGHTS.get().floatValue();
        } else if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            // The shield state must be read before raiseShield, which always sets it true. The
            // first projectile is taken and raises the shield. Later ones within 40 ticks are
            // blocked, and each block resets the 40-tick timer.
            boolean shieldWasUp = isBlocking();
            raiseShield();
            if (shieldWasUp) {
                playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.8F + random.nextFloat() * 0.4F);
                if (source.getEntity() instanceof LivingEntity shooter && shooter != this) {
                    setLastHurtByMob(shooter);
                }
                return false;
            }
        }

        float dealt = riderDamage(source, amount);
        // CombatRules never returns a negative value, so with the rider's armor this branch is not
        // reached. It only guards overridden riderDamage implementations that signal "no damage"
        // with a negative result.
        if (dealt < 0.0F) {
            // No damage taken, but the attacker is still remembered.
            if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
                setLastHurtByMob(attacker);
            }
            return false;
        }
        setRiderHealth(getRiderHealth() - dealt);
        level().broadcastDamageEvent(this, source);
        playSound(SoundEvents.VILLAGER_HURT, 1.0F, getVoicePitch());
        if (source.getEntity() instanceof LivingEntity livingAttacker && livingAttacker != this) {
            setLastHurtByMob(livingAttacker);
        }
        // Since setRiderHealth clamps to [0, 40], lethal damage always ends at exactly 0.
        if (getRiderHealth() <= 0.0F) riderKilled(source);
        return true;
    }

    /** Damage the rider takes after his own armor; armor-bypassing damage passes unchanged. */
    protected float riderDamage(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        return CombatRules.getDamageAfterAbsorb(
            this, amount, source, RIDER_ARMOR, RIDER_TOUGHNESS
        );
    }

    /** Horse armor worn by the left horse and dropped on the horse's death. */
    protected ItemStack leftHorseArmor() {
        return new ItemStack(Items.IRON_HORSE_ARMOR);
    }

    /** Experience paid when the rider is killed. */
    protected int riderXp() {
        return 20;
    }

    /** The knight on foot who leaps off when the horse dies. */
    @Nullable
    protected AbstractKnight makeKnightOnFoot(ServerLevel level) {
        return ModEntityTypes.KNIGHT.get().create(level);
    }

    protected void dressKnightOnFoot(AbstractKnight knight) { }

    private void riderKilled(DamageSource source) {
        // The source is kept so that kill score can be credited 40 ticks later in leaveTheHorse,
        // after the attacker may have moved on.
        riderKiller = source;
        setState(State.RIDER_FALLING);
        setCharging(false);
        entityData.set(DATA_BLOCKING, false);
        fallTicks = 0;
        // Navigation and target are cleared so the horse stands still while the rider-falls
        // animation plays.
        getNavigation().stop();
        setTarget(null);
        playSound(SoundEvents.VILLAGER_DEATH, 1.0F, getVoicePitch());
        triggerAnim("attacks", "rider_falls");
    }

    /**
     * Replaces this entity with a saddled, armored horse of the same coat and health, drops the
     * rider's loot and experience and credits the rider's killer.
     */
    private void leaveTheHorse() {
        // The horse takes on the current horse health with a floor of 1, so a wounded mount never
        // spawns dead.
        if (!(level() instanceof ServerLevel server)) return;
        Horse horse = EntityType.HORSE.create(server);
        if (horse != null) {
            horse.moveTo(getX(), getY(), getZ(), getYRot(), 0.0F);
            horse.setYBodyRot(yBodyRot);
            // This relies on COATS following the Variant id order, so the coat index passes
            // straight through as a variant id.
            horse.setVariant(Variant.byId(getCoat()));
            horse.equipSaddle(new ItemStack(Items.SADDLE), null);
            horse.setBodyArmorItem(leftHorseArmor());
            horse.getAttribute(Attributes.MAX_HEALTH).setBaseValue(30.0);
            horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.3);
            horse.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.8);
            horse.setHealth(Math.max(1.0F, getHealth()));
            server.addFreshEntity(horse);
        }
        // Converts body yaw from degrees to radians (pi/180). The body lands 1.1 blocks opposite
        // the (cos, sin) direction of the yaw, so at yaw 0 it lands at x - 1.1, 0.2 above the
        // ground.
        float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
        // Where the rider's body lands, beside the horse.
        Vec3 body = this.position().add(Mth.cos(yaw) * -1.1, 0.2, Mth.sin(yaw) * -1.1);
        server.sendParticles(ParticleTypes.POOF, body.x, body.y, body.z, 20, 0.5, 0.2, 0.5, 0.02);
        // The main hand and offhand items each have a separate 8.5% chance to drop as copies.
        if (random.nextFloat() < 0.085F) {
            spawnAtLocation(getMainHandItem().copy());
        }
        if (random.nextFloat() < 0.085F) {
            spawnAtLocation(getOffhandItem().copy());
        }
        ExperienceOrb.award(server, body, riderXp());
        if (riderKiller != null && riderKiller.getEntity() instanceof LivingEntity killer) {
            killer.awardKillScore(this, 1, riderKiller);
        }
        // Discarding also removes the rider part. This hull gets no death, no death loot and no
        // death animation.
        discard();
    }

    @Override
    public void die(DamageSource source) {
        // die can also run after the rider has fallen, when hurt is blocked, for example from
        // out-of-world damage. In that case the state is left unchanged and no knight leaps.
        if (getState() == State.RIDING) {
            setState(State.HORSE_FALLING);
            setCharging(false);
            entityData.set(DATA_BLOCKING, false);
            triggerAnim("attacks", "horse_falls");
        }
        super.die(source);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        spawnAtLocation(new ItemStack(Items.SADDLE));
        spawnAtLocation(leftHorseArmor());
    }

    @Override
    protected void tickDeath() {
        // This replaces the base death tick entirely, so the hull stays through the full 46-tick
        // animation instead of the default removal timing.
        deathTime++;
        if (level().isClientSide()) return;
        // The leap runs only for a horse that died while still ridden. If the rider had already
        // fallen, the state is RIDER_FALLING and no knight on foot appears.
        if (deathTime == LEAP_TICK && getState() == State.HORSE_FALLING) {
            knightLeaps();
        }
        // Removal happens once, 46 ticks after death, and the isRemoved check keeps it from
        // repeating. The leap at tick 10 comes well before this, so the knight on foot is already
        // spawned when the hull goes.
        if (deathTime >= HORSE_FALL_TICKS && !isRemoved()) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.POOF,
                getX(), getY() + 0.5, getZ(), 30, 0.8, 0.4, 0.8, 0.02);
            this.remove(RemovalReason.KILLED);
        }
    }

    /** The rider jumps off the dying horse as a knight on foot, keeping his health and target. */
    private void knightLeaps() {
        if (!(level() instanceof ServerLevel server)) return;
        AbstractKnight knight = makeKnightOnFoot(server);
        // The state is set before the null check, so the rider stops being drawn even when no
        // knight can be created.
        setState(State.RIDER_GONE);

        if (knight == null) {
            return;
        }
        float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
        // This side vector points opposite to where leaveTheHorse puts the body. The knight
        // appears 1.4 blocks along it and 0.9 up.
        Vec3 side = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
        Vec3 body = this.position().add(side.scale(1.4)).add(0.0, 0.9, 0.0);
        knight.moveTo(body.x, body.y, body.z, this.getYRot(), 0.0F);
        knight.copyKnightFrom(this);
        knight.setHealth(Math.max(1.0F, this.getRiderHealth()));
        dressKnightOnFoot(knight);
        // A small sideways and upward push: a leap, not a drop.
        knight.setDeltaMovement(side.scale(0.25).add(0.0, 0.25, 0.0));
        // The current target comes first. Otherwise the knight falls back to the last attacker,
        // but only if that attacker is still alive.
        LivingEntity chasing = getTarget() != null ? getTarget() : getLastHurtByMob();
        if (chasing != null && chasing.isAlive()) knight.setTarget(chasing);
        server.addFreshEntity(knight);
    }

    // --- Sounds ---

    @Override
    protected SoundEvent getAmbientSound() {
        return hasRider() && getTarget() == null ? SoundEvents.HORSE_AMBIENT : null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.HORSE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.HORSE_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.8F + (random.nextFloat() - random.nextFloat()) * 0.05F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Gallop sounds above walking speed.
        boolean gallop = getDeltaMovement().horizontalDistanceSqr() > 0.03;
        playSound(gallop ? SoundEvents.HORSE_GALLOP : SoundEvents.HORSE_STEP,
            gallop ? 0.3F : 0.15F, 1.0F);
        if (gallop && random.nextInt(5) == 0) {
            playSound(SoundEvents.HORSE_BREATHE, 0.3F, 1.0F);
        }
    }

    public void battleCry() {
        playSound(SoundEvents.HORSE_ANGRY, 1.2F, 0.9F);
        playSound(SoundEvents.VILLAGER_CELEBRATE, 1.4F, 0.65F);
    }

    // --- Persistence ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("RiderHealth", getRiderHealth());
        tag.putInt("Coat", getCoat());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("RiderHealth")) setRiderHealth(tag.getFloat("RiderHealth"));
        setCoat(tag.getInt("Coat"));
    }

    // --- Animation ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            // Once the rider is not mounted, movement animations stop so the held fall animation
            // on "attacks" is not overridden.
            if (getState() != State.RIDING) return PlayState.STOP;
            if (isCharging()) return state.setAndContinue(CHARGE);
            float swing = state.getLimbSwingAmount();
            // Hysteresis between walk and gallop: gallop starts above GALLOP_FROM, holds down to GALLOP_UNTIL.
            gallopShown = gallopShown ? swing > GALLOP_UNTIL : swing > GALLOP_FROM;
            if (swing > MOVING_FROM) {
                return state.setAndContinue(gallopShown ? GALLOP : WALK);
            }
            return state.setAndContinue(IDLE);
        }));
        controllers.add(new AnimationController<>(this, "shield", 4, state ->
            isBlocking() && hasRider() ? state.setAndContinue(BLOCK) : PlayState.STOP));
        AnimationController<MountedKnightEntity> attacks = new AnimationController<>(this, "attacks", 3, state ->
            PlayState.STOP);
        for (MountedKnightAttackGoal.Move m : MountedKnightAttackGoal.Move.values()) {
            attacks.triggerableAnim(m.trigger, RawAnimation.begin().thenPlay(m.animation));
        }
        // Both fall animations hold their last frame, so the body stays in its final pose until
        // the entity is removed.
        attacks.triggerableAnim("rider_falls", RawAnimation.begin().thenPlayAndHold("misc.rider_falls"));
        attacks.triggerableAnim("horse_falls", RawAnimation.begin().thenPlayAndHold("misc.horse_falls"));
        controllers.add(attacks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // The rider is the built-in part, so no real passenger can ever mount.
        return false;
    }
}
