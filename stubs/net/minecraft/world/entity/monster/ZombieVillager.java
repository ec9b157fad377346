// Stand-in for Minecraft's ZombieVillager: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

public class ZombieVillager extends Zombie {
    private int villagerConversionTime;
    @Nullable
    private UUID conversionStarter;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    /** True while it is being cured (the cure counts down and then turns it back into a villager). */
    public boolean isConverting() {
        return villagerConversionTime > 0;
    }

    public void startConverting(@Nullable UUID starter, int time) {
        conversionStarter = starter;
        villagerConversionTime = time;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAlive() && isConverting()) {
            // Counts down by one each tick; the game counts faster when iron bars or beds are
            // nearby.
            villagerConversionTime--;
            if (villagerConversionTime <= 0) {
                // The new villager gets none of the cured zombie's villager data, gossip or
                // trades, which the game carries over.
                Villager villager = convertTo(EntityType.VILLAGER, false);
                if (villager != null) EventHooks.onLivingConvert(this, villager);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ConversionTime", isConverting() ? villagerConversionTime : -1);
        if (conversionStarter != null) tag.putUUID("ConversionPlayer", conversionStarter);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ConversionTime") && tag.getInt("ConversionTime") > -1) {
            startConverting(tag.hasUUID("ConversionPlayer") ? tag.getUUID("ConversionPlayer") : null, tag.getInt("ConversionTime"));
        }
    }
}
