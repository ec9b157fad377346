package com.cybero.entity.village;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The hitbox of a mounted knight's rider, seated above the horse. Damage taken here goes to the
 * rider, not the horse.
 */
public class KnightRiderPart extends PartEntity<MountedKnightEntity> {

    /** About a seated rider's size. */
    private static final EntityDimensions SIZE = EntityDimensions.scalable(0.7F, 1.3F);

    public KnightRiderPart(MountedKnightEntity parent) {
        super(parent);
        // Called here so the hitbox takes SIZE and not the size of the parent's type.
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return SIZE;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        // Picking the rider gives what picking the knight gives.
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        // The part's own invulnerability is checked first. The damage then goes to the rider's
        // health through the knight.
        return !isInvulnerableTo(source) && getParent().hurtRider(source, damage);
    }

    /** The rider counts as its knight. */
    @Override
    public boolean is(Entity other) {
        // Makes the knight and its rider count as one entity, so the knight never hits or targets
        // its own rider.
        return this == other || getParent() == other;
    }

    @Override
    public boolean shouldBeSaved() {
        // The knight rebuilds its rider part; it is never saved on its own.
        return false;
    }

    /**
     * All state lives on the knight, so there is nothing to sync or save here.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
