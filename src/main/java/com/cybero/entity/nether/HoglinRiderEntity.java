/*
 * A hoglin that spawns as an adult carrying a new adult piglin with a golden sword, tagged as an
 * invader. Every tenth server AI tick, if it has no attack target, it targets the nearest entity
 * within 16 blocks that passes VillageSide.isDefender. It then copies that attack target into its
 * piglin passenger's anger memory. It also never lets the rider steer, cannot be hunted by
 * piglins, and drops the plain hoglin loot.
 */
package com.cybero.entity.nether;

import com.cybero.entity.village.VillageSide;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A hoglin that spawns with a piglin rider on its back. It hunts village
 * defenders, and its rider grows angry at whatever the hoglin attacks.
 */
public class HoglinRiderEntity extends Hoglin {

    public HoglinRiderEntity(EntityType<? extends HoglinRiderEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // The parent spawn setup runs first, so the setBaby(false) below overrides any baby roll
        // it made.
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        // Always a full-grown hoglin.
        setBaby(false);
        // And always an adult piglin with a golden sword aboard.
        Piglin rider = EntityType.PIGLIN.create(level());
        // If the piglin cannot be created, the hoglin simply spawns with no rider.
        if (rider != null) {
            rider.moveTo(getX(), getY(), getZ(), getYRot(), 0);
            // The rider's own spawn setup runs before the adult and sword lines, so those lines
            // override whatever gear or age it picked.
            EventHooks.finalizeMobSpawn(rider, level, difficulty, MobSpawnType.JOCKEY, null);
            rider.setBaby(false);
            rider.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));
            NetherInvaders.markInvader(rider);
            // Passing true forces the mount even if the usual riding checks would refuse it.
            rider.startRiding(this, true);
        }
        return data;
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // The rider never steers the hoglin.
        return null;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Both the target search and the rider sync run only on ticks divisible by 10.
        if (tickCount % 10 != 0) {return;}
        // Without a target, look for a village defender nearby.
        if (!getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET) && !isBaby()) {
            LivingEntity prey = level().getNearestEntity(LivingEntity.class,
                    TargetingConditions
                            .forCombat()
                            .range(16).selector(VillageSide::isDefender),
                    this, getX(), getEyeY(), getZ(),
                    getBoundingBox().inflate(16, 4, 16));
            if (prey != null) {
                getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, prey);
            }
        }
        // The anger is refreshed every tenth tick with a 600-tick expiry, so it lapses about 30
        // seconds after the hoglin stops targeting. It is set only while the first passenger is a
        // piglin and the hoglin's brain registers an attack target.
        if (getFirstPassenger() instanceof AbstractPiglin rider) {
            // The rider gets angry at whatever the hoglin is attacking.
            NetherInvaders.memory(this, MemoryModuleType.ATTACK_TARGET)
                    .ifPresent(target -> rider.getBrain().setMemoryWithExpiry(
                            MemoryModuleType.ANGRY_AT, target.getUUID(), 600L));
        }
    }

    @Override
    public boolean canBeHunted() {
        // Piglins never hunt this hoglin.
        return false;
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        // This uses the vanilla hoglin's loot table rather than one keyed to this entity type.
        return EntityType.HOGLIN.getDefaultLootTable();
    }
}
