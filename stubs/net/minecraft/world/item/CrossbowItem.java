// Stand-in for Minecraft's CrossbowItem: charging, loading and shooting, plain (see README).
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final int DEFAULT_CHARGE_DURATION = 25;
    public static final int DEFAULT_RANGE = 8;

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return ARROW_OR_FIREWORK;
    }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return ARROW_ONLY;
    }

    @Override
    public int getDefaultProjectileRange() {
        return DEFAULT_RANGE;
    }

    public static boolean isCharged(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).isEmpty();
    }

    /** Ticks of drawing needed to load the crossbow. */
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        // A fixed 25 ticks here whatever the stack, unlike the game, where Quick Charge shortens
        // the draw.
        return DEFAULT_CHARGE_DURATION;
    }

    private static float getPowerForTime(int ticksUsed, ItemStack stack, LivingEntity entity) {
        float power = (float) ticksUsed / (float) getChargeDuration(stack, entity);
        return Math.min(power, 1.0F);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            // The velocity is always 3.15 here; the game fires at 1.6 when the crossbow holds a
            // firework rocket.
            performShooting(level, player, hand, stack, 3.15F, 1.0F, null);
            return InteractionResultHolder.consume(stack);
        }
        if (!player.getProjectile(stack).isEmpty()) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        int used = getUseDuration(stack, entity) - timeLeft;
        if (getPowerForTime(used, stack, entity) >= 1.0F && !isCharged(stack) && tryLoadProjectiles(entity, stack)) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CROSSBOW_LOADING_END,
                    entity.getSoundSource(), 1.0F, 1.0F / (level.getRandom().nextFloat() * 0.5F + 1.0F) + 0.2F);
        }
    }

    /** Takes ammunition from the shooter (players pay for it unless in creative) and loads it. */
    private static boolean tryLoadProjectiles(LivingEntity shooter, ItemStack crossbow) {
        ItemStack ammo = shooter.getProjectile(crossbow);
        if (ammo.isEmpty()) {
            return false;
        }
        // Exactly one projectile is loaded here; in the game Multishot loads extra copies, and
        // Infinity-style ammo effects can spare the ammo.
        ItemStack loaded = ammo.copyWithCount(1);
        if (shooter instanceof Player player && !player.getAbilities().instabuild) {
            ammo.shrink(1);
        }
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
        return true;
    }

    /** Fires what the crossbow holds, at the target when there is one, else where the shooter looks. */
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, float velocity,
            float inaccuracy, @Nullable LivingEntity target) {
        ChargedProjectiles charged = weapon.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (charged == null || charged.isEmpty() || level.isClientSide()) {
            return;
        }
        List<ItemStack> projectiles = charged.getItems();
        for (ItemStack projectileStack : projectiles) {
            // A loaded firework is fired as an ordinary arrow here; the game launches it as a
            // firework rocket and wears the crossbow more for it.
            ArrowItem arrowItem = projectileStack.getItem() instanceof ArrowItem a ? a : (ArrowItem) Items.ARROW;
            AbstractArrow arrow = arrowItem.createArrow(level, projectileStack, shooter, weapon);
            if (target != null) {
                double dx = target.getX() - arrow.getX();
                double dz = target.getZ() - arrow.getZ();
                double dy = target.getY(1.0 / 3.0) - arrow.getY();
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                arrow.shoot(dx, dy + horizontal * 0.2F, dz, velocity, inaccuracy);
            } else {
                Vec3 look = shooter.getViewVector(1.0F);
                arrow.shoot(look.x, look.y, look.z, velocity, inaccuracy);
            }
            level.addFreshEntity(arrow);
            weapon.hurtAndBreak(1, shooter, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(), SoundEvents.CROSSBOW_SHOOT,
                shooter.getSoundSource(), 1.0F, 1.0F);
    }
}
