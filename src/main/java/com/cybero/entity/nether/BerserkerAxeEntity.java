package com.cybero.entity.nether;

import com.cybero.registry.ModEntityTypes;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown battle axe: it flies out until it hits something or reaches its
 * range, then flies back to the berserker who threw it, who catches it.
 */
public class BerserkerAxeEntity extends Projectile {

    /** Blocks/tick on the way out. */
    private static final double SPEED = 1.1;
    /**
     * Blocks per tick on the way back, unless catchIn() paces the flight.
     */
    private static final double RETURN_SPEED = 0.9;
    /**
     * The outbound flight turns back after this many ticks even if range is not reached.
     */
    private static final int MAX_FLIGHT_TICKS = 160;

    /**
     * Entity ids already struck, so one throw hits each target once, going out or coming back.
     */
    private final Set<Integer> alreadyHit = new HashSet<>();
    private Vec3 start = Vec3.ZERO;
    private double range;
    private float damage;
    private boolean returning;
    /** Tick by which the axe must be back at the owner; -1 if none was set. */
    private int catchAt = -1;

    public BerserkerAxeEntity(EntityType<? extends BerserkerAxeEntity> type, Level level) {
        super(type, level);
    }

    public BerserkerAxeEntity(Level level, PiglinBerserkerEntity owner, Vec3 from,
            Vec3 direction, float damage, double range) {
        this(ModEntityTypes.BERSERKER_AXE.get(), level);
        setOwner(owner);
        setPos(from);
        this.start = from;
        this.damage = damage;
        // The range is capped at 14 blocks, whatever the caller asks for.
        this.range = Math.min(range, 14.0);
        setDeltaMovement(direction.normalize().scale(SPEED));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target)
                && !alreadyHit.contains(target.getId())
                && !(target instanceof LivingEntity living && NetherInvaders.isAlly(living));
    }

    public boolean isReturning() {
        return returning;
    }

    /** Ticks the axe needs to fly back to the owner's catch point at return speed, rounded up. */
    public int ticksToOwner(PiglinBerserkerEntity owner) {
        return (int) Math.ceil(owner.catchPoint().distanceTo(position()) / RETURN_SPEED);
    }

    /** Makes the axe arrive at the owner exactly this many ticks from now. */
    public void catchIn(int ticks) {
        this.catchAt = tickCount + ticks;
    }

    @Override
    public void tick() {
        super.tick();
        // On the server, serverTick() may discard the axe; it then returns false and the move is
        // skipped.
        if (!level().isClientSide() && !serverTick()) {return;}

        // Client and server alike move by the current motion.
        setPos(position().add(getDeltaMovement()));

        if (tickCount % 5 == 0) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 0.4f, 1.5f);
        }
    }

    /** @return whether the axe is still flying. */
    private boolean serverTick() {
        if (!(getOwner() instanceof PiglinBerserkerEntity owner) || !owner.isAlive()) {
            discard(); // no one left to bring it back to
            return false;
        }
        // 320 ticks is a hard cap on the whole flight. The owner is told the axe came back, so it
        // is not left without one.
        if (tickCount > 320) {
            owner.axeCaught();
            discard(); // flying too long; hand it back
            return false;
        }

        if (!returning) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() == HitResult.Type.ENTITY) {
                strike(owner, ((EntityHitResult) hit).getEntity());
                returning = true;
            } else if (hit.getType() == HitResult.Type.BLOCK) {
                level().playSound(null, hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                        SoundEvents.TRIDENT_HIT_GROUND, SoundSource.HOSTILE, 1f, 0.9f);
                returning = true;
            } else if (position().distanceTo(start) >= range
                    || tickCount > MAX_FLIGHT_TICKS) {
                returning = true;
            }
            // The axe stops dead on the turning tick; the return motion is set from the next tick.
            if (returning) {setDeltaMovement(Vec3.ZERO);}
            return true;
        }

        // Fly back to the owner's catch point.
        Vec3 to = owner.catchPoint().subtract(position());
        double d = to.length();
        double speed = RETURN_SPEED;
        if (catchAt >= 0) {
            // A catch tick was set: pace the flight to arrive exactly then.
            int left = catchAt - tickCount;
            if (left <= 0) {
                owner.axeCaught();
                discard();
                return false;
            }
            // Pacing can make the axe faster or slower than RETURN_SPEED. For example, 9 blocks
            // over 3 ticks gives 3 blocks per tick.
            speed = d / left;
        }
        // It is caught once within one step, or 0.4 blocks, so it never overshoots or stalls just
        // short.
        if (d <= Math.max(speed, 0.4)) {
            owner.axeCaught();
            discard();
            return false;
        }
        Vec3 motion = to.scale(speed / d);
        // It still hits whatever it passes on the way back.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level(), this, position(),
                position().add(motion),
                getBoundingBox().expandTowards(motion).inflate(1),
                this::canHitEntity);
        if (hit != null) {
            strike(owner, hit.getEntity());
        }
        setDeltaMovement(motion);
        return true;
    }

    private void strike(PiglinBerserkerEntity owner, Entity target) {
        alreadyHit.add(target.getId());
        DamageSource source = damageSources().thrown(this, owner);
        // Knockback and the sound happen only when the damage was accepted.
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) {
                Vec3 push = getDeltaMovement().normalize();
                // Knockback takes the direction the hit came from, hence the negated flight
                // direction.
                living.knockback(0.4, -push.x, -push.z);
            }
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 1f, 0.9f);
        }
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }
}
