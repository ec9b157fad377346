// Stand-in for Minecraft's GameRules: the rules a world holds, by key, with the game's defaults (see README).
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    /**
     * Only the rules registered below exist here. Minecraft registers many more, and byId returns
     * null for their ids.
     */
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = registerBoolean("doFireTick", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = registerBoolean("mobGriefing", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = registerBoolean("keepInventory", false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = registerBoolean("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DOMOBLOOT = registerBoolean("doMobLoot", true);
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = registerBoolean("doTileDrops", true);
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = registerBoolean("doEntityDrops", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = registerBoolean("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = registerBoolean("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = registerBoolean("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = registerBoolean("sendCommandFeedback", true);
    public static final Key<BooleanValue> RULE_BLOCK_EXPLOSION_DROP_DECAY = registerBoolean("blockExplosionDropDecay", true);
    public static final Key<BooleanValue> RULE_MOB_EXPLOSION_DROP_DECAY = registerBoolean("mobExplosionDropDecay", true);
    public static final Key<BooleanValue> RULE_TNT_EXPLOSION_DROP_DECAY = registerBoolean("tntExplosionDropDecay", false);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = registerInteger("randomTickSpeed", 3);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Key<?> key : KEYS.values()) {
            rules.put(key, key.factory.get());
        }
    }

    private static Key<BooleanValue> registerBoolean(String id, boolean defaultValue) {
        Key<BooleanValue> key = new Key<>(id, () -> new BooleanValue(defaultValue));
        KEYS.put(id, key);
        return key;
    }

    private static Key<IntegerValue> registerInteger(String id, int defaultValue) {
        Key<IntegerValue> key = new Key<>(id, () -> new IntegerValue(defaultValue));
        KEYS.put(id, key);
        return key;
    }

    /** The key of a rule by its id, e.g. "mobGriefing"; null when there is none. */
    public static Key<?> byId(String id) {
        return KEYS.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        public abstract void setFromString(String value);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            // The server is ignored and no change callback runs. Minecraft calls the rule's
            // onChanged with it.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public void setFromString(String value) {
            this.value = Boolean.parseBoolean(value);
        }

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value, MinecraftServer server) {
            // As in BooleanValue.set, the server is ignored and no change callback runs.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public void setFromString(String value) {
            // Text that is not a number throws NumberFormatException here. Minecraft logs it and
            // sets 0.
            this.value = Integer.parseInt(value);
        }

        @Override
        public String toString() {
            return serialize();
        }
    }
}
