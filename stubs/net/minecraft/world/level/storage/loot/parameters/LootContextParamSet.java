// Stand-in for Minecraft's LootContextParamSet: which values a kind of loot roll requires or allows (see README).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.LinkedHashSet;
import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;

    LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = Set.copyOf(required);
        Set<LootContextParam<?>> union = new LinkedHashSet<>(required);
        union.addAll(optional);
        this.all = Set.copyOf(union);
    }

    public boolean isAllowed(LootContextParam<?> param) {
        return all.contains(param);
    }

    public Set<LootContextParam<?>> getRequired() {
        return required;
    }

    public Set<LootContextParam<?>> getAllowed() {
        return all;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Set<LootContextParam<?>> required = new LinkedHashSet<>();
        private final Set<LootContextParam<?>> optional = new LinkedHashSet<>();

        /**
         * Minecraft throws IllegalArgumentException if the param is already optional, but this
         * stub moves it to required.
         */
        public Builder required(LootContextParam<?> param) {
            optional.remove(param);
            required.add(param);
            return this;
        }

        /**
         * Minecraft throws if the param is already required, but this stub skips it.
         */
        public Builder optional(LootContextParam<?> param) {
            if (!required.contains(param)) {
                optional.add(param);
            }
            return this;
        }

        public LootContextParamSet build() {
            return new LootContextParamSet(required, optional);
        }
    }
}
