/*
 * A boss monster whose server tick advances its ground-crack visuals and any travelling fissures,
 * while customServerAiStep keeps the boss bar's progress in step with health and switches on the
 * enraged state at half health. Its public helpers for melee hits, ground impacts, fissures,
 * sweeps, stomps and a grab-hold-slam-throw sequence only act or show effects when called by other
 * code. Fissures are queued by startFissure and drained one block per tick by tickFissures, which
 * sets breakingShields only while its hits land so that canDisableShield reports it. Horns due are
 * worked out from the health fraction and compared with hornsBlown, which is saved along with the
 * enraged flag and restored on load.
 */
package com.cybero.entity.nether;

import com.cybero.CybeRo;
import com.cybero.entity.GroundCracks;
import com.cybero.entity.ai.WarlordAttackGoal;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.network.CameraShakePayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Piglin warlord boss. Blows a war horn at two-thirds and one-third health
 * to summon reinforcements and buff nearby allies, and enrages at half
 * health.
 */
public class PiglinWarlordEntity extends Monster implements GeoEntity {

    /**
     * Length of the death sequence in ticks; tickDeath removes the entity once deathTime reaches
     * it, and its camera shakes at ticks 25 and 61 fall inside this window.
     */
    private static final int DEATH_TICKS = 72;
    /**
     * Duration of each horn effect: 200 ticks, or ten seconds at twenty ticks per second.
     */
    private static final int HORN_BUFF_TICKS = 200;
    /**
     * Distance in blocks by which the bounding box is grown on every side when looking for allies
     * to buff.
     */
    private static final double HORN_BUFF_RANGE = 16.0;
    /**
     * ADD_MULTIPLIED_BASE adds 15% of the base speed, so a base of 0.3 gains 0.045 and becomes
     * 0.345 before other modifiers. It is added as a transient modifier, so readAdditionalSaveData
     * has to apply it again after loading.
     */
    private static final AttributeModifier ENRAGED_SPEED =
            new AttributeModifier(CybeRo.id("enraged"), 0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

    /**
     * IDLE and WALK loop for as long as they are selected, while DIE plays once and holds its last
     * frame until the entity is removed.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Read by canDisableShield. tickFissures sets it only around its own hits and always clears it
     * afterwards, so any true value set from outside does not survive a fissure step.
     */
    private boolean breakingShields;
    /**
     * Number of horns already blown, from 0 to 2. It is compared with hornsDue and saved under
     * "HornsBlown".
     */
    private int hornsBlown;
    /**
     * Latch that is only ever set to true, in customServerAiStep or when loading. It is saved
     * under "Enraged".
     */
    private boolean enraged;
    /** Ground cracks left by impacts. */
    private final GroundCracks cracks = new GroundCracks(this);
    /** Crack fronts travelling along the ground, one block per tick. */
    private final List<Fissure> fissures = new ArrayList<>();
    /**
     * Built from the display name at construction time, so setCustomName and
     * readAdditionalSaveData refresh the name later. It turns red on enrage, and players join or
     * leave it as they start or stop tracking this entity.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);

    public PiglinWarlordEntity(EntityType<? extends PiglinWarlordEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 50;
        // Keeps the boss from despawning; removeWhenFarAway also returns false.
        this.setPersistenceRequired();
        // Treat leaves as passable; aiStep breaks them when he runs into them.
        this.setPathfindingMalus(PathType.LEAVES, 0.0F);
    }

    /**
     * Base attributes for this boss. ATTACK_DAMAGE is what getAttackDamage reads, ATTACK_KNOCKBACK
     * feeds getKnockback in axeHit, and a step height of 1.0 lets him walk up full blocks without
     * jumping.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers have higher priority, so the attack goal at 1 takes precedence over
        // strolling and looking around while it runs. FloatGoal keeps him from sinking in water.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new WarlordAttackGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliates against attackers other than fellow nether mobs; targets
        // players first, then village defenders, then villagers and builders.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, AbstractPiglin.class, Hoglin.class,
                PiglinBerserkerEntity.class, PiglinChieftainEntity.class));
        // The true argument means targets must be visible, and it is used for players and
        // defenders. Villagers and builders at priority 4 are chosen with false, so they need no
        // line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, GuardEntity.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractKnight.class, true));
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, BuilderEntity.class, false));
    }

    // --- Fissures ---------------------------------------------------------

    private static final class Fissure {
        /**
         * Start position of the front; each step is measured from here rather than from the
         * previous step.
         */
        final Vec3 start;
        /**
         * Unit vector in the horizontal plane, so scaling it by travelled gives a distance in
         * blocks.
         */
        final Vec3 direction;
        final int length;
        final float damage;
        final boolean breaksShields;
        final float knockback;
        /**
         * Entity ids already damaged by this fissure, so a target standing in several steps is hit
         * only once.
         */
        final Set<Integer> alreadyHit = new HashSet<>();
        /**
         * Blocks advanced so far. It starts at 0 and is incremented before use, so the first hit
         * lands one block from start.
         */
        int travelled;

        Fissure(Vec3 start, Vec3 direction, int length, float damage,
                boolean breaksShields, float knockback) {
            this.start = start;
            this.direction = direction;
            this.length = length;
            this.damage = damage;
            this.breaksShields = breaksShields;
            this.knockback = knockback;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Fissures and cracks are only simulated on the server; the client only gets the particles
        // and sounds sent from here.
        if (!(level() instanceof ServerLevel level)) return;
        cracks.tick();
        tickFissures(level);
    }

    /**
     * Advances every fissure one block along the ground, hitting each
     * target it passes under at most once. A fissure ends when it runs out
     * of length or finds no ground.
     */
    private void tickFissures(ServerLevel level) {
        // An explicit iterator so finished fissures can be removed while the list is walked.
        var it = fissures.iterator();
        while (it.hasNext()) {
            Fissure f = it.next();
            f.travelled++;
            Vec3 p = f.start.add(f.direction.scale(f.travelled));
            // The ground search starts at the rounded start height each step, not at any height
            // found earlier. For example, start.y 64.2 gives 64 for every step, so the front
            // follows ground only as far as findGround searches from there.
            BlockPos ground = GroundCracks.findGround(level, Mth.floor(p.x),
                    Mth.floor(f.start.y + 0.5), Mth.floor(p.z));
            // A fissure is dropped once it reaches its length, but that last step is still
            // processed below. With length 5, steps 1 to 5 all hit and the fissure is removed
            // during step 5; only a missing ground cuts it short.
            if (ground == null || f.travelled >= f.length) it.remove();
            if (ground == null) continue;

            BlockState block = level.getBlockState(ground);
            // Effects and hits sit on the top face of the ground block that was found.
            Vec3 at = new Vec3(p.x, ground.getY() + 1.0, p.z);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    at.x, at.y + 0.1, at.z, 18, 0.3, 0.05, 0.3, 0.15);
            level.playSound(null, at.x, at.y, at.z,
                    block.getSoundType(level, ground, this).getBreakSound(),
                    SoundSource.HOSTILE, 1.0F, 0.6F);
            cracks.burst(at, 0.9, 6);
            // Hits in this step can disable shields only if the fissure asks for it. The finally
            // block resets the flag even if a hurt call throws, so later melee hits do not inherit
            // it.
            setBreakingShields(f.breaksShields);
            try {
                // The box inflated by 1.5 and 2.0 is only a coarse search; the filter then
                // requires the entity's edge to be within 0.9 blocks of the point horizontally,
                // and its height range to overlap at.y - 0.5 to at.y + 1.5. For example, a
                // 0.6-wide mob 1.1 blocks away gives 1.1 - 0.3 = 0.8, which is a hit.
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(1.5, 2.0, 1.5),
                        e -> e != this && e.isAlive() && !NetherInvaders.isAlly(e)
                                && !f.alreadyHit.contains(e.getId())
                                && Math.sqrt(Mth.square(e.getX() - at.x) + Mth.square(e.getZ() - at.z))
                                - e.getBbWidth() / 2.0F <= 0.9
                                && e.getY() < at.y + 1.5
                                && e.getY() + e.getBbHeight() > at.y - 0.5)) {
                    // The id is recorded before the hit, so it stays marked even if the hurt call
                    // is refused.
                    f.alreadyHit.add(target.getId());
                    axeHit(target, f.damage, f.knockback);
                }
            } finally {
                setBreakingShields(false);
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // When blocked, break the leaves in the way (mob griefing rules apply).
        if (isAlive() && horizontalCollision
                && EventHooks.canEntityGrief(level(), this)) {
            // Grown by 0.2 so that leaves just outside the hitbox, the ones that stopped
            // horizontal movement, are included.
            AABB box = getBoundingBox().inflate(0.2);
            for (BlockPos pos : BlockPos.betweenClosed(
                    Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                    Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
                if (level().getBlockState(pos).getBlock() instanceof LeavesBlock) {
                    // The second argument drops the block's items, and the warlord is passed as
                    // the breaker.
                    level().destroyBlock(pos, true, this);
                }
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cracks are cleared before the entity leaves, for every removal reason, including the end
        // of tickDeath.
        cracks.clear();
        super.remove(reason);
    }

    public double getAttackDamage() {
        return getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /** While set, this mob's hits can disable shields. */
    public void setBreakingShields(boolean breaking) {
        this.breakingShields = breaking;
    }

    @Override
    public boolean canDisableShield() {
        // True while a fissure step is hitting, or when the inherited rule says so.
        return breakingShields || super.canDisableShield();
    }

    /** Damage from nether invader allies is ignored. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The attacker != this check lets self-inflicted damage through even if
        // NetherInvaders.isAlly accepts the warlord. Refused damage returns false, which callers
        // such as axeHit treat as a miss.
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker != this && NetherInvaders.isAlly(attacker)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /** Melee hit with normal knockback. */
    public void axeHit(LivingEntity target, float damage) {
        axeHit(target, damage, 1.0F);
    }

    /** Melee hit with knockback scaled by knockbackScale. */
    public void axeHit(LivingEntity target, float damage, float knockbackScale) {
        // One damage source is used for the enchantment adjustment, the hit and the post-attack
        // effects.
        DamageSource source = damageSources().mobAttack(this);
        if (level() instanceof ServerLevel serverLevel) {
            // Weapon enchantments modify the damage only on the server; on the client the
            // raw value is used.
            damage = EnchantmentHelper
                    .modifyDamage(serverLevel, getWeaponItem(), target, source, damage);
        }
        // Knockback, post-attack effects, the last-hurt record and the hit sound only happen when
        // the target actually took the damage.
        if (target.hurt(source, damage)) {
            // With ATTACK_KNOCKBACK at its base of 1.0 and no enchantment changes, a
            // knockbackScale of 1 gives a strength of 0.9. The direction passed is from the target
            // toward the warlord, and knockback pushes the target the opposite way, away from him.
            // For the lift, a target with 0.8 resistance and scale 1 gets 0.25 × 0.2 = 0.05
            // upward.
            float knockback = getKnockback(target, source);
            if (knockback > 0) {
                target.knockback(knockback * 0.9F * knockbackScale,
                        this.getX() - target.getX(), this.getZ() - target.getZ());
                // Also lift the target, scaled by knockbackScale and reduced
                // by its knockback resistance.
                target.push(0, 0.25 * knockbackScale
                        * (1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)), 0);
            }
            // Enchantment post-attack effects need a ServerLevel and are skipped on the client.
            if (level() instanceof ServerLevel s) {
                EnchantmentHelper
                        .doPostAttackEffects(s, target, source);
            }
            setLastHurtMob(target);
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE,
                    1.2F, 0.6F);
        }
    }

    /** Swing sound. */
    public void axeWhoosh() {
        // Pitch ranges from 0.55 to 0.65, so repeated swings do not sound the same.
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.55F + random.nextFloat() * 0.1F);
    }

    /** Ground impact: particles, sound, cracks and camera shake scaled by size. */
    public void axeImpact(Vec3 point, float size) {
        if (!(level() instanceof ServerLevel level)) return;
        // Samples the block 0.2 below the point, which is the block the point rests on, for
        // particles of the right texture.
        BlockPos below = BlockPos.containing(point.x, point.y - 0.2, point.z);
        BlockState ground = level.getBlockState(below);
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    point.x, point.y + 0.1, point.z, 24, 0.35, 0.05, 0.35, 0.15);
        }
        level.playSound(null, point.x, point.y, point.z,
                SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1.3F, 0.7F);
        cracks.burst(point, 1.3, 7);
        // The fourth argument grows linearly with size, giving 0.5 at size 1 and 0.75 at size 2.
        CameraShakePayload.around(level, point, 12.0, 0.25F + 0.25F * size, 10);
    }

    /**
     * Starts a crack front at the given point that travels one block per
     * tick along the horizontal part of aim for up to length blocks.
     * Ignored when aim has no horizontal direction.
     */
    public void startFissure(Vec3 start, Vec3 aim, int length, float damage,
                             boolean breaksShields, float knockback) {
        // Vertical aim is dropped so the front stays on the ground. Squared length 0.0001
        // corresponds to a horizontal length of 0.01, below which the aim is treated as straight
        // up or down.
        Vec3 flat = new Vec3(aim.x, 0, aim.z);
        if (flat.lengthSqr() <= 0.0001) return;
        // Normalised so that each tick of travel moves exactly one block.
        fissures.add(new Fissure(start, flat.normalize(), length, damage,
                breaksShields, knockback));
    }

    /**
     * Sweep particles over an arc of plus/minus arcDegrees around the body's
     * facing, at 0.7 of the reach.
     */
    public void sweepEffect(double reach, double arcDegrees) {
        if (!(level() instanceof ServerLevel level)) return;
        // Uses count + 1 particles evenly spread from -arcDegrees to +arcDegrees. An arc of 90
        // gives 3 steps, so particles at -90, -30, 30 and 90; an arc of 120 gives 4 steps, 60
        // degrees apart. Arcs under 90 still use at least 3 steps.
        int count = (int) Math.max(3, arcDegrees / 30);
        for (int i = 0; i <= count; i++) {
            // With yaw 0 facing +Z, the offset (-sin, cos) points along the facing. At yaw 0 and
            // reach 4, the middle particle sits 2.8 blocks straight ahead.
            float yaw = (yBodyRot + (float) (-arcDegrees + 2 * arcDegrees * i / count)) * Mth.DEG_TO_RAD;
            double r = reach * 0.7;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    getX() - Mth.sin(yaw) * r, getY() + 1.4, getZ() + Mth.cos(yaw) * r, 1, 0, 0, 0, 0);
        }
    }

    // --- Grab attack ------------------------------------------------------

    /** Grab sound; a grabbed player's camera is turned toward the warlord. */
    public void grabbed(LivingEntity target, Vec3 hand) {
        level().playSound(null, hand.x, hand.y, hand.z,
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 1.5F, 0.5F);
        if (target instanceof ServerPlayer p) {
            // Aim the player's view at a point 2.6 blocks above the warlord's feet.
            Vec3 toWarlord = position().add(0, 2.6, 0).subtract(hand);
            // atan2(z, x) minus 90 degrees converts to yaw, where 0 faces +Z: a vector along +Z
            // gives 90 - 90 = 0. Pitch is negated because looking up means negative pitch, so a
            // target above the hand gives a negative pitch.
            float yaw = (float) (Mth.atan2(toWarlord.z, toWarlord.x) * Mth.RAD_TO_DEG) - 90.0F;
            float pitch = (float) -(Mth.atan2(toWarlord.y,
                    toWarlord.horizontalDistance()) * Mth.RAD_TO_DEG);
            // Teleports the player in place only to apply the new view direction.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
        }
    }

    /**
     * Keeps the held victim pinned at the fist: repositions it, stops its
     * item use or navigation, and clears its motion and fall distance.
     */
    public void holdInFist(LivingEntity target, Vec3 fist) {
        // Place the victim slightly outside the fist, away from the body.
        Vec3 outward = new Vec3(fist.x - getX(), 0, fist.z - getZ());
        // Pushes the victim 0.45 blocks out from the body along the fist's horizontal direction.
        // With the fist almost over the warlord's centre there is no usable direction, so no
        // offset is added.
        outward = outward.lengthSqr() > 1.0E-4
                ? outward.normalize().scale(0.45) : Vec3.ZERO;
        double tx = fist.x + outward.x;
        double tz = fist.z + outward.z;
        // Hang below the fist, but never below the warlord's feet.
        double ty = Math.max(fist.y - target.getBbHeight() * 0.8, getY());
        if (target instanceof ServerPlayer player) {
            // Rotation is sent as relative, so the player keeps looking around.
            player.stopUsingItem();
            // Zero relative rotation leaves the player's current yaw and pitch untouched.
            player.connection.teleport(tx, ty, tz,
                    0.0F, 0.0F, RelativeMovement.ROTATION);
        } else {
            // Other entities keep their own facing. A mob's navigation is stopped so it does not
            // try to walk out of the grip.
            target.moveTo(tx, ty, tz, target.getYRot(), target.getXRot());
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
        // Motion is cleared every hold tick so gravity and knockback do not build up, and fall
        // distance is reset so the drop or throw does not add damage from the height of the hold.
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
    }

    /** Roar sounds, particles and camera shake at the fist. */
    public void roarAt(LivingEntity target, Vec3 fist) {
        // Effects only; the victim's position and health are not touched here.
        if (!(level() instanceof ServerLevel level)) return;
        level.playSound(null, fist.x, fist.y, fist.z,
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3.0F, 0.7F);
        level.playSound(null, fist.x, fist.y, fist.z,
                SoundEvents.PIGLIN_BRUTE_ANGRY, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, fist.x, fist.y, fist.z,
                SoundEvents.PIGLIN_BRUTE_ANGRY, SoundSource.HOSTILE, 2.5F, 0.45F);
        level.sendParticles(ParticleTypes.POOF, fist.x, fist.y + 0.2, fist.z,
                16, 0.3, 0.3, 0.3, 0.06);
        // The strongest and longest shake passed by any helper here.
        CameraShakePayload.around(level, fist, 10.0, 0.9F, 34);
    }

    /**
     * Slams the held victim into the ground: damage plus impact effects,
     * heavier on the last slam.
     */
    public void slamHeld(LivingEntity target, float damage, boolean last) {
        // Client calls do nothing, so damage and effects are applied once, by the server.
        if (!(level() instanceof ServerLevel level)) return;
        // Stops item use such as blocking or eating before the hit lands.
        if (target instanceof Player p) p.stopUsingItem();
        // Damage is applied before the effects, and whether the hit was accepted is not checked;
        // the effects play either way.
        target.hurt(damageSources().mobAttack(this), damage);
        Vec3 at = target.position();
        // The block just under the victim's feet after it is moved, which holdInFist keeps at or
        // above the warlord's feet.
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.2, at.z));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.1, at.z, 30, 0.4, 0.05, 0.4, 0.15);
        }
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.PLAYER_BIG_FALL, SoundSource.HOSTILE, 1.5F, 0.8F);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1.3F, last ? 0.6F : 0.8F);
        // The last slam makes a larger and heavier burst and shake than the earlier ones.
        cracks.burst(at, last ? 1.8 : 1.2, last ? 8 : 6);
        CameraShakePayload.around(level, at, 10.0, last ? 0.8F : 0.5F, 10);
    }

    /** Releases the victim with a small push forward. */
    public void dropHeld(LivingEntity target) {
        // Body yaw gives the forward direction (-sin, cos): a push of 0.4 forward and 0.15 up.
        // Setting hurtMarked makes the server send the new velocity to the client, which players
        // need.
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        target.setDeltaMovement(-Mth.sin(yaw) * 0.4, 0.15, Mth.cos(yaw) * 0.4);
        target.hurtMarked = true;
    }

    /** Damages the victim and throws it forward and up. */
    public void throwHeld(LivingEntity target, float damage) {
        // Unlike slamHeld, there is no server check here, so the velocity and sound are set
        // wherever it is called; the camera shake is still sent only from the server.
        if (target instanceof Player p) p.stopUsingItem();
        target.hurt(damageSources().mobAttack(this), damage);
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // Throw speed is 1.3 forward and 0.6 up, over three times the push in dropHeld.
        target.setDeltaMovement(-Mth.sin(yaw) * 1.3, 0.6, Mth.cos(yaw) * 1.3);
        target.hurtMarked = true;
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.5F, 0.5F);
        if (level() instanceof ServerLevel level) {
            CameraShakePayload.around(level, target.position(), 6.0, 0.5F, 10);
        }
    }

    /** Angry bellow. */
    public void warCry() {
        // Uses the same lowered, slightly random pitch as the other vocal sounds.
        playSound(SoundEvents.PIGLIN_BRUTE_ANGRY, 1.5F, getVoicePitch());
    }

    // --- Stomp shockwave --------------------------------------------------

    /**
     * Radial shockwave around the feet: damage that falls off with distance,
     * knockback, dust, cracks and camera shake.
     */
    public void stompShockwave(double radius, float damage) {
        // Works only on the server, where the hits and effects are decided.
        if (!(level() instanceof ServerLevel level)) return;

        // A coarse box grown by the radius horizontally and 1 block vertically, refined by the
        // distance check below.
        AABB area = this.getBoundingBox().inflate(radius, 1.0, radius);
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != this && e.isAlive() && !NetherInvaders.isAlly(e)
                        && e.distanceTo(this) <= radius + e.getBbWidth() / 2.0F);
        DamageSource source = damageSources().mobAttack(this);
        for (LivingEntity e : caught) {
            // Damage falls linearly from full at the centre to 30% at the radius and beyond. With
            // radius 4 and distance 2, f = 1 - 0.7 × 0.5 = 0.65, so 10 damage becomes 6.5.
            float f = 1.0F - 0.7F * Math.min(1.0F, this.distanceTo(e) / (float) radius);
            if (e.hurt(source, damage * f)) {
                // Knockback and lift only follow accepted damage, so allies filtered out above or
                // targets that are immune are not moved.
                e.knockback(1.2, this.getX() - e.getX(), this.getZ() - e.getZ());
                e.push(0, 0.35, 0);
            }
        }

        // Dust uses the block under the warlord's feet and is skipped over air.
        BlockPos below = blockPosition().below();
        BlockState ground = level.getBlockState(below);
        if (!ground.isAir()) {
            for (int i = 0; i < 48; i++) {           // ring of dust
                // 48 evenly spaced angles with random distances from 1 to the radius, giving a
                // filled ring rather than a single circle.
                double a = i * Math.PI * 2 / 48;
                double r = 1 + random.nextDouble() * (radius - 1);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        this.getX() + Math.cos(a) * r, this.getY() + 0.1, this.getZ() + Math.sin(a) * r,
                        2, 0.1, 0.1, 0.1, 0.15);
            }
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0F, 0.6F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 1.5F, 0.7F);
        // The largest crack burst passed by any helper here.
        cracks.burst(position(), 4.0, 9);
        CameraShakePayload.around(level, position(), 20.0, 1.0F, 14);
    }

    // --- War horns --------------------------------------------------------

    public boolean wantsToBlowHorn() {
        // True once health has crossed a threshold whose horn has not yet been blown.
        return hornsBlown < hornsDue();
    }

    private int hornsDue() {
        // At 300 maximum health, one horn is due at 200 health or below and two at 100 or below.
        // The float constants equal 2/3 and 1/3 rounded, so health exactly on a threshold counts.
        float progress = getHealth() / getMaxHealth();
        return progress <= 0.33333334F ? 2 : progress <= 0.6666667F ? 1 : 0;
    }

    public void blowWarHorn() {
        if (!(level() instanceof ServerLevel level)) return;
        // Catches up rather than counting: if health falls below a third before the first horn,
        // one blow sets hornsBlown to 2, plays a single horn and also calls the brute.
        int horn = hornsDue();
        hornsBlown = horn;
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.RAID_HORN, SoundSource.HOSTILE, 8.0F, 0.85F);

        // Each call may spawn nothing if no spot is found, so a horn can bring fewer than three
        // piglins.
        for (int i = 0; i < 3; i++) callReinforcement(level, EntityType.PIGLIN);
        if (horn >= 2) callReinforcement(level, EntityType.PIGLIN_BRUTE);

        // Nearby allies get strength and speed.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(HORN_BUFF_RANGE),
                e -> e.isAlive() && NetherInvaders.isAlly(e))) {
            // Amplifier 0 is effect level I, lasting HORN_BUFF_TICKS, and the warlord is recorded
            // as the source.
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, HORN_BUFF_TICKS, 0), this);
            ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, HORN_BUFF_TICKS, 0), this);
        }
    }

    private void callReinforcement(ServerLevel level, EntityType<? extends AbstractPiglin> type) {
        // No spot or a failed creation both end the call before anything is spawned.
        BlockPos pos = findReinforcementSpot(level, type);
        AbstractPiglin piglin = pos == null ? null : type.create(level);
        if (piglin == null) return;

        piglin.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                random.nextFloat() * 360.0F, 0.0F);
        // Finalised as a summoned mob before being added to the world; setBaby(false) then
        // overrides any baby result from that step.
        EventHooks.finalizeMobSpawn(piglin, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.MOB_SUMMONED, null);
        piglin.setBaby(false);                    // adults only
        NetherInvaders.markInvader(piglin);

        LivingEntity target = getTarget();
        if (target != null) {
            // The piglin's brain is angry at the warlord's current target for 600 ticks, so it
            // joins the fight. With no target the memory is left alone.
            piglin.getBrain().setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, target.getUUID(), 600L);
        }
        // Added only after position, finalising, adult state, invader mark and anger are set.
        level.addFreshEntity(piglin);
        level.sendParticles(ParticleTypes.FLAME, piglin.getX(), piglin.getY() + 0.5, piglin.getZ(),
                30, 0.4, 0.6, 0.4, 0.03);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, piglin.getX(), piglin.getY() + 0.5, piglin.getZ(),
                20, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, piglin.getX(), piglin.getY(), piglin.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    @Nullable
    private BlockPos findReinforcementSpot(ServerLevel level, EntityType<?> type) {
        // Up to 20 random points on a ring 3 to 7 blocks away. Each column is scanned from 3
        // blocks above the feet level down to 3 below, so the highest spot that fits wins. A spot
        // needs a sturdy top face under it, no fluid, and room for the type's spawn box.
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 3.0 + random.nextDouble() * 4.0;
            int x = Mth.floor(getX() + Math.cos(angle) * distance);
            int z = Mth.floor(getZ() + Math.sin(angle) * distance);
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos pos = new BlockPos(x, getBlockY() + dy, z);
                BlockPos below = pos.below();
                if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                        && level.getFluidState(pos).isEmpty()
                        && level.noCollision(type.getSpawnAABB(x + 0.5, pos.getY(), z + 0.5))) {
                    return pos;
                }
            }
        }
        // Null after all 20 × 7 = 140 checks fail; callReinforcement then spawns nothing.
        return null;
    }

    // --- Enrage + boss bar ------------------------------------------------

    public boolean isEnraged() {
        return enraged;
    }

    private void enrage() {
        enraged = true;
        // Separated from the sound and particles so loading can restore the colour and speed
        // without replaying them.
        applyEnragedLook();
        playSound(SoundEvents.PIGLIN_BRUTE_ANGRY, 3.0F, 0.5F);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, getX(), getY() + 3, getZ(),
                    8, 0.7, 0.3, 0.7, 0.0);
        }
    }

    private void applyEnragedLook() {
        bossEvent.setColor(BossEvent.BossBarColor.RED);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // addOrUpdateTransientModifier replaces a modifier with the same id, so calling this from
        // both enrage and load does not stack the speed bonus.
        if (speed != null) speed.addOrUpdateTransientModifier(ENRAGED_SPEED);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Keeps the bar's fraction in step with health on every server AI step.
        bossEvent.setProgress(getHealth() / getMaxHealth());
        // The isAlive check means a killing blow that passes half health does not trigger the
        // enrage effects.
        if (!enraged && getHealth() <= getMaxHealth() / 2 && isAlive()) {
            enrage();
        }
    }

    @Override
    public void setCustomName(Component name) {
        super.setCustomName(name);
        // The bar shows the display name, which includes any custom name.
        bossEvent.setName(getDisplayName());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the horn count and enraged flag are saved; fissures and the shield flag are
        // temporary.
        tag.putInt("HornsBlown", hornsBlown);
        tag.putBoolean("Enraged", enraged);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The bar was built before the saved custom name was read, so its title is refreshed here.
        if (hasCustomName()) bossEvent.setName(getDisplayName());
        hornsBlown = tag.getInt("HornsBlown");
        enraged = tag.getBoolean("Enraged");
        // Colour and speed are not saved by themselves and have to be applied again from the flag.
        if (enraged) applyEnragedLook();
    }

    // --- Death ------------------------------------------------------------

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        // Stops any attack animation triggered on the "attacks" controller so the DIE animation on
        // "movement" is not covered by it.
        stopTriggeredAnim("attacks", null);
        // Empties the bar immediately instead of waiting for the next AI step, which no longer
        // runs once dead.
        bossEvent.setProgress(0.0F);
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death timing with DEATH_TICKS.
        ++deathTime;
        if (level() instanceof ServerLevel level) {
            if (deathTime == 25) {
                CameraShakePayload.around(level, position(), 14.0, 0.5F, 10);
            } else if (deathTime == 61) {
                CameraShakePayload.around(level, position(), 16.0, 0.7F, 14);
            }
        }
        // Removal happens once, on the server. Entity event 60 is the one vanilla LivingEntity
        // handles by spawning death particles on clients.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /** Larger culling box for the big model. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Grown by 3 blocks so the model is not culled while parts of it still reach past the
        // hitbox.
        return this.getBoundingBox().inflate(3.0);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawns at any distance, matching setPersistenceRequired.
        return false;
    }

    // --- Sounds -----------------------------------------------------------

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
        playSound(SoundEvents.PIGLIN_BRUTE_STEP, 0.3F, 0.6F);
    }

    @Override
    public float getVoicePitch() {
        // Two random floats give a range of 0.60 to 0.70, most often near 0.65.
        return 0.65F + (random.nextFloat() - random.nextFloat()) * 0.05F;
    }

    // --- Animations -------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5-tick blend smooths changes between idle, walk and death. Death takes precedence
        // over movement.
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DIE);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Attack animations only play when triggered; one triggerable
        // animation is registered per WarlordAttackGoal move.
        AnimationController<PiglinWarlordEntity> attacks =
                new AnimationController<>(this, "attacks", 3, state -> PlayState.STOP);
        // Each move is triggered by its trigger name on the "attacks" controller, whose predicate
        // returns STOP so nothing plays until a trigger fires. Moves marked holds freeze on their
        // final frame instead of ending.
        for (WarlordAttackGoal.Move move : WarlordAttackGoal.Move.values()) {
            attacks.triggerableAnim(move.trigger, move.holds
                    ? RawAnimation.begin().thenPlayAndHold(move.animation)
                    : RawAnimation.begin().thenPlay(move.animation));
        }
        controllers.add(attacks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // The same cache is returned on every call, as created when the entity was built.
        return cache;
    }
}
