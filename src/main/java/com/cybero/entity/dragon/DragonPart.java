/*
 * A pickable hitbox entity tied to a FireDragonEntity through NeoForge's PartEntity. Its size is
 * fixed at construction, and any damage it takes goes to the parent's hurtFromPart along with the
 * part itself, so the dragon can apply damageFactor. It has no synced data, writes no save data
 * and is never saved, so it exists only while its dragon holds it.
 */
package com.cybero.entity.dragon;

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
 * A hitbox for one part of the dragon's body. Damage taken by a part is
 * forwarded to the parent dragon.
 */
public class DragonPart extends PartEntity<FireDragonEntity> {

    public final String name;
    /** Damage factor for hits on this part. */
    final float damageFactor;
    private final EntityDimensions size;

    public DragonPart(FireDragonEntity parent, String name, float width, float height, float damageFactor) {
        super(parent);
        this.name = name;
        this.damageFactor = damageFactor;
        this.size = EntityDimensions.scalable(width, height);
        // Must come after size is set, so the bounding box takes the given width and height;
        // getDimensions returns this size for every pose.
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        // Picking any part yields the parent dragon's pick result.
        return getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        // The part's own invulnerability is checked first; after that, whether the hit counts is
        // up to the parent.
        return !isInvulnerableTo(source) && getParent().hurtFromPart(this, source, damage);
    }

    /** A part counts as its dragon. */
    @Override
    public boolean is(Entity other) {
        // Identity checks that use is() treat a part and its parent as the same entity.
        return this == other || getParent() == other;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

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
