package com.cybero.entity.nether;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One block of a rift's frame, as a collision box: it is solid only while its frame block stands.
 */
public class NetherRiftPart extends PartEntity<NetherRiftEntity> {

    /**
     * The box is a one-block cube, the size of the frame block it stands for.
     */
    private static final EntityDimensions SIZE = EntityDimensions.fixed(1.0F, 1.0F);

    /** The frame block this part stands for. */
    private final int index;

    public NetherRiftPart(NetherRiftEntity parent, int index) {
        super(parent);
        this.index = index;
        // This makes the bounding box take SIZE right away.
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return SIZE;
    }

    @Override
    public boolean canBeCollidedWith() {
        // The rift is asked each time, so the part becomes passable as soon as its frame block is
        // gone.
        return getParent().isPartSolid(index);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        // The rift refuses all damage, and so does its frame.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written to disk, which is why the save and sync methods below are empty.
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
