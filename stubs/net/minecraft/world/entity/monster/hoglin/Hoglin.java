// Stand-in for Minecraft's Hoglin: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster.hoglin;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A hoglin fights through its ATTACK_TARGET memory (BehaviorUtils). Outside the Nether one that is not
 * immune turns into a zoglin after 300 ticks, as in the game.
 */
public class Hoglin extends Animal implements Enemy {
    private static final int CONVERSION_TIME = 300;
    private static final TargetingConditions PLAYER_TARGETING = TargetingConditions.forCombat().range(16.0);
    private int timeInOverworld;
    private boolean immuneToZombification;
    private boolean cannotBeHunted;
    private final BehaviorUtils.State memoryState = new BehaviorUtils.State(0.4);

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3F)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6F)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0);
    }

    protected Brain<?> makeBrain() {
        return new Brain<>(List.of(MemoryModuleType.ATTACK_TARGET, MemoryModuleType.WALK_TARGET,
                MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @SuppressWarnings("unchecked")
    protected void customServerAiStep() {
        ServerLevel level = (ServerLevel) level();
        ((Brain<Hoglin>) getBrain()).tick(level, this);
        // Adult hoglins go for a player they can see within 16 blocks, as the game's sensor makes them.
        if (tickCount % 20 == 0 && !isBaby() && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            Player player = level.getNearestPlayer(PLAYER_TARGETING, this, getX(), getEyeY(), getZ());
            if (player != null) getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
        }
        BehaviorUtils.tickFighter(this, level, memoryState);
        BehaviorUtils.tickWalker(this, level, memoryState);
        if (isConverting()) timeInOverworld++;
        else timeInOverworld = 0;
        // The game first asks NeoForge's canLivingConvert event and gives the zoglin nausea; this
        // stub converts without either.
        if (timeInOverworld > CONVERSION_TIME) {
            Zoglin zoglin = convertTo(EntityType.ZOGLIN, true);
            if (zoglin != null) EventHooks.onLivingConvert(this, zoglin);
        }
    }

    public void setImmuneToZombification(boolean immune) {
        immuneToZombification = immune;
    }

    public boolean isImmuneToZombification() {
        return immuneToZombification;
    }

    public boolean isConverting() {
        // The game checks the dimension type's piglin-safe flag, so any piglin-safe dimension
        // stops conversion there; here only the Nether does.
        return !level().dimension().equals(Level.NETHER) && !isImmuneToZombification() && !isNoAi();
    }

    public boolean canBeHunted() {
        return !cannotBeHunted;
    }

    public void setCannotBeHunted(boolean cannotBeHunted) {
        this.cannotBeHunted = cannotBeHunted;
    }

    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.HOGLIN.create(level);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (isImmuneToZombification()) tag.putBoolean("IsImmuneToZombification", true);
        tag.putInt("TimeInOverworld", timeInOverworld);
        if (cannotBeHunted) tag.putBoolean("CannotBeHunted", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setImmuneToZombification(tag.getBoolean("IsImmuneToZombification"));
        timeInOverworld = tag.getInt("TimeInOverworld");
        cannotBeHunted = tag.getBoolean("CannotBeHunted");
    }
}
