/*
 * A dragon fireball projectile that flies straight with no drag, draws a flame trail on the
 * client, and on the server detonates through burst when it hits a block or entity. Its kind and
 * soul flag are synced entity data set by the constructor or loaded from the save tag, and burst
 * reads the kind for radius, damage, knockback, explosion power, particles, camera shake and
 * ground burning. Burst first gives other fire dragons flat damage, then hurts and throws living
 * things with distance falloff, then runs an explosion that only touches blocks, plays effects,
 * and for a supernova spawns a ring of embers. Fireballs that hit nothing are discarded after 160
 * server ticks.
 */
package com.cybero.entity.dragon;

import com.cybero.config.ServerConfig;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A dragon's fireball. It comes in four kinds: normal, big, supernova and the
 * small embers a supernova scatters.
 */
public class DragonFireballEntity extends AbstractHurtingProjectile {

    // Fireball kinds.
    public static final int NORMAL = 0;
    public static final int BIG = 1;
    public static final int SUPERNOVA = 2;
    /** A small ember thrown out by a supernova; it falls under gravity. */
    public static final int EMBER = 3;
    /**
     * Synced so the client can choose its trail particle count from the kind; it holds one of the
     * four kind constants, and any other value takes the default branch of every switch below.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.defineId(DragonFireballEntity.class, EntityDataSerializers.INT);
    /** Soul fire: blue flames and a stronger burst. */
    private static final EntityDataAccessor<Boolean> DATA_SOUL =
            SynchedEntityData.defineId(DragonFireballEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server tick counter for the age limit; it is never written to the save tag, so a reloaded
     * fireball starts counting again from zero.
     */
    private int life;

    public DragonFireballEntity(EntityType<? extends DragonFireballEntity> type, Level level) {
        super(type, level);
        // With zero acceleration and an inertia of 1, the projectile keeps the motion it was
        // given; only embers change speed, through gravity in tick.
        this.accelerationPower = 0.0;
    }

    /**
     * Maps the big flag to BIG or NORMAL only; supernovas and embers need the int-kind
     * constructor.
     */
    public DragonFireballEntity(Level level, FireDragonEntity owner, Vec3 pos, Vec3 motion, boolean big, boolean soul) {
        this(level, owner, pos, motion, big ? BIG : NORMAL, soul);
    }

    /**
     * Rotation is copied from the owner, or is zero when there is none; embers pass on the
     * supernova's owner, which may be null.
     */
    public DragonFireballEntity(Level level, @Nullable Entity owner, Vec3 pos, Vec3 motion, int kind, boolean soul) {
        this(ModEntityTypes.DRAGON_FIREBALL.get(), level);
        setOwner(owner);
        moveTo(pos.x, pos.y, pos.z, owner != null ? owner.getYRot() : 0.0F,
                owner != null ? owner.getXRot() : 0.0F);
        setDeltaMovement(motion);
        entityData.set(DATA_KIND, kind);
        entityData.set(DATA_SOUL, soul);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults hold until the constructor or readAdditionalSaveData overwrites them.
        builder.define(DATA_KIND, NORMAL);
        builder.define(DATA_SOUL, false);
    }

    public int kind() {
        return entityData.get(DATA_KIND);
    }

    public boolean isBig() {
        return kind() == BIG;
    }

    public boolean isSoul() {
        return entityData.get(DATA_SOUL);
    }

    // No drag, no vanilla trail and no burning; our own particle stream handles the look.
    @Override
    protected float getInertia() {
        return 1.0F;
    }

    @Override
    protected ParticleOptions getTrailParticle() {
        return null;
    }

    @Override
    protected boolean shouldBurn() {
        return false;
    }

    @Override
    public void tick() {
        // Embers fall under gravity.
        if (kind() == EMBER) {
            // Gravity is added before super.tick moves the ember, and nothing caps it: an ember
            // launched at 1.3 up stops rising after about 22 ticks.
            setDeltaMovement(getDeltaMovement().add(0.0, -0.06, 0.0));
        }
        super.tick();
        if (level().isClientSide) {
            // A blazing trail pierced by curling smoke.
            net.minecraft.core.particles.ParticleOptions fire = isSoul()
                    ? ModParticles.SOUL_DRAGON_FLAME.get() : ModParticles.DRAGON_FLAME.get();
            Vec3 motion = getDeltaMovement();
            int count = switch (kind()) {
                case BIG -> 6;
                case SUPERNOVA -> 16;
                case EMBER -> 2;
                default -> 3;
            };
            // Each flame sits at a random fraction back along this tick's motion, so the stream
            // fills the gap the fireball just crossed; particles drift backward at 8% of its speed
            // with a slight 0.02 lift.
            for (int i = 0; i < count; i++) {
                double f = random.nextDouble();
                level().addParticle(fire,
                        getX() - motion.x * f + random.nextGaussian() * 0.15,
                        getY() + getBbHeight() / 2 - motion.y * f + random.nextGaussian() * 0.15,
                        getZ() - motion.z * f + random.nextGaussian() * 0.15,
                        -motion.x * 0.08 + random.nextGaussian() * 0.03,
                        -motion.y * 0.08 + 0.02,
                        -motion.z * 0.08 + random.nextGaussian() * 0.03);
            }
            if (random.nextInt(2) == 0) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        getX(), getY() + 0.3, getZ(), 0, 0.02, 0);
            }
        } else if (++life > 160) {
            // Age limit for fireballs that never hit anything.
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Never the dragon that shot it, any of its parts, or its riders.
        Entity owner = getOwner();
        // These exclusions apply only when the owner is a FireDragonEntity; any other owner falls
        // through to the parent class rules.
        if (owner instanceof FireDragonEntity dragon
                && (target == dragon || (target instanceof DragonPart part && part.getParent() == dragon)
                || dragon.hasPassenger(target))) {
            return false;
        }
        return super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // A direct hit bursts at the impact point.
        super.onHitEntity(result);
        burst(result.getLocation(), result.getEntity());
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        burst(result.getLocation(), null);
    }

    @Override
    protected void onHit(HitResult result) {
        // super.onHit dispatches to onHitEntity or onHitBlock, which burst first; this discard
        // still removes the fireball if burst returned early.
        super.onHit(result);
        if (!level().isClientSide) {
            discard();
        }
    }

    /**
     * The explosion only affects blocks; entity damage and knockback are
     * applied separately in {@link #burst}.
     */
    private static final ExplosionDamageCalculator NO_HARM = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return 0.0F;
        }
    };

    /** Detonates where the fireball impacts. */
    private void burst(Vec3 at, @Nullable Entity direct) {
        // The isRemoved check stops a second detonation once burst has already discarded this
        // fireball.
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        int kind = kind();
        // BIG and SUPERNOVA both count as big for the flat dragon damage and the lava and smoke
        // particle counts.
        boolean big = kind == BIG || kind == SUPERNOVA;
        double radius = switch (kind) {
            case BIG -> 14.0;
            case SUPERNOVA -> 22.0;
            case EMBER -> 6.0;
            default -> 9.0;
        };
        float baseDamage = switch (kind) {
            case BIG -> 38.0F;
            case SUPERNOVA -> 55.0F;
            case EMBER -> 12.0F;
            default -> 22.0F;
        };
        // For example, a soul supernova deals 55 × 1.4 = 77 before distance scaling.
        float damage = baseDamage * (isSoul() ? 1.4F : 1.0F);
        net.minecraft.world.entity.Entity owner = getOwner();
        // A dragon shooter supplies its own fire damage source; any other owner, or none, gets a
        // vanilla fireball source credited to the owner.
        FireDragonEntity dragon = owner instanceof FireDragonEntity d ? d : null;
        net.minecraft.world.damagesource.DamageSource source = dragon != null
                ? dragon.fireDamage() : damageSources().source(DamageTypes.FIREBALL, owner, this);
        // A hit on a part counts as a direct hit on its parent dragon.
        if (direct instanceof DragonPart part) {
            direct = part.getParent();
        }
        // Other dragons near the burst take flat fireball damage.
        for (FireDragonEntity hit : level.getEntitiesOfClass(FireDragonEntity.class,
                new AABB(at, at).inflate(radius + 8))) {
            if (hit == dragon || !hit.isAlive()) {
                continue;
            }
            // A direct hit, a burst near the body, or a burst near any of its parts counts.
            boolean near = hit == direct || hit.getBoundingBox().inflate(radius).contains(at);
            for (DragonPart part : hit.dragonParts()) {
                near |= part.getBoundingBox().inflate(radius * 0.6).contains(at);
            }
            if (near) {
                // Flat 30 for big and supernova, else 18, with no soul bonus or falloff, and
                // always from the vanilla fireball source, never the dragon's.
                hit.hurt(damageSources().source(DamageTypes.FIREBALL, owner, this), big ? 30.0F : 18.0F);
            }
        }
        // Every living thing except dragons and the shooting dragon's riders.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius + 2), e -> e.isAlive()
                        && !(e instanceof FireDragonEntity)
                        && (dragon == null || !dragon.hasPassenger(e)))) {
            double distance = living.getBoundingBox().getCenter().distanceTo(at);
            boolean directHit = living == direct;
            // Distance runs from the target's center, widened by half its width; a direct hit
            // always counts, whatever the distance.
            if (distance > radius + living.getBbWidth() / 2 && !directHit) {
                continue;
            }
            // Sightline check from just behind the impact point, so walls give cover.
            Vec3 from = at.add(getDeltaMovement().normalize().scale(-0.3));
            if (!directHit && level.clip(new net.minecraft.world.level.ClipContext(from,
                    living.getBoundingBox().getCenter(),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                    .getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                continue;
            }
            // Linear falloff floored at 0.3: a normal fireball with radius 9 at distance 5 gives 1
            // - 5/10 = 0.5, so 11 damage, while a direct hit takes 22 + 8 = 30.
            float scale = directHit ? 1.0F : (float) Math.max(0.3, 1.0 - distance / (radius + 1));
            if (living.hurt(source, damage * scale + (directHit ? 8.0F : 0.0F))) {
                // Ignition and knockback follow only when hurt reports that the damage landed.
                living.igniteForSeconds(kind == SUPERNOVA ? 12 : 6);
                // The blast throws its targets back and up.
                Vec3 away = living.position().subtract(at);
                // Only the horizontal direction is kept; lift comes from the separate up value.
                away = new Vec3(away.x, 0, away.z);
                // Full knockback resistance gives a factor of 0, so there is neither push nor
                // lift.
                double resist = 1.0 - living.getAttributeValue(
                        net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
                double out = switch (kind) {
                    case BIG -> 1.4;
                    case SUPERNOVA -> 1.8;
                    case EMBER -> 0.5;
                    default -> 0.95;
                } * scale * resist;
                double up = switch (kind) {
                    case BIG -> 1.25;
                    case SUPERNOVA -> 1.6;
                    case EMBER -> 0.45;
                    default -> 0.9;
                } * scale * resist;
                // A target almost exactly over the impact gets no sideways push, rather than
                // normalizing a near-zero vector.
                away = away.lengthSqr() > 1.0E-4 ? away.normalize().scale(out) : Vec3.ZERO;
                Vec3 motion = living.getDeltaMovement();
                // Downward motion is dropped before the lift is added, so falling targets are
                // still thrown upward.
                living.setDeltaMovement(motion.x + away.x, Math.max(motion.y, 0) + up, motion.z + away.z);
                // Marks the velocity change so the server sends it to the client.
                living.hurtMarked = true;
            }
        }
        // Blocks break only when the config allows it and never inside the dragon's keep.
        float power = switch (kind) {
            case BIG -> 10.0F;
            case SUPERNOVA -> 14.0F;
            case EMBER -> 3.2F;
            default -> 7.0F;
        };
        // Block breaking needs the config flag, and with a dragon owner also an impact outside its
        // keep.
        boolean breaks = ServerConfig.DRAGON_FIREBALLS_BREAK_BLOCKS.get()
                && (dragon == null || !dragon.inKeep(at));
        // MOB interaction leaves block damage to the world's mob griefing rule, while NONE leaves
        // all blocks intact; the explosion is credited to the owner, or to the fireball when there
        // is none.
        level.explode(owner != null ? owner : this, null, NO_HARM, at.x, at.y, at.z, power,
                false, breaks ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);

        net.minecraft.core.particles.ParticleOptions fire = isSoul()
                ? ModParticles.SOUL_DRAGON_FLAME.get() : ModParticles.DRAGON_FLAME.get();
        // Flame particles number 420 for a supernova, 210 for big and 100 otherwise, spread by 0.3
        // of the radius.
        level.sendParticles(fire, at.x, at.y + 0.3, at.z,
                kind == SUPERNOVA ? 420 : (big ? 210 : 100), radius * 0.3, 0.6, radius * 0.3, 0.3);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA, at.x, at.y + 0.3, at.z,
                big ? 18 : 8, 0.6, 0.3, 0.6, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                at.x, at.y + 0.5, at.z, big ? 30 : 12, radius * 0.3, 0.4, radius * 0.3, 0.05);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, 2.0F, 0.6F);

        // Camera shake is sent for supernova, big and normal kinds with decreasing values; embers
        // send none.
        if (kind == SUPERNOVA) {
            // The boom that follows the flash.
            com.cybero.network.CameraShakePayload.around(level, at, 128.0, 1.0F, 40);
            level.playSound(null, at.x, at.y, at.z, com.cybero.registry.ModSounds.DRAGON_INFERNO.get(),
                    SoundSource.HOSTILE, 8.0F, 0.5F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 8.0F, 0.5F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    at.x, at.y + 1.0, at.z, 3, 2.0, 1.0, 2.0, 0.0);
            com.cybero.entity.dragon.FirestormEntity.afterSupernova(level, at);
            // Fling a ring of embers skyward that rain down around the crater.
            for (int i = 0; i < 14; i++) {
                // Fourteen evenly spaced angles jittered by up to 0.5 radians, outward speed 0.25
                // to 0.7 and upward speed 1.0 to 1.6; each ember bursts as EMBER when it lands, so
                // it spawns no further embers.
                double angle = i * Math.PI * 2 / 14 + random.nextDouble() * 0.5;
                double out = 0.25 + random.nextDouble() * 0.45;
                Vec3 velocity = new Vec3(Math.cos(angle) * out, 1.0 + random.nextDouble() * 0.6,
                        Math.sin(angle) * out);
                level.addFreshEntity(new DragonFireballEntity(level, owner,
                        at.add(0, 1.0, 0), velocity, EMBER, isSoul()));
            }
        } else if (kind == BIG) {
            com.cybero.network.CameraShakePayload.around(level, at, 64.0, 0.8F, 20);
        } else if (kind == NORMAL) {
            com.cybero.network.CameraShakePayload.around(level, at, 32.0, 0.4F, 12);
        }
        // Burn and scorch the ground, when the dragon or the config allows it.
        if (dragon != null ? dragon.mayBurnBlocks()
                : ServerConfig.DRAGONS_BURN_BLOCKS.get()
                && EventHooks.canEntityGrief(level, owner != null ? owner : this)) {
            double consumeRadius = switch (kind) {
                case BIG -> 8.0;
                case SUPERNOVA -> 12.0;
                case EMBER -> 3.0;
                default -> 5.2;
            };
            // A normal soul fireball consumes out to 5.2 × 1.3 = 6.76 blocks.
            if (isSoul()) {
                // Soul fire eats further.
                consumeRadius *= 1.3;
            }
            com.cybero.entity.dragon.DragonFire.consume(level, at, consumeRadius,
                    kind == SUPERNOVA ? 360 : (big ? 220 : 100), random, isSoul());
            // Scorch a wider ring around the burnt area.
            double scorchRadius = switch (kind) {
                case BIG -> 11.0;
                case SUPERNOVA -> 18.0;
                case EMBER -> 4.4;
                default -> 7.2;
            };
            com.cybero.entity.dragon.DragonFire.scorch(level, at, scorchRadius, random, isSoul());
        }
        // Discarding here marks the fireball removed, so the guard at the top stops any further
        // burst.
        discard();
    }

    /** No vanilla "on fire" shell; our particles carry the look. */
    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Kind and soul flag go to the save tag; life does not.
        tag.putInt("Kind", kind());
        tag.putBoolean("Soul", isSoul());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Kind falls back to the Big flag, giving BIG or NORMAL; a missing Soul
        // entry reads as false.
        entityData.set(DATA_KIND, tag.contains("Kind") ? tag.getInt("Kind")
                : (tag.getBoolean("Big") ? BIG : NORMAL));
        entityData.set(DATA_SOUL, tag.getBoolean("Soul"));
    }
}
