// Stand-in for NeoForge's ModConfigSpec: config values with defaults, ranges and comments, readable once loaded (see README).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    @Nullable
    private ModConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void acceptConfig(@Nullable ModConfig config) {
        // This only records the config and reads no values from it, so each ConfigValue keeps its
        // default or whatever set gave it. NeoForge's spec takes its values from the loaded config
        // data.
        this.loadedConfig = config;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        @Nullable
        private String translation;
        private ModConfigSpec built;

        public Builder comment(String comment) {
            this.comment.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            this.comment.addAll(Arrays.asList(comment));
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        /**
         * Does nothing in this stub, so no value is marked as needing a world restart, unlike
         * NeoForge's builder, which marks the next value defined.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder gameRestart() {
            return this;
        }

        public Builder push(String path) {
            return push(List.of(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            this.path.addAll(path);
            // Here the pending comment and translation are dropped. NeoForge's builder attaches
            // them to the section being pushed.
            comment.clear();
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + path.size() + " elements exist");
            }
            for (int i = 0; i < count; i++) {
                path.remove(path.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment.clear();
            translation = null;
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        private String takeComment() {
            return String.join("\n", comment);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(this, pathOf(name), takeComment(), translation, defaultValue, v -> v != null));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, pathOf(name), takeComment(), translation, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, pathOf(name), takeComment(), translation, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(this, pathOf(name), takeComment(), translation, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, pathOf(name), takeComment(), translation, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(this, pathOf(name), takeComment(), translation, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(this, pathOf(name), takeComment(), translation, List.copyOf(defaultValue),
                    v -> v != null && v.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            if (built == null) {
                built = new ModConfigSpec(values);
                values.forEach(v -> v.spec = built);
            }
            return built;
        }
    }

    /** A value: its default until set; read only once its spec is loaded, as in the game. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        @Nullable
        private final String translation;
        private final T defaultValue;
        private final Predicate<? super T> validator;
        private T value;
        ModConfigSpec spec;

        ConfigValue(Builder builder, List<String> path, String comment, @Nullable String translation, T defaultValue,
                Predicate<? super T> validator) {
            if (!validator.test(defaultValue)) {
                throw new IllegalArgumentException("Default value " + defaultValue + " of " + String.join(".", path) + " is not valid");
            }
            this.path = Collections.unmodifiableList(path);
            this.comment = comment;
            this.translation = translation;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        @Nullable
        public String getTranslationKey() {
            return translation;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            if (!spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Sets a value; one outside the value's range is refused. */
        public void set(T newValue) {
            if (!validator.test(newValue)) {
                throw new IllegalArgumentException("Value " + newValue + " is not valid for " + String.join(".", path));
            }
            this.value = newValue;
        }

        /**
         * Does nothing in this stub, while NeoForge's save writes the loaded config back to its
         * file.
         */
        public void save() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(Builder builder, List<String> path, String comment, String translation, boolean defaultValue) {
            super(builder, path, comment, translation, defaultValue, v -> v != null);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return getAsBoolean();
        }

        public boolean isFalse() {
            return !getAsBoolean();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(Builder builder, List<String> path, String comment, String translation, int defaultValue, int min, int max) {
            super(builder, path, comment, translation, defaultValue, v -> v != null && v >= min && v <= max);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        LongValue(Builder builder, List<String> path, String comment, String translation, long defaultValue, long min, long max) {
            super(builder, path, comment, translation, defaultValue, v -> v != null && v >= min && v <= max);
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(Builder builder, List<String> path, String comment, String translation, double defaultValue, double min, double max) {
            super(builder, path, comment, translation, defaultValue, v -> v != null && v >= min && v <= max);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Builder builder, List<String> path, String comment, String translation, T defaultValue) {
            super(builder, path, comment, translation, defaultValue, v -> v != null);
        }
    }
}
