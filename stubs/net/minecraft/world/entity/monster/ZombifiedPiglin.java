// Stand-in for Minecraft's ZombifiedPiglin: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

/** Neutral until hurt: then angry for 20 to 39 seconds at whoever it targets. */
public class ZombifiedPiglin extends Zombie {
    private int remainingPersistentAngerTime;
    @Nullable
    private UUID persistentAngerTarget;

    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Zombie.createAttributes()
                .add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23F)
                .add(Attributes.ATTACK_DAMAGE, 5.0);
    }

    /**
     * The game also keeps goals that retarget the player it is angry at and reset universal anger;
     * only hurt-by targeting exists here.
     */
    @Override
    protected void addTargetGoals() {
        // Only what hurts it makes it angry; nearby zombified piglins join in.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }

    public boolean isAngry() {
        return remainingPersistentAngerTime > 0;
    }

    public int getRemainingPersistentAngerTime() {
        return remainingPersistentAngerTime;
    }

    public void setRemainingPersistentAngerTime(int time) {
        remainingPersistentAngerTime = time;
    }

    @Nullable
    public UUID getPersistentAngerTarget() {
        return persistentAngerTarget;
    }

    public void setPersistentAngerTarget(@Nullable UUID target) {
        persistentAngerTarget = target;
    }

    public void startPersistentAngerTimer() {
        // Gives 400 to 779 ticks; the game's range of 20 to 39 seconds also includes 780.
        setRemainingPersistentAngerTime(400 + getRandom().nextInt(380));
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(target);
        // Being given a target is what angers it, as the game's neutral mobs do.
        if (getTarget() != null && getTarget() == target) {
            persistentAngerTarget = target.getUUID();
            if (!isAngry()) startPersistentAngerTimer();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAngry()) {
            remainingPersistentAngerTime--;
            // Only the target and anger target are cleared here; the game also forgets who last
            // hurt it.
            if (remainingPersistentAngerTime <= 0) {
                persistentAngerTarget = null;
                if (getTarget() != null) setTarget(null);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("AngerTime", remainingPersistentAngerTime);
        if (persistentAngerTarget != null) tag.putUUID("AngryAt", persistentAngerTarget);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        remainingPersistentAngerTime = tag.getInt("AngerTime");
        persistentAngerTarget = tag.hasUUID("AngryAt") ? tag.getUUID("AngryAt") : null;
    }
}
