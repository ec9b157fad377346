// Stand-in for Minecraft's AbstractPiglin: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster.piglin;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Piglins keep their fight in brain memories (ANGRY_AT, ATTACK_TARGET, WALK_TARGET) and act on them through
 * BehaviorUtils. Outside the Nether a piglin that is not immune zombifies after 300 ticks, as in the game.
 */
public abstract class AbstractPiglin extends Monster {
    protected static final int CONVERSION_TIME = 300;
    protected int timeInOverworld;
    private boolean immuneToZombification;
    private final BehaviorUtils.State memoryState = new BehaviorUtils.State(0.6);

    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    protected Brain<?> makeBrain() {
        return new Brain<>(List.of(MemoryModuleType.ANGRY_AT, MemoryModuleType.ATTACK_TARGET,
                MemoryModuleType.WALK_TARGET, MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    public void setImmuneToZombification(boolean immune) {
        immuneToZombification = immune;
    }

    public boolean isImmuneToZombification() {
        return immuneToZombification;
    }

    /** Outside the Nether, not immune and with AI: counting toward zombification. */
    public boolean isConverting() {
        // The game tests the dimension type's piglin-safe flag rather than the Nether key, so
        // other piglin-safe dimensions also halt conversion there.
        return !level().dimension().equals(Level.NETHER) && !isImmuneToZombification() && !isNoAi();
    }

    protected void customServerAiStep() {
        ServerLevel level = (ServerLevel) level();
        brainTick(level);
        if (isConverting()) timeInOverworld++;
        else timeInOverworld = 0;
        // Unlike the game, this stub does not first fire NeoForge's canLivingConvert event, which
        // could cancel or reset the timer.
        if (timeInOverworld > CONVERSION_TIME) {
            finishConversion(level);
        }
    }

    @SuppressWarnings("unchecked")
    private void brainTick(ServerLevel level) {
        ((Brain<AbstractPiglin>) getBrain()).tick(level, this);
        BehaviorUtils.tickFighter(this, level, memoryState);
        BehaviorUtils.tickWalker(this, level, memoryState);
    }

    protected void finishConversion(ServerLevel level) {
        // The game also gives the new zombified piglin nausea and plays a conversion sound.
        ZombifiedPiglin zombified = convertTo(EntityType.ZOMBIFIED_PIGLIN, true);
        if (zombified != null) EventHooks.onLivingConvert(this, zombified);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (isImmuneToZombification()) tag.putBoolean("IsImmuneToZombification", true);
        tag.putInt("TimeInOverworld", timeInOverworld);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setImmuneToZombification(tag.getBoolean("IsImmuneToZombification"));
        timeInOverworld = tag.getInt("TimeInOverworld");
    }
}
