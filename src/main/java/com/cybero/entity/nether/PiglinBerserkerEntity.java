/*
 * A two-axed nether brute whose fighting is run by BerserkerAttackGoal, which calls the public
 * blow methods here and triggers the matching animations on the controller it names. The thrown
 * axe is tracked twice: the server keeps the live projectile in a field, and a synced flag tells
 * clients the right hand is empty. throwAxe sets both and axeCaught clears both, so they must be
 * used as a pair. Ground cracks from the leap smash are ticked on the server and cleared on every
 * removal. Damage from allies is refused, and after death the body lingers until the death
 * animation is done.
 */
package com.cybero.entity.nether;

import com.cybero.entity.GroundCracks;
import com.cybero.entity.ai.BerserkerAttackGoal;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.network.CameraShakePayload;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A piglin berserker: two golden axes, swings, spins and leaping smashes, and a thrown axe that
 * flies out to its target and back to his hand.
 */
public class PiglinBerserkerEntity extends Monster implements GeoEntity {

    /** Read by the client, which draws the right hand empty while the axe is away. */
    private static final EntityDataAccessor<Boolean> DATA_AXE_THROWN =
            SynchedEntityData.defineId(PiglinBerserkerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ticks the corpse stays after death, counted up in tickDeath; at 20 ticks per second this is
     * two seconds.
     */
    private static final int DEATH_TICKS = 40;
    /** The thrown axe flies two blocks past its target before it turns back. */
    private static final double THROW_OVERSHOOT = 2.0;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    /**
     * Play-and-hold keeps the last pose of the death animation on screen while the corpse lingers
     * for DEATH_TICKS.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * GeckoLib keeps this entity's animation state in this cache, which getAnimatableInstanceCache
     * hands back.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Ground cracks left by the leap smash. */
    private final GroundCracks cracks = new GroundCracks(this);
    /** The axe in flight, on the server only. */
    @Nullable
    private BerserkerAxeEntity thrownAxe;

    public PiglinBerserkerEntity(EntityType<? extends PiglinBerserkerEntity> type, Level level) {
        super(type, level);
        // Experience dropped when killed by a player; the chieftain gives 30.
        this.xpReward = 20;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // ATTACK_DAMAGE also sets the thrown axe's damage in throwAxe, and FOLLOW_RANGE limits how
        // far the target goals search.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The flag starts false, so a freshly spawned berserker holds both axes.
        builder.define(DATA_AXE_THROWN, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 lets the attack goal outrank strolling and looking around; FloatGoal at 0
        // keeps him afloat in water whatever else runs.
        goalSelector.addGoal(1, new BerserkerAttackGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // The chieftain registers the same target goals, so both pick targets alike.
        chiefTargets(this, targetSelector);
    }

    /**
     * The warlord's targets, which the berserker and the chieftain share: attackers other than
     * fellow nether mobs, players, then village defenders and knights, then villagers and builders.
     */
    static void chiefTargets(Monster mob, GoalSelector targets) {
        // Mobs of the listed classes are never taken as revenge targets; no help is called, since
        // the alert option of the vanilla goal is not switched on.
        targets.addGoal(1, new HurtByTargetGoal(mob, AbstractPiglin.class, Hoglin.class,
                PiglinWarlordEntity.class, PiglinBerserkerEntity.class, PiglinChieftainEntity.class));
        // The true flag means a target must be in sight to be picked; the villager and builder
        // goals below use false, so those can be chosen through walls.
        targets.addGoal(2, new NearestAttackableTargetGoal<>(mob, Player.class, true));
        targets.addGoal(3, new NearestAttackableTargetGoal<>(mob, IronGolem.class, true));
        targets.addGoal(3, new NearestAttackableTargetGoal<>(mob, GuardEntity.class, true));
        targets.addGoal(3, new NearestAttackableTargetGoal<>(mob, AbstractKnight.class, true));
        targets.addGoal(4, new NearestAttackableTargetGoal<>(mob, AbstractVillager.class, false));
        targets.addGoal(4, new NearestAttackableTargetGoal<>(mob, BuilderEntity.class, false));
    }

    @Override
    public void tick() {
        super.tick();
        // Cracks are ticked only on the server; the client side skips them.
        if (level() instanceof ServerLevel) cracks.tick();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cracks are cleared before the entity leaves, for every removal reason, including the
        // KILLED removal at the end of tickDeath.
        cracks.clear();
        super.remove(reason);
    }

    /** Damage from nether invader allies is ignored. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only a living source entity that passes the ally check is refused; damage the berserker
        // deals to himself, and damage with no living source such as fire or a fall, goes on to
        // the normal handling.
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker != this && NetherInvaders.isAlly(attacker)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    // --- The thrown axe -----------------------------------------------------

    /** Whether the right axe is in flight. */
    public boolean isAxeThrown() {
        // Reads the synced flag, so the answer is the same on client and server.
        return entityData.get(DATA_AXE_THROWN);
    }

    /** The axe in flight, or null when both are in hand. */
    @Nullable
    public BerserkerAxeEntity getThrownAxe() {
        // An axe that has been removed counts as not in flight, even though the field itself keeps
        // it until axeCaught runs; on the client the field is never set, so this is always null
        // there.
        return thrownAxe != null && thrownAxe.isAlive() ? thrownAxe : null;
    }

    /** Throws the right axe from the hand at the target; it comes back on its own. */
    public void throwAxe(LivingEntity target) {
        // Throws happen only on the server, and a second throw is refused while the flag says an
        // axe is already away.
        if (!(level() instanceof ServerLevel level) || isAxeThrown()) return;
        Vec3 from = catchPoint();
        Vec3 aim = target.getEyePosition().subtract(from);
        // The last argument is the distance from hand to eyes plus the overshoot: a target 6
        // blocks off gives 8.
        BerserkerAxeEntity axe = new BerserkerAxeEntity(level, this, from, aim,
                (float) getAttributeValue(Attributes.ATTACK_DAMAGE), aim.length() + THROW_OVERSHOOT);
        level.addFreshEntity(axe);
        thrownAxe = axe;
        // Setting the flag makes clients draw the right hand empty until axeCaught clears it.
        entityData.set(DATA_AXE_THROWN, true);
        axeWhoosh(0.8F);
    }

    /** The axe is back in hand. */
    public void axeCaught() {
        // The field and the flag are cleared together, so isAxeThrown and getThrownAxe agree again
        // and throwAxe will accept a new throw.
        thrownAxe = null;
        entityData.set(DATA_AXE_THROWN, false);
    }

    /** Where the right hand is, which the thrown axe flies back to. */
    public Vec3 catchPoint() {
        // Uses the body's yaw rather than the head's, so the hand point follows the torso.
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // Facing +Z at yaw 0, the right hand lies toward -X: 0.4 to the side, 0.3 ahead.
        double side = 0.4;
        double ahead = 0.3;
        // At yaw 0 this gives x minus 0.4 and z plus 0.3; at yaw 90, facing -X, it gives x minus
        // 0.3 and z minus 0.4. The height is 60% of the bounding box.
        return new Vec3(getX() - Mth.cos(yaw) * side - Mth.sin(yaw) * ahead,
                getY() + getBbHeight() * 0.6,
                getZ() - Mth.sin(yaw) * side + Mth.cos(yaw) * ahead);
    }

    // --- Blows --------------------------------------------------------------

    /** Swing sound, at the given pitch. */
    public void axeWhoosh(float pitch) {
        // The pitch is varied by up to 10% either way: the throw's 0.8 becomes 0.72 to 0.88.
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, pitch * (0.9F + random.nextFloat() * 0.2F));
    }

    /** Melee hit with knockback scaled by knockbackScale, as the warlord's. */
    public void axeHit(LivingEntity target, float damage, float knockbackScale) {
        DamageSource source = damageSources().mobAttack(this);
        if (level() instanceof ServerLevel serverLevel) {
            // Weapon enchantments adjust the damage before it is dealt, and only on the server.
            damage = EnchantmentHelper.modifyDamage(serverLevel, getWeaponItem(), target, source, damage);
        }
        // Knockback, enchantment after-effects, the hit record and the impact sound follow only
        // when the target accepted the damage.
        if (target.hurt(source, damage)) {
            float knockback = getKnockback(target, source);
            if (knockback > 0) {
                // With the 0.5 knockback attribute and no enchantment, a scale of 2 gives 0.5 ×
                // 0.9 × 2 = 0.9; the direction points from the target toward the berserker, so the
                // target is pushed away from him.
                target.knockback(knockback * 0.9F * knockbackScale,
                        this.getX() - target.getX(), this.getZ() - target.getZ());
            }
            if (level() instanceof ServerLevel s) {
                EnchantmentHelper.doPostAttackEffects(s, target, source);
            }
            // Records the victim as the last mob this berserker hurt.
            setLastHurtMob(target);
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.0F, 0.8F);
        }
    }

    /**
     * The landing of a leap: damage that falls off with distance, knockback and lift, dust,
     * cracks and camera shake, as the warlord's stomp on a smaller scale.
     */
    public void leapSmash(double radius, float damage) {
        if (!(level() instanceof ServerLevel level)) return;
        // The box is only a coarse search; the distance check adds half the victim's width, so a
        // wide mob whose edge is within radius still counts. Allies are left out.
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius, 1.0, radius),
                e -> e != this && e.isAlive() && !NetherInvaders.isAlly(e)
                        && e.distanceTo(this) <= radius + e.getBbWidth() / 2.0F);
        DamageSource source = damageSources().mobAttack(this);
        for (LivingEntity e : caught) {
            // Full damage at the feet, down to half at the edge.
            float f = 1.0F - 0.5F * Math.min(1.0F, distanceTo(e) / (float) radius);
            // distanceTo is measured centre to centre, so a counted mob can lie past radius; the
            // clamp keeps f at 0.5 there. Example: radius 4 and damage 10, a mob 2 blocks away
            // takes 7.5.
            if (e.hurt(source, damage * f)) {
                // Knockback and lift are fixed here and do not fall off with distance.
                e.knockback(0.8, getX() - e.getX(), getZ() - e.getZ());
                e.push(0, 0.3, 0);
            }
        }
        // Dust takes the look of the block under his feet; landing over air gives none.
        BlockState ground = level.getBlockState(blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.1, getZ(), 40, radius * 0.4, 0.1, radius * 0.4, 0.15);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1.3F, 0.8F);
        // GroundCracks is handed the landing point and 60% of the smash radius.
        cracks.burst(position(), radius * 0.6, 7);
        // Clients near the landing point get a camera shake.
        CameraShakePayload.around(level, position(), 12.0, 0.5F, 10);
    }

    /** Angry bellow. */
    public void warCry() {
        // Uses the inherited voice pitch; only the chieftain overrides it.
        playSound(SoundEvents.PIGLIN_BRUTE_ANGRY, 1.5F, getVoicePitch());
    }

    // --- Death --------------------------------------------------------------

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        // Passing null stops whatever attack animation is running, so a swing cut off by death
        // does not play on over the death pose.
        stopTriggeredAnim(BerserkerAttackGoal.CONTROLLER, null);
    }

    @Override
    protected void tickDeath() {
        // This replaces the vanilla countdown; deathTime grows on both sides so client animation
        // and server timer stay in step.
        ++deathTime;
        // The body stays so the death animation can finish.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            // Event 60 is the same one the vanilla tickDeath broadcasts before removal; the
            // isRemoved check keeps it from being sent twice.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // --- Sounds -------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PIGLIN_BRUTE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PIGLIN_BRUTE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PIGLIN_BRUTE_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        // Footsteps are played quietly at 0.15 volume.
        playSound(SoundEvents.PIGLIN_BRUTE_STEP, 0.15F, 1.0F);
    }

    // --- Animations ---------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Five ticks of blending between movement loops; the death check comes first so a dying
        // body never walks or runs.
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DIE);
            if (state.isMoving()) return state.setAndContinue(isAggressive() ? RUN : WALK);
            return state.setAndContinue(IDLE);
        }));
        // One triggerable animation per BerserkerAttackGoal move.
        AnimationController<PiglinBerserkerEntity> attacks =
                new AnimationController<>(this, BerserkerAttackGoal.CONTROLLER, 3, state -> PlayState.STOP);
        // Every Move the goal defines gets its trigger registered here, so a new Move needs no
        // change in this method.
        for (BerserkerAttackGoal.Move move : BerserkerAttackGoal.Move.values()) {
            attacks.triggerableAnim(move.trigger, RawAnimation.begin().thenPlay(move.animation));
        }
        controllers.add(attacks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Always returns the same cache made when the entity was built.
        return cache;
    }
}
