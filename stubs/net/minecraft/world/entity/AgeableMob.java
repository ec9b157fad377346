// Stand-in for Minecraft's AgeableMob: plain, only what the mod calls (see README).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Unlike the game, age is a plain field that is never synced to clients, so isBaby reads it
 * directly, and ForcedAge is neither kept nor saved.
 */
public abstract class AgeableMob extends PathfinderMob {
    public static final int BABY_START_AGE = -24000;
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        boolean wasBaby = isBaby();
        this.age = age;
        if (wasBaby != isBaby()) refreshDimensions();
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void setBaby(boolean baby) {
        setAge(baby ? BABY_START_AGE : 0);
    }

    // Babies grow up as their age counts toward 0; adults count down a breeding cooldown.
    @Override
    public void aiStep() {
        super.aiStep();
        if (isAlive() && !level().isClientSide()) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getInt("Age"));
    }
}
