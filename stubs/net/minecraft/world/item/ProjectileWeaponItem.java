// Stand-in for Minecraft's ProjectileWeaponItem: plain, only what the mod and host call (see README).
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Tests for an ArrowItem instance, where the game tests the arrows item tag.
     */
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.getItem() instanceof ArrowItem;
    /**
     * The same predicate as ARROW_ONLY in this stub, so firework rockets are not accepted, unlike
     * the game.
     */
    public static final Predicate<ItemStack> ARROW_OR_FIREWORK = ARROW_ONLY;

    protected ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return getAllSupportedProjectiles();
    }

    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    public Predicate<ItemStack> getSupportedHeldProjectiles(ItemStack stack) {
        return getSupportedHeldProjectiles();
    }

    public Predicate<ItemStack> getAllSupportedProjectiles(ItemStack stack) {
        return getAllSupportedProjectiles();
    }

    public abstract int getDefaultProjectileRange();

    /** Ammunition held in either hand, off hand first, as the game looks for it. */
    public static ItemStack getHeldProjectile(LivingEntity entity, Predicate<ItemStack> isAmmo) {
        if (isAmmo.test(entity.getItemInHand(InteractionHand.OFF_HAND))) {
            return entity.getItemInHand(InteractionHand.OFF_HAND);
        }
        return isAmmo.test(entity.getItemInHand(InteractionHand.MAIN_HAND))
                ? entity.getItemInHand(InteractionHand.MAIN_HAND)
                : ItemStack.EMPTY;
    }

    @Override
    public int getEnchantmentValue() {
        return 1;
    }
}
