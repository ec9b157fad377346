// Stand-in for Minecraft's CombatRules: plain, only what the mod calls (see README).
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class CombatRules {
    public static final float MAX_ARMOR = 20.0F;
    public static final float ARMOR_PROTECTION_DIVIDER = 25.0F;

    // The game's armour formula (without enchantment effects on armour effectiveness).
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float armorToughness) {
        float toughnessFactor = 2.0F + armorToughness / 4.0F;
        float effectiveArmor = Mth.clamp(armor - damage / toughnessFactor, armor * 0.2F, MAX_ARMOR);
        float reduction = effectiveArmor / ARMOR_PROTECTION_DIVIDER;
        return damage * (1.0F - reduction);
    }

    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        float f = Mth.clamp(protection, 0.0F, MAX_ARMOR);
        return damage * (1.0F - f / ARMOR_PROTECTION_DIVIDER);
    }
}
