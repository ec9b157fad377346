// Stand-in for Minecraft's Enchantment: the items it fits, its levels, and its effects reduced to what the host uses (see README).
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Enchantment {
    private final Component description;
    private final List<TagKey<Item>> supportedItems;
    private final int maxLevel;
    @Nullable
    private final DamageEffect damage;
    @Nullable
    private final DamageEffect projectileDamage;

    public Enchantment(Component description, List<TagKey<Item>> supportedItems, int maxLevel, @Nullable DamageEffect damage,
            @Nullable DamageEffect projectileDamage) {
        this.description = description;
        this.supportedItems = List.copyOf(supportedItems);
        this.maxLevel = maxLevel;
        this.damage = damage;
        this.projectileDamage = projectileDamage;
    }

    public Component description() {
        return description;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    /** Whether the enchantment fits the item: the item is in one of its supported item tags. */
    public boolean isSupportedItem(ItemStack stack) {
        for (TagKey<Item> tag : supportedItems) {
            if (stack.is(tag)) {
                return true;
            }
        }
        return false;
    }

    public boolean canEnchant(ItemStack stack) {
        return isSupportedItem(stack);
    }

    /** Melee damage with this enchantment at the given level against the target. */
    public float modifyDamage(ServerLevel level, int enchantmentLevel, ItemStack tool, Entity target, DamageSource source, float amount) {
        return damage == null || !damage.appliesTo().test(target) ? amount : amount + damage.bonus(enchantmentLevel);
    }

    /** Arrow base damage with this enchantment at the given level. */
    public float modifyProjectileDamage(int enchantmentLevel, float amount) {
        return projectileDamage == null ? amount : amount + projectileDamage.bonus(enchantmentLevel);
    }

    @Override
    public String toString() {
        return "Enchantment " + description.getString();
    }

    /** A linear damage bonus: base at level one, plus perLevel for each level above. */
    public record DamageEffect(float base, float perLevel, Predicate<Entity> appliesTo) {
        public float bonus(int level) {
            return base + perLevel * (level - 1);
        }
    }
}
