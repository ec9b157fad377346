// Stand-in for Minecraft's ExpirableValue: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.memory;

public class ExpirableValue<T> {
    private final T value;
    private long timeToLive;

    public ExpirableValue(T value, long timeToLive) {
        this.value = value;
        this.timeToLive = timeToLive;
    }

    public static <T> ExpirableValue<T> of(T value) {
        return new ExpirableValue<>(value, Long.MAX_VALUE);
    }

    public static <T> ExpirableValue<T> of(T value, long timeToLive) {
        return new ExpirableValue<>(value, timeToLive);
    }

    public void tick() {
        if (canExpire()) timeToLive--;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public T getValue() {
        return value;
    }

    public boolean hasExpired() {
        return timeToLive <= 0L;
    }

    public boolean canExpire() {
        return timeToLive != Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return value + (canExpire() ? " (ttl: " + timeToLive + ")" : "");
    }
}
