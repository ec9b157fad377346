// Stand-in for Minecraft's Brain: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/**
 * Memories as a map of the registered types to optional expiring values. No sensors or behaviours run here:
 * the vanilla mobs of this stand-in act on the memories in their own plain code.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> memories = new HashMap<>();

    /** A brain that registers no memory (what plain goal-driven mobs have). */
    public Brain() {
    }

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.empty());
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    public void clearMemories() {
        memories.keySet().forEach(type -> memories.put(type, Optional.empty()));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        setMemory(type, Optional.empty());
    }

    public <U> void setMemory(MemoryModuleType<U> type, @Nullable U value) {
        setMemory(type, Optional.ofNullable(value));
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long timeToLive) {
        setMemoryInternal(type, Optional.of(ExpirableValue.of(value, timeToLive)));
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        setMemoryInternal(type, value.map(ExpirableValue::of));
    }

    <U> void setMemoryInternal(MemoryModuleType<U> type, Optional<? extends ExpirableValue<?>> value) {
        // Memories the brain does not register are ignored, as in the game.
        if (memories.containsKey(type)) {
            if (value.isPresent() && value.get().getValue() instanceof Collection<?> collection && collection.isEmpty()) {
                eraseMemory(type);
            } else {
                memories.put(type, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<? extends ExpirableValue<?>> value = memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value.map(ExpirableValue::getValue);
    }

    public <U> long getTimeUntilExpiry(MemoryModuleType<U> type) {
        Optional<? extends ExpirableValue<?>> value = memories.get(type);
        return value == null ? 0L : value.map(ExpirableValue::getTimeToLive).orElse(0L);
    }

    public <U> boolean isMemoryValue(MemoryModuleType<U> type, U expected) {
        return hasMemoryValue(type) && getMemory(type).filter(expected::equals).isPresent();
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<? extends ExpirableValue<?>> value = memories.get(type);
        if (value == null) return false;
        return status == MemoryStatus.REGISTERED
                || status == MemoryStatus.VALUE_PRESENT && value.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }

    /** Counts the expiring memories down and forgets those whose time is up (the owner calls it every tick). */
    public void tick(ServerLevel level, E entity) {
        for (Map.Entry<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> entry : memories.entrySet()) {
            if (entry.getValue().isPresent()) {
                ExpirableValue<?> value = entry.getValue().get();
                if (value.hasExpired()) entry.setValue(Optional.empty());
                else value.tick();
            }
        }
    }

    @Override
    public String toString() {
        return "Brain" + memories;
    }
}
