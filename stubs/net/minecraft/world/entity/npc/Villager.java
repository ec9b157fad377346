// Stand-in for Minecraft's Villager: plain, only what the mod calls (see README).
package net.minecraft.world.entity.npc;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A villager: its data (type, profession, level) and its brain memories. It walks to WALK_TARGET and strolls
 * (BehaviorUtils); the game's schedules, job and home finding, gossip and trading are not rebuilt.
 */
public class Villager extends AbstractVillager implements VillagerDataHolder {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    private final BehaviorUtils.State memoryState = new BehaviorUtils.State(0.5);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0);
    }

    protected Brain<?> makeBrain() {
        return new Brain<>(List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE, MemoryModuleType.POTENTIAL_JOB_SITE,
                MemoryModuleType.MEETING_POINT, MemoryModuleType.WALK_TARGET, MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE,
                MemoryModuleType.HEARD_BELL_TIME));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @SuppressWarnings("unchecked")
    protected void customServerAiStep() {
        ServerLevel level = (ServerLevel) level();
        ((Brain<Villager>) getBrain()).tick(level, this);
        BehaviorUtils.tickWalker(this, level, memoryState);
    }

    @Override
    public VillagerData getVillagerData() {
        return villagerData;
    }

    @Override
    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // The child keeps default data here; the game gives it the local biome's villager type or
        // a parent's.
        return EntityType.VILLAGER.create(level);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("type", "minecraft:" + villagerData.getType());
        data.putString("profession", "minecraft:" + villagerData.getProfession().name());
        data.putInt("level", villagerData.getLevel());
        // Only VillagerData is written; the game's villager also saves its trades, gossip,
        // experience and food level.
        tag.put("VillagerData", data);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData")) {
            CompoundTag data = tag.getCompound("VillagerData");
            villagerData = new VillagerData(VillagerType.byName(data.getString("type")),
                    VillagerProfession.byName(data.getString("profession")), data.getInt("level"));
        }
    }
}
