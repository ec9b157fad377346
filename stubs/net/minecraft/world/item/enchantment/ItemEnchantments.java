// Stand-in for Minecraft's ItemEnchantments: the enchantments and levels a stack carries (see README).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

/**
 * Keeps no flag for showing the enchantments in tooltips, unlike the game's class.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet()) {
            if (entry.getKey().is(enchantment)) {
                return entry.getValue();
            }
        }
        return 0;
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(enchantments.keySet());
    }

    /**
     * Yields plain Map entries with boxed levels, where the game yields fastutil Object2IntMap
     * entries.
     */
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() {
        return Collections.unmodifiableMap(enchantments).entrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments that && that.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + enchantments;
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

        public Mutable(ItemEnchantments from) {
            enchantments.putAll(from.enchantments);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            enchantments.keySet().removeIf(h -> h.is(enchantment));
            if (level > 0) {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        /** Raises the level to the given one (never lowers it). */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            int current = 0;
            for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet()) {
                if (entry.getKey().is(enchantment)) {
                    current = entry.getValue();
                }
            }
            if (level > current) {
                set(enchantment, level);
            }
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet()) {
                if (entry.getKey().is(enchantment)) {
                    return entry.getValue();
                }
            }
            return 0;
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(Collections.unmodifiableMap(new LinkedHashMap<>(enchantments)));
        }
    }
}
