// Stand-in for Minecraft's Piglin: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster.piglin;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Piglin extends AbstractPiglin implements CrossbowAttackMob {
    private boolean baby;
    private boolean chargingCrossbow;

    public Piglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35F)
                .add(Attributes.ATTACK_DAMAGE, 5.0);
    }

    /** Armed with a golden sword (the game also hands out crossbows; their goal is not rebuilt). */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnGroupData) {
        // Nothing here rolls the game's one-in-five chance of a baby at spawn, nor its armor.
        if (spawnType != MobSpawnType.STRUCTURE && !isBaby()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
    }

    @Override
    public boolean isBaby() {
        return baby;
    }

    @Override
    public void setBaby(boolean baby) {
        // Only the flag changes; the game also syncs it to clients and gives babies a speed bonus.
        this.baby = baby;
    }

    public boolean isChargingCrossbow() {
        return chargingCrossbow;
    }

    @Override
    public void setChargingCrossbow(boolean charging) {
        chargingCrossbow = charging;
    }

    @Override
    public void onCrossbowAttackPerformed() {
        // Nothing to reset: the stand-in keeps no idle counter.
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        performCrossbowAttack(this, 1.6F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only IsBaby is written; the game's piglin also saves CannotHunt and its inventory.
        if (baby) tag.putBoolean("IsBaby", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        baby = tag.getBoolean("IsBaby");
    }
}
