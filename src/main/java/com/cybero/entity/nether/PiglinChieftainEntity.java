/*
 * A hammer-wielding nether leader whose fighting is run by ChieftainAttackGoal, which calls the
 * public blow and voice methods here and triggers the matching animations on the controller it
 * names. Its target goals come from the berserker's shared setup, and it refuses damage from
 * allies in the same way. smashGround deals damage that falls off with horizontal distance from a
 * chosen spot, and roar gives every living ally nearby a timed Strength effect. Ground cracks are
 * ticked on the server and cleared on removal, and the corpse lingers through a longer death
 * animation.
 */
package com.cybero.entity.nether;

import com.cybero.entity.GroundCracks;
import com.cybero.entity.ai.ChieftainAttackGoal;
import com.cybero.network.CameraShakePayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A piglin chieftain, leader of a captured stronghold and commander of small incursions: a great
 * hammer for swings, pushes and ground smashes, and a war cry that rallies the piglins around him.
 */
public class PiglinChieftainEntity extends Monster implements GeoEntity {

    /**
     * Ticks the corpse stays after death, two and a half seconds, ten more than the berserker's.
     */
    private static final int DEATH_TICKS = 50;
    /** Allies within this range count for the war cry and take its rally. */
    private static final double ALLY_RANGE = 16.0;
    /**
     * The rally's Strength effect lasts 200 ticks, ten seconds.
     */
    private static final int RALLY_TICKS = 200;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    /**
     * Play-and-hold keeps the final death pose while the corpse lingers.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Per-entity GeckoLib animation state, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Ground cracks left by the smash. */
    private final GroundCracks cracks = new GroundCracks(this);

    public PiglinChieftainEntity(EntityType<? extends PiglinChieftainEntity> type, Level level) {
        super(type, level);
        // Experience dropped when killed by a player.
        this.xpReward = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Twice the berserker's health, plus armor toughness and heavy knockback resistance.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 120.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The attack goal outranks strolling and looking; floating at 0 comes first of all.
        goalSelector.addGoal(1, new ChieftainAttackGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Uses the same shared target setup as the berserker.
        PiglinBerserkerEntity.chiefTargets(this, targetSelector);
    }

    @Override
    public void tick() {
        super.tick();
        // Cracks left by smashes advance only on the server.
        if (level() instanceof ServerLevel) cracks.tick();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cracks are cleared before any removal, including the one at the end of tickDeath.
        cracks.clear();
        super.remove(reason);
    }

    /** Damage from nether invader allies is ignored. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only a living ally other than himself is refused; sourceless damage goes on to the
        // normal handling.
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker != this && NetherInvaders.isAlly(attacker)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /** Living nether allies near him, himself left out. */
    public int alliesAround() {
        // The search box grows ALLY_RANGE on every axis, vertical included, so it is a cube, not a
        // sphere: an ally near a corner can be about 22.6 blocks away horizontally and still
        // count.
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(ALLY_RANGE),
                e -> e != this && e.isAlive() && NetherInvaders.isAlly(e)).size();
    }

    // --- Blows --------------------------------------------------------------

    /** The hammer's swing, at the given pitch. */
    public void hammerWhoosh(float pitch) {
        // Louder than the berserker's swing; the pitch is varied by up to 10% either way.
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3F, pitch * (0.9F + random.nextFloat() * 0.2F));
    }

    /** A hammer blow: damage, knockback scaled by knockbackScale, and a lift into the air. */
    public void hammerHit(LivingEntity victim, float damage, float knockbackScale, double lift) {
        DamageSource source = damageSources().mobAttack(this);
        if (level() instanceof ServerLevel serverLevel) {
            // Weapon enchantments adjust the damage on the server before the blow lands.
            damage = EnchantmentHelper.modifyDamage(serverLevel, getWeaponItem(), victim, source, damage);
        }
        // Everything below happens only when the victim accepted the damage. For the lift: 0.5 on
        // a victim with no knockback resistance stays 0.5, but on one with 0.7 it shrinks to 0.15.
        if (victim.hurt(source, damage)) {
            float knockback = getKnockback(victim, source);
            if (knockback > 0) {
                // With his 1.0 knockback attribute and no enchantment, a scale of 1 gives 0.9,
                // pushing the victim away from him.
                victim.knockback(knockback * 0.9F * knockbackScale, getX() - victim.getX(), getZ() - victim.getZ());
            }
            // The lift is reduced by the victim's knockback resistance.
            victim.push(0, lift * (1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)), 0);
            if (level() instanceof ServerLevel s) {
                EnchantmentHelper.doPostAttackEffects(s, victim, source);
            }
            setLastHurtMob(victim);
            level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.2F, 0.6F);
        }
    }

    /**
     * The hammer strikes the ground at a spot: full damage within directRadius, falling off to a
     * third at radius, with knockback, dust, cracks and camera shake.
     */
    public void smashGround(Vec3 spot, double directRadius, double radius, float damage) {
        if (!(level() instanceof ServerLevel level)) return;
        // The search box is centred on the struck spot, not on the chieftain; its vertical reach
        // is 2 blocks.
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(spot, spot).inflate(radius, 2.0, radius),
                e -> e != this && e.isAlive() && !NetherInvaders.isAlly(e));
        DamageSource source = damageSources().mobAttack(this);
        for (LivingEntity e : caught) {
            // Horizontal distance from the spot to the victim's near edge, since the victim's own
            // height is used for y; a wide mob standing on the spot gives a negative value and
            // takes full damage.
            double distance = Math.sqrt(e.distanceToSqr(spot.x, e.getY(), spot.z)) - e.getBbWidth() / 2.0F;
            if (distance > radius) continue;
            // Example: directRadius 2, radius 5, distance 3.5 gives 1 - 2/3 × 0.5 ≈ 0.67; at
            // radius itself f is one third. When the two radii are equal, this branch is never
            // reached, so the division cannot be by zero.
            float f = distance <= directRadius ? 1.0F
                    : 1.0F - (2.0F / 3.0F) * (float) ((distance - directRadius) / (radius - directRadius));
            if (e.hurt(source, damage * f)) {
                // Both the knockback, away from the spot, and the lift shrink with f.
                e.knockback(0.8 * f, spot.x - e.getX(), spot.z - e.getZ());
                e.push(0, 0.3 * f, 0);
            }
        }
        // Dust takes the look of the block just below the spot; over air none is sent.
        BlockState ground = level.getBlockState(BlockPos.containing(spot.x, spot.y - 0.2, spot.z));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    spot.x, spot.y + 0.1, spot.z, 40, radius * 0.3, 0.05, radius * 0.3, 0.15);
        }
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 1.5F, 0.7F);
        // GroundCracks is handed the spot and half the smash radius.
        cracks.burst(spot, radius * 0.5, 8);
        CameraShakePayload.around(level, spot, 14.0, 0.7F, 12);
    }

    /** Beats his chest before the war cry. */
    public void chestBeat() {
        // Pitch 0.5 to 0.6 gives a deep thump.
        playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.5F, 0.5F + random.nextFloat() * 0.1F);
    }

    /** The war cry: a roar that rallies the nether allies around him with strength. */
    public void roar() {
        // Both sounds play on either side, but the effect is given only on the server. Unlike
        // alliesAround, the filter does not leave out the chieftain himself.
        playSound(SoundEvents.RAVAGER_ROAR, 2.5F, 0.8F);
        playSound(SoundEvents.PIGLIN_BRUTE_ANGRY, 2.0F, getVoicePitch());
        if (!(level() instanceof ServerLevel level)) return;
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(ALLY_RANGE),
                e -> e.isAlive() && NetherInvaders.isAlly(e))) {
            // Amplifier 0 is Strength I, with the chieftain as the effect's source.
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RALLY_TICKS, 0), this);
        }
        // Clients around him get a camera shake with the roar.
        CameraShakePayload.around(level, position(), 10.0, 0.4F, 14);
    }

    /** A snort before a heavy blow. */
    public void snort() {
        playSound(SoundEvents.PIGLIN_ANGRY, 1.0F, 0.6F);
    }

    // --- Death --------------------------------------------------------------

    @Override
    public void die(DamageSource damageSource) {
        // Null stops whatever hammer animation is running, so it does not play on over the death
        // pose.
        super.die(damageSource);
        stopTriggeredAnim(ChieftainAttackGoal.CONTROLLER, null);
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla countdown so the longer death animation can finish; the isRemoved
        // check stops a repeated event.
        ++deathTime;
        // The body stays so the death animation can finish.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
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
        // Heavier, lower footsteps than the berserker's.
        playSound(SoundEvents.PIGLIN_BRUTE_STEP, 0.25F, 0.8F);
    }

    @Override
    public float getVoicePitch() {
        // Gives 0.70 to 0.80, lower than usual; the war cry uses it, and so do the vanilla
        // ambient, hurt and death sounds.
        return 0.75F + (random.nextFloat() - random.nextFloat()) * 0.05F;
    }

    // --- Animations ---------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DIE);
            // No running loop here, unlike the berserker's; dying still comes first.
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // One triggerable animation per ChieftainAttackGoal move.
        AnimationController<PiglinChieftainEntity> attacks = new AnimationController<>(this,
                ChieftainAttackGoal.CONTROLLER, ChieftainAttackGoal.BLEND_TICKS, state -> PlayState.STOP);
        // Each Move's trigger is registered with its animation, so new moves need no change here.
        for (ChieftainAttackGoal.Move move : ChieftainAttackGoal.Move.values()) {
            attacks.triggerableAnim(move.trigger, RawAnimation.begin().thenPlay(move.animation));
        }
        controllers.add(attacks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // The same cache is returned on every call.
        return cache;
    }
}
