// Stand-in for Minecraft's RangedAttackMob: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float velocity);
}
