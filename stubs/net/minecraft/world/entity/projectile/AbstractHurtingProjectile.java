// Stand-in for Minecraft's AbstractHurtingProjectile: plain, only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Vec3 movement, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        reapplyPosition();
        assignDirectionalMovement(movement, accelerationPower);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        setOwner(owner);
        setRot(owner.getYRot(), owner.getXRot());
    }

    private void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    private void assignDirectionalMovement(Vec3 movement, double acceleration) {
        setDeltaMovement(movement.normalize().scale(acceleration));
        hasImpulse = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        Entity owner = getOwner();
        // Only a removed owner discards the projectile here; the game also discards it when its
        // block position is in an unloaded chunk.
        if (!level().isClientSide() && owner != null && owner.isRemoved()) {
            discard();
            return;
        }
        super.tick();
        if (shouldBurn()) igniteForSeconds(1.0F);
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        double x = getX() + motion.x;
        double y = getY() + motion.y;
        double z = getZ() + motion.z;
        ProjectileUtil.rotateTowardsMovement(this, 0.2F);
        float inertia = isInWater() ? getLiquidInertia() : getInertia();
        setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale((double) inertia));
        ParticleOptions trail = getTrailParticle();
        if (trail != null) level().addParticle(trail, x, y + 0.5, z, 0.0, 0.0, 0.0);
        setPos(x, y, z);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && !target.noPhysics;
    }

    protected boolean shouldBurn() {
        return true;
    }

    protected ParticleOptions getTrailParticle() {
        return ParticleTypes.SMOKE;
    }

    protected float getInertia() {
        return 0.95F;
    }

    protected float getLiquidInertia() {
        return 0.8F;
    }

    /**
     * This stub has no hurt override, so attacking the projectile does not send it back the way
     * hitting a fireball does in the game.
     */
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("acceleration_power", accelerationPower);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("acceleration_power", Tag.TAG_DOUBLE)) accelerationPower = tag.getDouble("acceleration_power");
    }
}
