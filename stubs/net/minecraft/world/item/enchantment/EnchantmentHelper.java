// Stand-in for Minecraft's EnchantmentHelper: reads a stack's enchantments and applies their effects (see README).
package net.minecraft.world.item.enchantment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    /** Melee damage after the tool's enchantments (sharpness and the like). */
    public static float modifyDamage(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float damage) {
        float result = damage;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : getEnchantmentsForCrafting(tool).entrySet()) {
            result = entry.getKey().value().modifyDamage(level, entry.getValue(), tool, target, source, result);
        }
        return result;
    }

    /** Arrow base damage after the bow's enchantments (power). */
    public static float modifyProjectileDamage(ItemStack weapon, float damage) {
        float result = damage;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : getEnchantmentsForCrafting(weapon).entrySet()) {
            result = entry.getKey().value().modifyProjectileDamage(entry.getValue(), result);
        }
        return result;
    }

    /**
     * Runs the post-attack effects of the enchantments on the attacker's and victim's equipment.
     * None of the enchantments the stand-in registers (sharpness, power) has such an effect.
     */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }
}
