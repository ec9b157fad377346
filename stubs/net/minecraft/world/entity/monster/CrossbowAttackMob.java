// Stand-in for Minecraft's CrossbowAttackMob: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

public interface CrossbowAttackMob extends RangedAttackMob {
    void setChargingCrossbow(boolean charging);

    @Nullable
    LivingEntity getTarget();

    void onCrossbowAttackPerformed();

    /** Shoots the loaded crossbow held by {@code user} at this mob's target. */
    default void performCrossbowAttack(LivingEntity user, float velocity) {
        InteractionHand hand = ProjectileUtil.getWeaponHoldingHand(user, item -> item instanceof CrossbowItem);
        ItemStack weapon = user.getItemInHand(hand);
        if (weapon.getItem() instanceof CrossbowItem crossbow) {
            crossbow.performShooting(user.level(), user, hand, weapon, velocity,
                    (float) (14 - user.level().getDifficulty().getId() * 4), getTarget());
        }
        onCrossbowAttackPerformed();
    }
}
