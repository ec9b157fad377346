// Stand-in for NeoForge's CommonHooks: only the hooks the mod calls (see README).
package net.neoforged.neoforge.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** The projectile an entity shoots from a weapon: the one found (no mod changes it here). */
    public static ItemStack getProjectile(LivingEntity entity, ItemStack projectileWeaponItem, ItemStack projectile) {
        // NeoForge posts LivingGetProjectileEvent and returns its stack; this stub returns the
        // projectile unchanged.
        return projectile;
    }
}
