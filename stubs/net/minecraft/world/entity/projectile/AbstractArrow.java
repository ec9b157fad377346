// Stand-in for Minecraft's AbstractArrow: plain, only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    protected boolean inGround;
    protected int inGroundTime;
    private int life;
    private boolean critArrow;
    private byte pierceLevel;
    private BlockState lastState;
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack = getDefaultPickupItem();
    private ItemStack firedFromWeapon;
    private SoundEvent soundEvent = SoundEvents.ARROW_HIT;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon != null ? firedFromWeapon.copy() : null;
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItem, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        boolean noPhys = noPhysics;
        Vec3 motion = getDeltaMovement();
        if (xRotO == 0.0F && yRotO == 0.0F) {
            double horizontal = motion.horizontalDistance();
            setYRot((float) (Mth.atan2(motion.x, motion.z) * 180.0F / (float) Math.PI));
            setXRot((float) (Mth.atan2(motion.y, horizontal) * 180.0F / (float) Math.PI));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        BlockPos pos = blockPosition();
        BlockState state = level().getBlockState(pos);
        if (!state.isAir() && !noPhys) {
            VoxelShape shape = state.getCollisionShape(level(), pos);
            // Only the top of the collision shape is compared, so the arrow counts as stuck once
            // it is below that height anywhere in its block position; the game instead tests
            // whether the arrow's position lies inside one of the shape's boxes.
            if (!shape.isEmpty() && getY() < pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y)) inGround = true;
        }
        if (isInWaterOrRain()) clearFire();
        if (inGround && !noPhys) {
            if (lastState != state && lastState != null && state.isAir()) {
                inGround = false;
                setDeltaMovement(new Vec3(motion.x * random.nextFloat() * 0.2F, motion.y * random.nextFloat() * 0.2F, motion.z * random.nextFloat() * 0.2F));
                life = 0;
            } else if (!level().isClientSide()) {
                tickDespawn();
            }
            inGroundTime++;
            return;
        }
        inGroundTime = 0;
        Vec3 from = position();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        while (!isRemoved()) {
            EntityHitResult entityHit = findHitEntity(from, to);
            if (entityHit != null) hit = entityHit;
            if (hit != null && hit.getType() != HitResult.Type.MISS && !noPhys) {
                hitTargetOrDeflectSelf(hit);
                hasImpulse = true;
            }
            if (entityHit == null || pierceLevel <= 0) break;
            hit = null;
        }
        if (isRemoved() || inGround) return;
        motion = getDeltaMovement();
        double x = getX() + motion.x;
        double y = getY() + motion.y;
        double z = getZ() + motion.z;
        updateRotation();
        float drag = isInWater() ? 0.6F : 0.99F;
        setDeltaMovement(motion.scale((double) drag));
        if (!noPhys) applyGravity();
        setPos(x, y, z);
    }

    protected EntityHitResult findHitEntity(Vec3 start, Vec3 end) {
        return ProjectileUtil.getEntityHitResult(level(), this, start, end, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
    }

    protected void tickDespawn() {
        life++;
        if (life >= 1200) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        float speed = (float) getDeltaMovement().length();
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        int damage = Mth.ceil(Mth.clamp((double) speed * baseDamage, 0.0, 2.147483647E9));
        if (critArrow) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + (long) damage, 2147483647L);
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        int fireTicks = target.getRemainingFireTicks();
        if (isOnFire()) target.igniteForSeconds(5.0F);
        if (target.hurt(source, (float) damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
            if (pierceLevel <= 0) discard();
        } else {
            target.setRemainingFireTicks(fireTicks);
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
            if (!level().isClientSide() && getDeltaMovement().lengthSqr() < 1.0E-7) {
                if (pickup == Pickup.ALLOWED) spawnAtLocation(getPickupItem(), 0.1F);
                discard();
            }
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        lastState = level().getBlockState(result.getBlockPos());
        super.onHitBlock(result);
        Vec3 toHit = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(toHit);
        Vec3 back = toHit.normalize().scale(0.05);
        setPosRaw(getX() - back.x, getY() - back.y, getZ() - back.z);
        playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
        inGround = true;
        critArrow = false;
        pierceLevel = 0;
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target);
    }

    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    public ItemStack getPickupItem() {
        return pickupItemStack.copy();
    }

    protected ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }

    public void setBaseDamageFromMob(float velocity) {
        setBaseDamage((double) (velocity * 2.0F) + random.triangle((double) level().getDifficulty().getId() * 0.11, 0.57425));
    }

    public void setCritArrow(boolean crit) { this.critArrow = crit; }
    public boolean isCritArrow() { return critArrow; }
    public void setPierceLevel(byte level) { this.pierceLevel = level; }
    public byte getPierceLevel() { return pierceLevel; }
    public void setSoundEvent(SoundEvent sound) { this.soundEvent = sound; }
    public boolean isInGround() { return inGround; }

    /**
     * The block the arrow is stuck in and its hit sound are not saved here, unlike the game, which
     * writes them too, so after a reload lastState is null and the removed-block check in tick can
     * no longer free a stuck arrow.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putByte("PierceLevel", pierceLevel);
        tag.put("item", pickupItemStack.save(registryAccess()));
        if (firedFromWeapon != null && !firedFromWeapon.isEmpty()) tag.put("weapon", firedFromWeapon.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage", Tag.TAG_ANY_NUMERIC)) baseDamage = tag.getDouble("damage");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
        pierceLevel = tag.getByte("PierceLevel");
        if (tag.contains("item", Tag.TAG_COMPOUND)) pickupItemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
        if (tag.contains("weapon", Tag.TAG_COMPOUND)) firedFromWeapon = ItemStack.parseOptional(registryAccess(), tag.getCompound("weapon"));
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) ordinal = 0;
            return values()[ordinal];
        }
    }
}
